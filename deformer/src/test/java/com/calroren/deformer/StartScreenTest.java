/*
 * Tests the start screen from a fresh launch: the demo projects made on first start, the camera
 * tip, photos coming in by share, gallery and camera, opening and deleting projects, settings,
 * about, and the Facebook refusal. Photos are produced by photo() as JPEG files in the cache
 * folder. Screens that the start activity opens are built with follow() from the intent it
 * recorded.
 */
package com.calroren.deformer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.*;
import android.preference.*;
import android.provider.*;
import android.widget.*;
import androidx.core.content.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

import java.io.*;

/** The start screen's jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest extends AppHost {

	/** A photo the user has: a red square and a blue disc on white, 400x300. */
	static File photo(String name) throws Exception {
		// The 400x300 size is what the share and gallery tests later read back as
		// imageWidthInitial and imageHeightInitial.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffffffff);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(0xffcc0000);
		c.drawRect(40, 60, 160, 180, p);
		p.setColor(0xff0033cc);
		c.drawCircle(280, 150, 70, p);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Test
	public void firstStartMakesTwoDemoProjectsListedWithThumbnails() throws Exception {
		// The very first start must have written both sample projects and listed them with
		// thumbnails.
		ListView lv = start().findViewById(R.id.listview);
		assertTrue(new File(storage, "Deformations/sample1.dfm2").isFile());
		assertTrue(new File(storage, "Deformations/sample2.dfm2").isFile());
		assertEquals(2, lv.getAdapter().getCount());
		assertTrue(((ProjectView) lv.getChildAt(0)).hasBitmaps());
	}

	@Test
	public void cameraTipOnTheSecondStart() throws Exception {
		start();
		// No toast appears on the first start. The second start shows the tip in a custom toast
		// view whose text is read from R.id.message.
		assertNull(ShadowToast.getLatestToast());
		start();
		TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cameratip), tip.getText().toString());
	}

	@Test
	public void sharedPhotoOpensInTheEditor() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo("shared.jpg")));
		// The shared photo must open straight in the editor, and its width of 400 shows that this
		// photo was loaded.
		assertFalse(follow(start(send), DeformScreen.class).isFinishing());
		assertEquals(400, StartActivity.deformerDoc.imageWidthInitial);
	}

	@Test
	public void loadPhotoFromTheGallery() throws Exception {
		StartActivity a = start();
		click(a, R.id.loadphoto_button);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The button starts a chooser that wraps the GET_CONTENT request.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// the gallery app hands back a content:// Uri of its own
		Robolectric.setupContentProvider(FileProvider.class, "gallery.example");
		Uri uri = FileProvider.getUriForFile(a, "gallery.example", photo("gallery.jpg"));
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		settle();
		follow(a, DeformScreen.class);
		assertEquals(300, StartActivity.deformerDoc.imageHeightInitial);
		// a photos app that tells the picture's name but no file path
		Robolectric.setupContentProvider(NamesOnly.class, "photos.example");
		click(a, R.id.loadphoto_button);
		chooser = shadowOf(a).getNextStartedActivity();
		uri = FileProvider.getUriForFile(a, "photos.example", photo("named.jpg"));
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		settle();
		follow(a, DeformScreen.class);
	}

	public static class NamesOnly extends FileProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has a single DISPLAY_NAME column and one row, the Uri's last path
			// segment.
			MatrixCursor names = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			names.addRow(new Object[] { uri.getLastPathSegment() });
			return names;
		}
	}

	@Test
	public void takePhotoWithTheCameraApp() throws Exception {
		StartActivity a = start();
		click(a, R.id.shotphoto_button);
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes its picture where it was asked to
		assertTrue(photo("shot.jpg").renameTo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())));
		// The result carries no data, so the app must take the picture from the EXTRA_OUTPUT path
		// it asked for. The shot counter must then read 1.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
		follow(a, DeformScreen.class);
		assertEquals(1, a.getSharedPreferences("stats", 0).getLong("num_shots", 0));
	}

	@Test
	public void openAndDeleteProjects() throws Exception {
		StartActivity a = start();
		ListView lv = a.findViewById(R.id.listview);
		// The adapter items are project file paths, which is why the second one can be opened with
		// RandomAccessFile.
		String first = (String) lv.getAdapter().getItem(0), second = (String) lv.getAdapter().getItem(1);
		clickRow(lv, 0);
		follow(a, DeformScreen.class);
		// The list order is not fixed, so the expected source photo depends on which sample comes
		// first.
		assertTrue(StartActivity.deformerDoc.initialFileName.endsWith(first.contains("sample1") ? "man.jpg" : "woman.jpg"));

		// A 100-byte project must fail to load: the cantload toast is shown and no screen is
		// started.
		new RandomAccessFile(second, "rw").setLength(100);  // damaged: says so and stays
		clickRow(lv, 1);
		assertEquals(a.getString(R.string.cantload), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		a.projToOpenPos = 1;  // long press on the second row: Delete, Yes
		// Delete asks for confirmation. After the positive button, the file must be gone and the
		// list down to one row.
		a.onContextItemSelected(new RoboMenuItem(R.id.delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(new File(second).exists());
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void settingsAboutAndBack() throws Exception {
		StartActivity a = start();
		shadowOf(a).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(a).getNextStartedActivity();
		Prefs prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
		settle();
		clickRow(prefs.getListView(), 1);  // old style undo on
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("oldStyleUndo", false));
		// Even a cancelled result from settings must carry the changed preference into the shared
		// document.
		shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(StartActivity.deformerDoc.oldStyleUndo);

		shadowOf(a).clickMenuItem(R.id.about);
		assertEquals("v.1.0", ((TextView) follow(a, About.class).findViewById(R.id.version)).getText().toString());

		// Back on the start screen finishes the app.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void facebookButtonEndsInTheSignInErrorAndComesBack() throws Exception {
		StartActivity a = start();
		click(a, R.id.facebook_button);
		// The Facebook screen must show the sign-in error. Confirming it closes that screen with
		// RESULT_CANCELED.
		FbLoad fb = follow(a, FbLoad.class);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith(a.getString(R.string.fb_error)));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(fb.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
	}
}
