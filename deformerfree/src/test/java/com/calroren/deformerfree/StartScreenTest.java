/*
 * Drives StartActivity through its jobs under Robolectric. Each test launches it with an intent,
 * lets background work settle through LaunchCurrentApp.settle, then acts on its views, menus or
 * results and checks what it started, showed or stored. Photos are made as small JPEGs of known
 * size, and opening the editor is judged by the started DeformScreen intent together with the
 * initial size of the document that DeformerDocFactory holds. Each getNextStartedActivity call
 * takes one intent off the shadow's queue, so intents are checked in the order they were started.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calroren.facecamerax.FaceCameraActivityX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** The start screen's jobs, run from StartActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	/**
	 * The Robolectric application, used as the Context for intents, files, preferences and
	 * strings.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Mounts storage and clears TempManager's instance, so each test builds a new temp-folder
		// singleton for its own app folders.
		LaunchCurrentApp.mountStorage();
		// A static field, so it is set back here before every test.
		StartActivity.notLoadFromShareMenu = false;
	}

	/**
	 * Creates, starts and resumes the activity, then lets settle run the main looper for about 3
	 * seconds (30 rounds of 100 ms) so that background results get posted.
	 */
	static StartActivity launch(Intent intent) throws InterruptedException {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		LaunchCurrentApp.settle();
		return activity;
	}

	StartActivity launch() throws InterruptedException {
		return launch(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class));
	}

	/** A photo with clear shapes: a sky, a face-coloured oval and a green ground. */
	static File photo(File dir, String name, int w, int h) throws Exception {
		// Drawn in ARGB_8888 and saved as a quality-90 JPEG, so decoding it gives exactly w by h
		// pixels.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(120, 180, 230));
		Paint p = new Paint();
		p.setColor(Color.rgb(240, 200, 170));
		c.drawOval(w * 0.3f, h * 0.25f, w * 0.7f, h * 0.65f, p);
		p.setColor(Color.rgb(40, 160, 60));
		c.drawRect(0, h * 0.75f, w, h, p);
		// The folder is created first, since it may not exist yet.
		dir.mkdirs();
		File f = new File(dir, name);
		try (OutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static void assertOpensEditorOn(Activity start, int width, int height) {
		// Takes the oldest started intent off the shadow's queue; it must name the editor.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNotNull("an activity was started", next);
		assertEquals(DeformScreen.class.getName(), next.getComponent().getClassName());
		// The editor's document comes from DeformerDocFactory, so its initial size shows which
		// photo was loaded: for example 300 and 400 after the 300x400 gallery pick.
		assertEquals(width, DeformerDocFactory.getDoc().imageWidthInitial);
		assertEquals(height, DeformerDocFactory.getDoc().imageHeightInitial);
	}

	static View button(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views by the text they show, taken from the label's string resource; gives null
		// when no view shows it, which is how an absent button is checked.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	ListAdapter projects(Activity activity) {
		// The project list's adapter, whose items are project file paths as Strings.
		return ((ListView) activity.findViewById(R.id.listview)).getAdapter();
	}

	@Test
	public void firstStartCreatesDemoProjectAndListsEightNewest() throws Exception {
		StartActivity activity = launch();
		ListAdapter list = projects(activity);
		// A first start lists one project, the demo, and both of its stored bitmaps can be read.
		assertEquals(1, list.getCount());
		String demo = (String) list.getItem(0);
		assertTrue(demo.endsWith("sample2.dfm2"));
		Bitmap[] thumbs = new Bitmap[2];
		assertTrue(DeformerDoc.readBitmaps(demo, thumbs));
		assertNotNull(thumbs[0]);
		assertNotNull(thumbs[1]);

		File dir = new File(demo).getParentFile();
		byte[] data = java.nio.file.Files.readAllBytes(new File(demo).toPath());
		// Ten copies of the demo, p0 to p9, dated one second apart and all far older than the demo
		// just created.
		for (int i = 0; i < 10; i++) {
			File f = new File(dir, "p" + i + ".dfm2");
			java.nio.file.Files.write(f.toPath(), data);
			f.setLastModified(1_000_000_000_000L + i * 1000L);
		}
		activity = launch();
		list = projects(activity);
		// Only eight are listed: the newest, the demo, then p9 down to p3, so p0 to p2 drop out.
		assertEquals(8, list.getCount());
		assertTrue(((String) list.getItem(0)).endsWith("sample2.dfm2"));
		assertTrue(((String) list.getItem(1)).endsWith("p9.dfm2"));
		assertTrue(((String) list.getItem(7)).endsWith("p3.dfm2"));
	}

	@Test
	public void galleryPickOfFileOrContentOpensEditor() throws Exception {
		StartActivity activity = launch();
		File photo = photo(app.getCacheDir(), "pick.jpg", 300, 400);
		// Loading asks for a chooser around GET_CONTENT, which is answered below with a file Uri.
		activity.findViewById(R.id.loadphoto_button).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertOpensEditorOn(activity, 300, 400);

		// A content Uri whose stream the shadow resolver serves from a 200x100 JPEG.
		Uri content = Uri.parse("content://media.example/images/7");
		shadowOf(app.getContentResolver()).registerInputStream(content,
				new ByteArrayInputStream(java.nio.file.Files.readAllBytes(photo(app.getCacheDir(), "c.jpg", 200, 100).toPath())));
		// The result goes straight to onActivityResult with request code 1, with no recorded
		// request behind it.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(content));
		assertOpensEditorOn(activity, 200, 100);
	}

	@Test
	public void sharedPhotoOpensEditor() throws Exception {
		File photo = photo(app.getCacheDir(), "shared.jpg", 320, 240);
		// A share-in start: ACTION_SEND with the photo's file Uri as EXTRA_STREAM.
		StartActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(app, StartActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		assertOpensEditorOn(activity, 320, 240);
	}

	@Test
	public void undecodablePhotoShowsCantloadAndBackLeaves() throws Exception {
		File bad = new File(app.getCacheDir(), "bad.jpg");
		// Text bytes under a .jpg name, so decoding fails.
		java.nio.file.Files.write(bad.toPath(), "not a picture".getBytes());
		StartActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(app, StartActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bad)));
		// No editor opens; the cantload toast shows and the screen stays until back is pressed.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.cantload), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void takePhotoWithSystemCameraOrAppCamera() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Camera ids 0 and 1, with facing 0 and 1, which are back and front in Camera.CameraInfo.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		StartActivity activity = launch();
		// back camera first; switched to the front one, shot, and kept for the next shot
		for (int shot = 0; shot < 2; shot++) {
			activity.findViewById(R.id.shotphoto_button).performClick();
			ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
			// With the system-camera preference not yet set, the app's own camera screen is
			// started; its output extra names a .jpg file.
			assertEquals("com.calroren.facecamerax.FaceCameraActivityX", camera.intent.getComponent().getClassName());
			assertTrue(camera.intent.getStringExtra("output").endsWith(".jpg"));
			Activity screen = Robolectric.buildActivity(FaceCameraActivityX.class, camera.intent).setup().get();
			// Shot 0 opens camera 0; shot 1 opens camera 1, because the front facing chosen during
			// shot 0 was stored.
			assertEquals(shot, ShadowCamera.getLastOpenedCameraId());
			if (shot == 0) {
				button(screen, R.string.switchcamera).performClick();
				assertEquals(1, ShadowCamera.getLastOpenedCameraId());
				button(screen, R.string.photo).performClick();
				// The camera screen's result code is passed back to the start screen, and
				// afterwards the front facing must be stored.
				shadowOf(activity).receiveResult(camera.intent, shadowOf(screen).getResultCode(), null);
				assertEquals(1, Prefs.getFacing(app));
			}
		}
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// With only one camera registered, no switch button is shown.
		Activity oneCamera = Robolectric.buildActivity(FaceCameraActivityX.class).setup().get();
		assertNull(button(oneCamera, R.string.switchcamera));

		// With the system camera preferred, the start screen sends ACTION_IMAGE_CAPTURE with a
		// content Uri of the app's provider as output.
		Prefs.setUseSystemCamera(app, true);
		activity.findViewById(R.id.shotphoto_button).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", out.getScheme());
		assertEquals("com.calroren.deformerfree.provider", out.getAuthority());
		// the camera app writes its picture through the provider
		try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
			o.write(java.nio.file.Files.readAllBytes(photo(app.getCacheDir(), "shot.jpg", 240, 320).toPath()));
		}
		// After the 240x320 JPEG has been written to the output Uri, RESULT_OK must open the
		// editor on it.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertOpensEditorOn(activity, 240, 320);

		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);   // a request the system cancels opens no camera
		activity.findViewById(R.id.shotphoto_button).performClick();
		// Empty arrays, as a request that the system cancels reports them.
		activity.onRequestPermissionsResult(RequestPermissions.RC_HANDLE_CAMERA_PERM, new String[0], new int[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());   // no camera after the request
		// The alert then shows the no_permission message.
		assertEquals(app.getString(R.string.no_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void openAndDeleteProjectFromList() throws Exception {
		StartActivity activity = launch();
		ListView lv = activity.findViewById(R.id.listview);
		String demo = (String) lv.getAdapter().getItem(0);
		// Clicking row 0 opens the demo project in the editor once its load has settled.
		lv.performItemClick(null, 0, 0);
		LaunchCurrentApp.settle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeformScreen.class.getName(), next.getComponent().getClassName());

		// The context menu is built by hand for row 0, then its open item is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertNotNull(menu.findItem(R.id.open));
		activity.onContextItemSelected(menu.findItem(R.id.open));
		LaunchCurrentApp.settle();
		assertEquals(DeformScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		new RandomAccessFile(demo, "rw").setLength(100);  // damaged: says so and stays
		lv.performItemClick(null, 0, 0);
		LaunchCurrentApp.settle();
		// The truncated file fails to load: a toast shows and no editor starts.
		assertEquals(activity.getString(R.string.cantload), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Delete asks first; confirming removes the file and empties the list.
		activity.onContextItemSelected(menu.findItem(R.id.delete));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(demo).exists());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void settingsOpenPrefsWhoseDialogsStoreValues() throws Exception {
		StartActivity activity = launch();
		activity.findViewById(R.id.settings_button).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();

		// The preference's click listener is called directly; it opens a dialog with a duration
		// seek bar and a frame-rate radio group.
		prefs.findPreference("gifparams").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("gifparams"));
		AlertDialog gif = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) gif.findViewById(R.id.seekDuration)).setProgress(6);
		((RadioGroup) gif.findViewById(R.id.fps)).check(R.id.fps10);
		gif.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Duration is stored as the seek progress plus one: progress 6 gives 7 here, and progress
		// 2 gives 3 below.
		assertEquals(7, Prefs.getGifDuration(app));
		assertEquals(10, Prefs.getGifFps(app));

		prefs.findPreference("mp4params").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("mp4params"));
		AlertDialog mp4 = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) mp4.findViewById(R.id.seekDuration)).setProgress(2);
		((RadioGroup) mp4.findViewById(R.id.fps)).check(R.id.fps15);
		mp4.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Prefs.getMp4Duration(app));
		assertEquals(15, Prefs.getMp4Fps(app));

		// Reopening, changing only the frame rate, saving and opening once more shows the dialog
		// set from the stored value.
		prefs.findPreference("mp4params").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("mp4params"));
		mp4 = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) mp4.findViewById(R.id.fps)).check(R.id.fps10);
		mp4.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		prefs.findPreference("mp4params").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("mp4params"));
		assertEquals(R.id.fps10, ((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fps)).getCheckedRadioButtonId());   // shown as stored
	}

	@Test
	public void menuAboutSupportAndBuy() throws Exception {
		StartActivity activity = launch();
		// Menu items are handed in as RoboMenuItems, without inflating the menu.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		// The about dialog shows a version text starting with "v." and the support address.
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().startsWith("v."));
		assertEquals("support@mail.example", ((TextView) about.findViewById(R.id.email)).getText().toString());

		// Support sends a mailto SENDTO wrapped in a chooser.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.support));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("mailto", sendTo.getData().getScheme());

		// Buy views the market address that StartActivity holds.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.buy));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(StartActivity.appMarketAddress, market.getDataString());
	}
}
