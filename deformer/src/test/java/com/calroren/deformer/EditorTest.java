/*
 * Drives the editor screen through Robolectric. Each test opens the first demo project with
 * openEditor, performs user moves such as clicks, strokes and dialog rows, and checks the shared
 * StartActivity.deformerDoc and the files written under the mounted storage. The config installs
 * AppHost.ShadowOneFace so that a face is found on the sample photos, which lets the preset and
 * play buttons work. Every move is followed by settle(), because the app finishes its work on the
 * main looper and on its worker threads.
 */
package com.calroren.deformer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

/** The editor's jobs, each from the app's start into the first demo project. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowOneFace.class)
public class EditorTest extends AppHost {

	static DeformerDoc doc() {
		return StartActivity.deformerDoc;
	}

	@Test
	public void everyToolInEverySizeDeformsThePhoto() throws Exception {
		DeformScreen a = openEditor();
		int[] tools = { R.id.tool_move, R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft, R.id.tool_rotright, R.id.tool_undo, R.id.tool_bomb };
		int[] sizes = { R.id.tool_large, R.id.tool_mid, R.id.tool_small };
		for (int t = 0; t < tools.length; t++) {
			for (int s = 0; s < sizes.length; s++) {
				click(a, R.id.tools, tools[t], sizes[s]);
				// The expected index ties the order of the two arrays together. For example,
				// tool_zoomin (t=1) with tool_mid (s=1) must give index 4, so reordering either
				// array breaks this check.
				assertEquals(3 * t + s, doc().toolIndex);
				// The copy keeps the pixels from before the stroke even if the stroke draws over
				// curBitmap in place.
				Bitmap before = doc().curBitmap.copy(Bitmap.Config.RGB_565, false);
				stroke(a);
				assertFalse("tool " + doc().toolIndex, before.sameAs(doc().curBitmap));
			}
		}
	}

	@Test
	public void undoAndRedo() throws Exception {
		DeformScreen a = openEditor();
		stroke(a);
		// One stroke is enough to leave a non-zero displacement field. A single undo must clear it
		// completely, and redo must bring it back.
		assertFalse(doc().zeroRepers());
		click(a, R.id.undo);
		assertTrue(doc().zeroRepers());
		assertEquals(View.VISIBLE, a.findViewById(R.id.redo).getVisibility());
		click(a, R.id.redo);
		assertFalse(doc().zeroRepers());
	}

	@Test
	public void presetsDeformTheFoundFace() throws Exception {
		DeformScreen a = openEditor();
		assertEquals(View.VISIBLE, a.findViewById(R.id.presets).getVisibility());
		for (int preset : new int[] { R.id.preset_nose, R.id.preset_eyes, R.id.preset_smile, R.id.preset_chin }) {
			// The clone is taken on each pass, so every preset must change the field that the
			// earlier presets left behind.
			int[] before = doc().repers.clone();
			click(a, R.id.presets, preset);
			assertFalse(Arrays.equals(before, doc().repers));
		}
	}

	@Test
	public void hideAndPlay() throws Exception {
		DeformScreen a = openEditor();
		click(a, R.id.hide);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tools).getVisibility());
		click(a, R.id.hide);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tools).getVisibility());
		click(a, R.id.play);  // an undeformed face gets the four presets first
		assertTrue(doc().isOnPlay() && !doc().zeroRepers());
		Bitmap frame = doc().curBitmap.copy(Bitmap.Config.RGB_565, false);
		// Letting the loopers run while play is on must move the animation to a new frame.
		settle();
		assertFalse(frame.sameAs(doc().curBitmap));
		click(a, R.id.play);
		assertFalse(doc().isOnPlay());
	}

	@Test
	public void saveAsImageGifFullSizeAndProject() throws Exception {
		DeformScreen a = openEditor();
		stroke(a);
		a.onStopTrackingTouch(null);  // strength bar let go: the whole picture drawn, not the stored JPEG
		Bitmap before = doc().curBitmap.copy(Bitmap.Config.RGB_565, false);
		String[] toasts = { a.getString(R.string.savedas), a.getString(R.string.gifsavedas), "_big.jpg" };
		// The dialog rows 0, 1 and 2 match the toasts array. Row 3 has no toast to wait for; it is
		// checked afterwards through the project file it writes.
		for (int item = 0; item < 4; item++) {
			ShadowToast.reset();
			click(a, R.id.share, R.id.save);
			clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listview), item);
			String toast = item < 3 ? toasts[item] : null;
			if (toast != null)
				waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(toast));
			// Saving in any form must leave the picture on screen untouched.
			assertTrue("after item " + item, before.sameAs(doc().curBitmap));
		}
		File[] saved = new File(storage, a.getString(R.string.albumname)).listFiles();
		// Only the image, GIF and full-size rows write into the album folder; the project goes
		// under Deformations.
		assertEquals(3, saved.length);
		for (File f : saved) {
			byte[] head = new byte[6];
			new FileInputStream(f).read(head);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inJustDecodeBounds makes decodeFile fill in only outWidth and outHeight, without
			// loading the pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			// A GIF is recognised by its six-byte header. For the JPEGs, only the file ending in
			// _big.jpg may be wider than the document's imageWidth.
			if (f.getName().endsWith(".gif"))
				assertEquals("GIF89a", new String(head, "US-ASCII"));
			else  // the photo at screen size, the full-size one larger
				assertEquals(f.getName(), f.getName().endsWith("_big.jpg"), o.outWidth > doc().imageWidth);
		}
		DeformerDoc project = new DeformerDoc();
		assertTrue(project.readFromFile(new File(storage, "Deformations/Deformation.dfm2").getPath()));
		assertArrayEquals(doc().repers, project.repers);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();  // as the project stores it
		before.compress(Bitmap.CompressFormat.JPEG, 60, stored);
		// The reference goes through a JPEG round trip because lossy encoding changes the pixels,
		// so comparing with before directly could fail.
		Bitmap full = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
		assertTrue(full.copy(Bitmap.Config.RGB_565, false).sameAs(project.curBitmap));
	}

	@Test
	public void sendPhotoOrGif() throws Exception {
		DeformScreen a = openEditor();
		stroke(a);
		a.onStopTrackingTouch(null);  // strength bar let go: the whole picture drawn, not the stored JPEG
		Bitmap before = doc().curBitmap.copy(Bitmap.Config.RGB_565, false);
		// Item 0 must send a JPEG and item 1 a GIF, each as a file that is not empty.
		for (int item = 0; item < 2; item++) {
			click(a, R.id.share, R.id.send);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			// waitFor repeats settle up to 200 times, so the chooser may start later than one
			// settle.
			waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
			// The started activity is a chooser, and the real ACTION_SEND intent is carried in its
			// EXTRA_INTENT.
			Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(item == 0 ? "image/jpeg" : "image/gif", send.getType());
			assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
			assertTrue("after item " + item, before.sameAs(doc().curBitmap));
		}
	}

	@Test
	public void facebookPostAndLogoutMeetTheRefusal() throws Exception {
		DeformScreen a = openEditor();
		String fbError = a.getString(R.string.fb_error);
		click(a, R.id.facebook);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(fbError));
		SharedPreferences fb = a.getSharedPreferences("com.zenvetec.fb", 0);
		// A stored token makes logout take the path where a login exists. The token must be
		// removed even though the refusal toast is still shown.
		fb.edit().putString("access_token", "kept").commit();  // a login kept from before
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.delete_fb);
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(fbError));
		assertFalse(fb.contains("access_token"));
	}

	@Test
	public void backAsksToSaveAModifiedPhoto() throws Exception {
		DeformScreen a = openEditor();
		stroke(a);
		File projects = new File(storage, "Deformations");
		File away = new File(storage, "away");
		// A plain file is put at the folder's name so that saving cannot find or create the
		// Deformations folder.
		assertTrue(projects.renameTo(away) && projects.createNewFile());  // no folder to save into
		for (int tries = 0; tries < 2; tries++) {
			a.onBackPressed();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.asksave), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			if (tries == 0) {  // not saved: said so, and the work stays
				assertEquals(a.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
				assertTrue(doc().isModified() && !a.isFinishing());
				// The folder is put back, so the second try must save the project and finish the
				// activity.
				assertTrue(projects.delete() && away.renameTo(projects));
			}
		}
		assertTrue(new File(storage, "Deformations/Deformation.dfm2").isFile());
		assertTrue(a.isFinishing());
	}
}
