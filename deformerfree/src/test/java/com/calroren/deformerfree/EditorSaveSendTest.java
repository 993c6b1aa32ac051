/*
 * Robolectric tests that share a photo into the app, open the DeformScreen editor on it, deform it
 * with one zoom press and then drive save, send, back and rotation through the screen's own
 * dialogs, checking the files and intents that come out. An H.264 encoder registered through
 * ShadowMediaCodec replaces the device codec: it records each frame's Y sum in frames and its
 * configuration in encoderFormat, so MP4 tests can count and compare frames. The helpers chain:
 * edit builds the document, save and send open dialogs, ok confirms parameters and document
 * answers the create-document request. The last tests check project files, send types and
 * VideoEncoder on their own.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The editor's save, send, back and rotation jobs, run from a photo shared in; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorToolsTest.FaceDetectorShadow.class)
public class EditorSaveSendTest {
	/**
	 * Matched against the request codes of activities started for a result, in started().
	 */
	static final int SAVE_PICTURE = 1309, SAVE_MP4 = 1310, SAVE_GIF = 1311;   // DeformScreen's request codes
	/**
	 * Set in onConfigured each time the encoder is configured, so it holds the latest
	 * configuration.
	 */
	static MediaFormat encoderFormat;                       // what the host's H.264 encoder was configured with
	/**
	 * Appended to by the encoder callback and cleared in setUp and between renders.
	 */
	static final List<Integer> frames = new ArrayList<>();  // the Y sum of each frame it was given
	Application app;
	ActivityController<DeformScreen> controller;
	DeformScreen screen;
	DeformerDoc doc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Static state is reset so that each test starts like a fresh process.
		LaunchCurrentApp.mountStorage();
		StartActivity.notLoadFromShareMenu = false;
		// The editor opens in edit mode, not send mode.
		ReflectionHelpers.setStaticField(DeformScreen.class, "sendMode", false);
		// With no cached document, the editor builds a new one from the shared photo.
		ReflectionHelpers.setStaticField(DeformerDocFactory.class, "globalDoc", null);   // a new process
		// One face for the detector shadow; later tests find its y as 135/400, i.e. 0.45 of a
		// 300-pixel height measured by a 400-pixel width.
		EditorToolsTest.FaceDetectorShadow.faces = new float[][] { { 0.5f, 0.45f, 0.12f } };
		frames.clear();
	}

	/** The device's H.264 encoder (the host's part): YUV 4:2:0 in; each sample out is the input size and Y sum, little-endian. */
	static void hostEncoder() {
		MediaFormat avc = new MediaFormat();
		avc.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
						.setColorFormats(new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
		// Input buffers hold one 1280x720 YUV frame, and each output sample is 8 bytes.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 8, new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
				int n = in.remaining(), sum = 0;
				// The empty buffer is the END_OF_STREAM that VideoEncoder queues after the last
				// frame.
				if (n == 0)
					return;                                    // the end of the stream
				// n*2/3 is the size of the Y plane when n = w*h*3/2, so only luma is summed:
				// 128x72 gives n = 13824 and 9216 Y bytes.
				for (int i = n * 2 / 3 - 1; i >= 0; i--)
					sum += in.get(in.position() + i) & 0xff;
				frames.add(sum);
				out.putInt(n).putInt(sum);
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				encoderFormat = format;
			}
		}));
	}

	/** Shares a photo in, opens the editor on it, zooms in on the face's left edge and goes on to send mode. */
	void edit(int w, int h) throws Exception {
		// The photo is written at the given size into the cache folder.
		edit(StartScreenTest.photo(app.getCacheDir(), "shared.jpg", w, h));
	}

	void edit(File photo) throws Exception {
		// An ACTION_SEND share goes down the share path because setUp cleared
		// notLoadFromShareMenu.
		StartActivity start = StartScreenTest.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(app, StartActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		// The editor is built from the intent StartActivity started.
		controller = Robolectric.buildActivity(DeformScreen.class, shadowOf(start).getNextStartedActivity()).setup();
		LaunchCurrentApp.settle();
		screen = controller.get();
		doc = DeformerDocFactory.getDoc();
		click(R.id.tool_zoomin);
		ImageView view = screen.findViewById(R.id.image_view);
		// Image coordinates at 30% of the width and 45% of the height, mapped through the view's
		// matrix to screen coordinates for the touch.
		float[] at = { doc.imageWidth * 0.3f, doc.imageHeight * 0.45f };
		view.getImageMatrix().mapPoints(at);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		// A real sleep, because the zoom grows with the time between down and up.
		Thread.sleep(600);                                     // the zoom grows while the finger rests
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, at[0], at[1], 0));
		LaunchCurrentApp.settle();
		// Checks that the press changed the deformation.
		assertTrue(doc.isModified() && !doc.zeroRepers());
		assertEquals(1, doc.getNumFaces());
		// Next switches the editor to send mode, where save and send show.
		click(R.id.next);
		// Cleared so that later toast checks see only toasts from the job under test.
		ShadowToast.reset();                                   // the editor's tip
	}

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	/** Save, then an item of the save selector (image, MP4, GIF, project); returns the dialog shown next. */
	Dialog save(int item) {
		click(R.id.save);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Image, MP4, GIF and project, in that order.
		assertEquals(4, list.getCount());
		list.performItemClick(null, item, item);
		return ShadowDialog.getLatestDialog();
	}

	static Dialog ok(Dialog params) {
		((AlertDialog) params).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the job show its next dialog, usually the progress.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	ShadowActivity.IntentForResult started(int request) {
		// Drains the started activities and drops those with another request code; null when none
		// match.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(screen).getNextStartedActivityForResult()) != null; )
			if (r.requestCode == request)
				return r;
		return null;
	}

	/** Waits for the ACTION_CREATE_DOCUMENT chooser, creates the document and checks the render was copied into it. */
	File document(int request, String type, String name) throws Exception {
		ShadowActivity.IntentForResult r = null;
		// Up to 20 rounds, because rendering runs in the background before the request is made.
		for (int i = 0; i < 20 && r == null; i++) {
			LaunchCurrentApp.settle();
			r = started(request);
		}
		// The started intent is a chooser whose EXTRA_INTENT is the ACTION_CREATE_DOCUMENT.
		Intent create = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		assertEquals(type, create.getType());
		File document = new File(app.getCacheDir(), name);
		// Answers with a file Uri in the cache folder; the screen then copies the rendered temp
		// file into it.
		shadowOf(screen).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		// The document must be a byte-for-byte copy of the render.
		assertArrayEquals(Files.readAllBytes(new File(DeformScreen.tmpSavedFileName).toPath()), Files.readAllBytes(document.toPath()));
		return document;
	}

	/** Send, then an item of the offer (the last choice preselected); returns the ACTION_SEND its chooser offers, if any. */
	Intent send(int item) throws Exception {
		click(R.id.send);
		ListView offer = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(4, offer.getCount());
		// The offer preselects the choice stored in Prefs last time.
		assertEquals(Prefs.getWhatSend(app), offer.getCheckedItemPosition());
		offer.performItemClick(null, item, item);
		// Stops at a toast (a failure) or when a chooser wrapping ACTION_SEND is started.
		for (int i = 0; i < 20 && ShadowToast.getLatestToast() == null; i++) {
			LaunchCurrentApp.settle();
			for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; )
				if (next.hasExtra(Intent.EXTRA_INTENT) && Intent.ACTION_SEND.equals(((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction()))
					return next.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		return null;
	}

	/** Starts a 10 s render from the save selector's item and cancels it with back on its progress. */
	void cancel(int item, int request) throws Exception {
		Dialog params = save(item);
		((SeekBar) params.findViewById(R.id.seekDuration)).setProgress(9);
		Dialog progress = ok(params);
		assertTrue(progress instanceof ProgressDialog);
		// Back on the progress cancels the render: the dialog closes, no document is asked for and
		// no toast is shown.
		progress.onBackPressed();
		LaunchCurrentApp.settle();
		assertFalse(progress.isShowing());
		assertNull(started(request));
		assertNull(ShadowToast.getLatestToast());
	}

	static void assertGray(int c) {
		// Gray means red and green each within 12 of blue; the colour in hex is the failure
		// message.
		assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.blue(c)) < 12 && Math.abs(Color.green(c) - Color.blue(c)) < 12);
	}

	@Test
	public void saveImageIsFullSizeWithTheEffectElseScreenSize() throws Exception {
		edit(800, 600);
		click(R.id.effect1);                                   // the gray pencil look
		Dialog progress = save(0);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Full size, 800x600, while the source photo still exists.
		Bitmap full = BitmapFactory.decodeFile(document(SAVE_PICTURE, "image/jpeg", "full.jpg").getPath());
		assertFalse(progress.isShowing());
		assertEquals(800, full.getWidth());
		assertEquals(600, full.getHeight());
		assertGray(full.getPixel(20, 20));                     // the blue sky, in pencil

		// With the source file gone, saving falls back to the screen-size 400x300 bitmap.
		assertTrue(new File(doc.initialFileName).delete());    // the original photo is gone
		save(0);
		Bitmap screenSize = BitmapFactory.decodeFile(document(SAVE_PICTURE, "image/jpeg", "screen.jpg").getPath());
		assertEquals(400, screenSize.getWidth());
		assertEquals(300, screenSize.getHeight());
		// Point 10,10 at half size is the same spot as 20,20 at full size.
		assertGray(screenSize.getPixel(10, 10));
	}

	@Test
	public void saveMp4WithTheDialogsDurationFpsAndLoopAfterACancel() throws Exception {
		hostEncoder();
		edit(600, 800);
		// A copy to check afterwards that rendering the animation left the document's bitmap
		// unchanged.
		Bitmap shown = doc.getCurBitmap().copy(Bitmap.Config.RGB_565, false);
		cancel(1, SAVE_MP4);
		// Cancelled before all 150 frames (10 s at 15 fps) reached the encoder.
		assertTrue(frames.size() < 10 * 15);
		frames.clear();
		Dialog params = save(1);
		((SeekBar) params.findViewById(R.id.seekDuration)).setProgress(1);
		((RadioGroup) params.findViewById(R.id.fps)).check(R.id.fps15);
		((CheckBox) params.findViewById(R.id.loop)).setChecked(true);
		// 2 s, 15 fps and loop on; confirming shows the progress.
		assertTrue(ok(params) instanceof ProgressDialog);
		File mp4 = document(SAVE_MP4, "video/mp4", "anim.mp4");
		assertEquals("video/avc", encoderFormat.getString(MediaFormat.KEY_MIME));
		// For the 600x800 portrait photo the encoder is set to 480x720.
		assertEquals(480, encoderFormat.getInteger(MediaFormat.KEY_WIDTH));   // a portrait picture
		assertEquals(720, encoderFormat.getInteger(MediaFormat.KEY_HEIGHT));
		assertEquals(15, encoderFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
		// 2 s at 15 fps is 30 frames.
		assertEquals(2 * 15, frames.size());
		// 30 samples of 8 bytes: the file holds exactly the encoder's samples, 240 bytes.
		assertEquals(2 * 15 * 8, mp4.length());                // each sample, on the one track
		// With loop on, the last frame (29) has the same Y sum as the first, while frame 14, the
		// middle, differs.
		assertEquals(frames.get(0), frames.get(29));           // a loop ends where it starts
		assertNotEquals(frames.get(0), frames.get(14));
		assertTrue(doc.getCurBitmap().sameAs(shown));          // the document is left as it was
	}

	@Test
	public void saveGifWithTheDialogsDurationFpsAndDitherAfterACancel() throws Exception {
		// Red varies across the 800 columns and green down the 600 rows, giving far more than 256
		// colours.
		int[] gradient = new int[800 * 600];                  // more colours than a GIF palette holds
		for (int i = 0; i < gradient.length; i++)
			gradient[i] = Color.rgb(i % 800 * 255 / 800, i / 800 * 255 / 600, 128);
		File photo = new File(app.getCacheDir(), "gradient.jpg");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(gradient, 800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		edit(photo);
		cancel(2, SAVE_GIF);
		byte[][] gifs = new byte[2][];
		for (int dither = 0; dither < 2; dither++) {
			Dialog params = save(2);
			((SeekBar) params.findViewById(R.id.seekDuration)).setProgress(2);
			((RadioGroup) params.findViewById(R.id.fps)).check(R.id.fps10);
			((CheckBox) params.findViewById(R.id.dither)).setChecked(dither == 1);
			assertTrue(ok(params) instanceof ProgressDialog);
			File gif = document(SAVE_GIF, "image/gif", "anim" + dither + ".gif");
			gifs[dither] = Files.readAllBytes(gif.toPath());
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(ImageIO.createImageInputStream(gif));
			// 3 s at 10 fps would be 30 frames; 29 are written.
			assertEquals(3 * 10 - 1, reader.getNumImages(true));  // 3 s at 10 fps: up, then back down
			// Screen width, 400.
			assertEquals(400, reader.getWidth(0));
			IIOMetadataNode control = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
					.getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
			assertEquals("10", control.getAttribute("delayTime")); // hundredths of a second
		}
		// Dithering must change the encoded file.
		assertFalse(Arrays.equals(gifs[0], gifs[1]));
	}

	/** A file where the projects folder should be: storage that cannot take the project. */
	File blockProjectsFolder() throws Exception {
		File projects = new File(doc.getDeformationsPath(app));
		for (File f : projects.listFiles())
			f.delete();
		// A plain file where the folder was, so writing a project into it fails.
		assertTrue(projects.delete() && projects.createNewFile());
		return projects;
	}

	@Test
	public void saveProjectListsOnStartScreenAndReopensIdentical() throws Exception {
		edit(800, 600);
		File projects = blockProjectsFolder();
		// The first save fails: the doc stays modified and cantsdcard is shown.
		save(3);
		assertTrue(doc.isModified());
		assertEquals(app.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(projects.delete());
		// Removing the blocking file lets the second save succeed and clear the modified flag.
		save(3);
		assertFalse(doc.isModified());
		int[] repers = doc.repers.clone();
		StartActivity start = StartScreenTest.launch(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class));
		ListView list = start.findViewById(R.id.listview);
		int item = 0;
		// Walks the start screen's list to the saved project's entry.
		while (!((String) list.getAdapter().getItem(item)).endsWith("/Deformation.dfm2"))
			item++;
		list.performItemClick(null, item, item);
		LaunchCurrentApp.settle();
		// Reset because the earlier edit left the static send mode on; the reopened editor then
		// shows its presets bar.
		ReflectionHelpers.setStaticField(DeformScreen.class, "sendMode", false);
		controller = Robolectric.buildActivity(DeformScreen.class, shadowOf(start).getNextStartedActivity()).setup();
		LaunchCurrentApp.settle();
		doc = DeformerDocFactory.getDoc();
		assertArrayEquals(repers, doc.repers);
		assertEquals(64, doc.getPower());
		assertEquals(1, doc.getNumFaces());
		// The face as found: 135 pixels of a 300 height, stored as a fraction of the 400 width.
		assertEquals(135 / 400f, doc.faceProcess.newFaces.get(0).midPointY, 1e-5f);   // as found, by the width
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.presets).getVisibility());
	}

	@Test
	public void sendOffersFourRemembersTheChoiceSharesByProviderElseCantsdcard() throws Exception {
		hostEncoder();
		edit(800, 600);
		String[] types = { "image/jpeg", "image/jpeg", "video/mp4", "image/gif" };
		// Items go from 3 down to 0, so each pass checks that the choice just made is stored and
		// preselected the next time.
		for (int item = 3; item >= 0; item--) {
			Intent send = send(item);
			assertEquals(item, Prefs.getWhatSend(app));
			assertEquals(types[item], send.getType());
			assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("com.calroren.deformerfree.provider", uri.getAuthority());
			assertEquals(types[item], app.getContentResolver().getType(uri));
			try (InputStream in = app.getContentResolver().openInputStream(uri)) {   // photo: screen size, full size
				// Item 0 sends the screen size (400 wide), item 1 the full size (800 wide); MP4
				// and GIF need only be non-empty.
				assertTrue(item < 2 ? BitmapFactory.decodeStream(in).getWidth() == 400 * (item + 1) : in.read() >= 0);
			}
		}
		// With storage removed, every item fails with cantsdcard and no ACTION_SEND is offered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (int item = 0; item < 4; item++) {
			ShadowToast.reset();
			assertNull(send(item));
			assertEquals(app.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void rotationKeepsTheDocumentThenBackLeavesSendModeClosesBarsAndAsksToSave() throws Exception {
		edit(800, 600);
		click(R.id.effect1);
		int[] repers = doc.repers.clone();
		// Recreating the activity, as on rotation, must keep the same deformation, face, size,
		// send mode and effect.
		controller.recreate();
		LaunchCurrentApp.settle();
		screen = controller.get();
		doc = DeformerDocFactory.getDoc();
		assertArrayEquals(repers, doc.repers);
		assertEquals(1, doc.getNumFaces());
		assertEquals(400, ((ImageView) screen.findViewById(R.id.image_view)).getDrawable().getIntrinsicWidth());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.save).getVisibility());   // still in send mode
		assertGray(doc.getCurBitmap().getPixel(10, 10));                             // with its effect
		// The first back leaves send mode: send hides and next shows again.
		screen.onBackPressed();
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.send).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.next).getVisibility());
		// Each bar is opened by its button and closed by back, without finishing the screen.
		for (int[] bar : new int[][] { { R.id.tools, R.id.bar_tools }, { R.id.presets, R.id.bar_presets } }) {
			click(bar[0]);
			assertEquals(View.VISIBLE, screen.findViewById(bar[1]).getVisibility());
			screen.onBackPressed();
			assertEquals(View.INVISIBLE, screen.findViewById(bar[1]).getVisibility());
		}
		assertFalse(screen.isFinishing());
		File projects = blockProjectsFolder();
		// The first save attempt fails against the blocked folder and the screen stays; after the
		// block is removed, the second saves and finishes.
		for (int tries = 0; tries < 2; tries++) {
			screen.onBackPressed();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.asksave), shadowOf(ask).getMessage().toString());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(tries == 1, screen.isFinishing());   // a failed save stays with the work
			projects.delete();
		}
		assertTrue(new File(doc.getDeformationsPath(app), "Deformation.dfm2").exists());
	}

	@Test
	public void menuSupportAndBuy() throws Exception {
		edit(400, 300);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.support));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		// Support starts a chooser wrapping ACTION_SENDTO.
		assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.buy));
		// Buy opens appMarketAddress as the data of the intent.
		assertEquals(StartActivity.appMarketAddress, shadowOf(screen).getNextStartedActivity().getDataString());
	}

	// The rules these jobs rest on

	@Test
	public void projectFileRoundTripKeepsDeformationPhotoAndFaces() throws Exception {
		File photo = StartScreenTest.photo(app.getCacheDir(), "p.jpg", 800, 600);
		DeformerDoc doc = new DeformerDoc(true);
		assertTrue(doc.loadImage(photo.getPath()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Scaled to fit 400x400 with face detection on, which finds the face.
		doc.scaleBitmap(activity, 400, 400, false, true);   // finds the face
		for (int i = 0; i < doc.repers.length; i++)
			doc.repers[i] = i % 129 - 64;
		File file = new File(app.getCacheDir(), "p.dfm2");
		assertTrue(doc.writeToFile(file.getPath()));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The file's last 16 bytes: the face count, then x, y and eye distance as fractions of the
		// width, read big-endian, the default order of ByteBuffer.
		ByteBuffer tail = ByteBuffer.wrap(bytes, bytes.length - 16, 16);     // big-endian: F = 1, then x, y, eyes by the width
		assertEquals(1, tail.getInt());
		assertArrayEquals(new float[] { 0.5f, 135 / 400f, 0.12f }, new float[] { tail.getFloat(), tail.getFloat(), tail.getFloat() }, 1e-5f);

		DeformerDoc back = new DeformerDoc(true);
		assertTrue(back.readFromFile(file.getPath()));
		assertArrayEquals(doc.repers, back.repers);
		assertEquals(64, back.getPower());
		assertEquals(photo.getPath(), back.initialFileName);
		assertEquals(1, back.getNumFaces());
		assertEquals(0.12f, back.faceProcess.newFaces.get(0).eyesDistance, 1e-5f);
		// Reading a project reloads the photo at the scaled size: 800x600 becomes 400x300.
		assertEquals(300, back.getCurBitmap().getHeight());

		// A project's document can still load a drawable from the app's resources and scale it.
		assertTrue(back.loadImage(activity, R.drawable.template_icon));   // a picture of the app's own after the project
		back.scaleBitmap(activity, 400, 400, false, false);
		assertNotNull(back.getCurBitmap());
	}

	/** A TmpSaver that has written the file named (null: it failed) and ends at once. */
	static TmpSaver written(final String name) {
		// Every save method posts the same message at once and returns true, so SendPicture goes
		// straight to its chooser or, with a null name, to its failure toast.
		return new TmpSaver() {
			boolean end(Handler handler) {
				handler.sendMessage(handler.obtainMessage(0, 101, 0));
				return true;
			}
			public String GetTmpSavedFileName() { return name; }
			public boolean SaveTmpPhoto(Handler handler) { return end(handler); }
			public boolean SaveTmpPhotoFull(Handler handler) { return end(handler); }
			public boolean SaveTmpAnimationMP4(Handler handler) { return end(handler); }
			public boolean SaveTmpAnimationGIF(Handler handler) { return end(handler); }
		};
	}

	@Test
	public void sendTypeFollowsTheFileExtension() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[][] cases = { { ".jpg", "image/jpeg" }, { ".gif", "image/gif" }, { ".mp4", "video/mp4" }, { null, null } };
		for (String[] c : cases) {
			new SendPicture(activity, written(c[0] == null ? null : File.createTempFile("send", c[0], app.getCacheDir()).getPath()));
			// Item 2 is chosen each time; the type sent comes from the file's extension, not from
			// the item.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
			ShadowLooper.idleMainLooper();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			if (c[0] == null)
				assertEquals(app.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
			else
				assertEquals(c[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		}
	}

	@Test
	public void videoEncoderWritesEachFrameToTheH264Track() throws Exception {
		hostEncoder();
		File out = new File(app.getCacheDir(), "red.mp4");
		// 64x36 scales by exactly 2 to 128x72, so red fills the whole frame with no black border.
		final Bitmap red = Bitmap.createBitmap(64, 36, Bitmap.Config.RGB_565);
		red.eraseColor(Color.RED);
		assertTrue(new VideoEncoder(frame -> frame < 12 ? red : null, 10).encode(out.getPath(), 128, 72, 100000));
		assertEquals("video/avc", encoderFormat.getString(MediaFormat.KEY_MIME));
		assertEquals(128, encoderFormat.getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(10, encoderFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
		ByteBuffer written = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 12 frames, one 8-byte sample each, 96 bytes.
		assertEquals(12 * 8, written.remaining());             // twelve samples
		assertEquals(128 * 72 * 3 / 2, written.getInt());      // of a YUV 4:2:0 frame
		// Red's Y is 82, summed over 128*72 = 9216 pixels.
		assertEquals(82 * 128 * 72, written.getInt());         // red scaled to fill it: Y 82 (BT.601)
		// The encoder scales from the frames it is given and does not recycle them.
		assertFalse(red.isRecycled());
	}
}
