/*
 * Robolectric tests that share a generated JPEG into the start screen, open the editor activity it
 * launches, and drive it with synthetic touches, clicks and accelerometer events, then compare
 * snapshots of the shown bitmap pixel by pixel. A shadow face detector reports faces at fixed
 * fractions of the picture, chosen to match where photo draws them. All gesture helpers share the
 * running time counter, so each event is stamped later than the last. open, or editor, must run
 * before any helper that reads screen or doc, and setUp together with freshStatics clears static
 * state before and after each test.
 */
package com.calroren.deformerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The editor's tools, undo, power, hide, play, presets, magic and effects, on a photo shared in from another app. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
	/** The host's face detector: finds a face at each of `faces` (eyes' midpoint x, y and eye distance, fractions of the picture). */
	@Implements(FaceDetector.class)
	public static class FaceDetectorShadow {
		/**
		 * Static, so a test sets it before opening the editor; setUp empties it so faces never
		 * carry over into the next test.
		 */
		static float[][] faces = {};
		@RealObject FaceDetector real;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
			// Fills found from index 0 and returns the count, so found needs room for faces.length
			// entries or an ArrayIndexOutOfBoundsException follows.
			for (int i = 0; i < faces.length; i++) {
				// The face is built reflectively with this detector as its enclosing instance, and
				// its private fields are then written directly.
				found[i] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, real));
				// Fractions scale to pixels: ONE_FACE on a 480x640 bitmap gives midpoint (240,
				// 240) and eye distance 0.15 * 480 = 72; the distance is taken from the width.
				ReflectionHelpers.setField(found[i], "mMidPointX", faces[i][0] * bitmap.getWidth());
				ReflectionHelpers.setField(found[i], "mMidPointY", faces[i][1] * bitmap.getHeight());
				ReflectionHelpers.setField(found[i], "mEyesDist", faces[i][2] * bitmap.getWidth());
			}
			return faces.length;
		}
	}

	/** Where photo(...) draws the eyes. */
	static final float[][] ONE_FACE = { { 0.5f, 0.375f, 0.15f } }, TWO_FACES = { { 0.3f, 0.375f, 0.13f }, { 0.7f, 0.375f, 0.13f } };
	Application app;
	DeformScreen screen;
	DeformerDoc doc;
	/**
	 * Event clock in milliseconds: touch adds 20 per event, and stroke and tap jump it by 1000 so
	 * that separate gestures read as far apart.
	 */
	long time = 1000;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LaunchCurrentApp.mountStorage();
		StartActivity.notLoadFromShareMenu = false;
		// Cleared for tests that do not set faces, even though the shadow only applies under their
		// @Config.
		FaceDetectorShadow.faces = new float[0][];
		freshStatics();
	}

	/** The app's document and send mode outlive a test: each starts, and leaves, as a new process would. */
	@After
	public void freshStatics() {
		// Written by reflection because the fields are reached from outside their classes;
		// freshStatics also runs at the end of setUp.
		ReflectionHelpers.setStaticField(DeformScreen.class, "sendMode", false);
		ReflectionHelpers.setStaticField(DeformerDocFactory.class, "globalDoc", null);
	}

	/** A sky, green ground and one or two faces (eyes, nose, mouth on an oval). */
	File photo(String name, boolean two) throws Exception {
		// With one face r is 96 and e is 36, so the eyes sit 72 px apart at y 240, just as
		// ONE_FACE says; two faces use r 84, e 31 and x 144 and 336, which are 0.3 and 0.7 of 480.
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(120, 180, 230));
		Paint p = new Paint();
		p.setColor(Color.rgb(40, 160, 60));
		// The grass fills the bottom quarter, y 480 to 640, so a fraction of 0.75 lies on its top
		// edge.
		c.drawRect(0, 480, 480, 640, p);
		for (int x : two ? new int[] { 144, 336 } : new int[] { 240 }) {
			int r = two ? 84 : 96, e = r * 3 / 8;
			p.setColor(Color.rgb(240, 200, 170));
			// The oval is 4/3 as tall as it is wide: for r 96 it spans x 144 to 336 and y 152 to
			// 408.
			c.drawOval(x - r, 280 - r * 4 / 3, x + r, 280 + r * 4 / 3, p);
			p.setColor(Color.rgb(60, 40, 30));
			c.drawCircle(x - e, 240, r / 8f, p);
			c.drawCircle(x + e, 240, r / 8f, p);
			c.drawCircle(x, 240 + e, r / 10f, p);
			c.drawRect(x - e, 240 + 2 * e, x + e, 240 + 2 * e + r / 12f, p);
		}
		File f = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(f)) {
			// JPEG is lossy, so colours near edges differ from those drawn; tests compare
			// snapshots with each other or check colour ranges.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/** Shares the photo in and opens the editor that the start screen starts. */
	void open(File photo) throws Exception {
		// A SEND intent carrying the file's URI, as another app's share would send it; the start
		// activity's next started intent must then be the editor's.
		StartActivity start = StartScreenTest.launch(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(app, StartActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		editor(shadowOf(start).getNextStartedActivity());
	}

	void editor(Intent intent) throws Exception {
		assertEquals(DeformScreen.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before the document is read.
		screen = Robolectric.buildActivity(DeformScreen.class, intent).setup().get();
		LaunchCurrentApp.settle();
		doc = DeformerDocFactory.getDoc();
	}

	/** A point of the picture, given as fractions of its size, in the image view. */
	float[] at(float fx, float fy) {
		// Multiplies the fractions by the document's image size, then maps them through the view's
		// image matrix, so a touch lands on the same picture point however the view scales it; on
		// a 480x640 image (0.5, 0.25) becomes (240, 160) before mapping.
		float[] p = { fx * doc.imageWidth, fy * doc.imageHeight };
		DeformScreen.imageView.getImageMatrix().mapPoints(p);
		return p;
	}

	void touch(int action, float[]... fingers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids follow the finger index, so the second finger keeps id 1 through its down, moves
			// and up.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		// The down time is the clock before the 20 ms step and the event time the clock after it,
		// so consecutive events are stamped 20 ms apart.
		DeformScreen.imageView.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A finger drawn over the picture in ten steps 50 ms apart; from and to the same point, it is held there. */
	void stroke(float x0, float y0, float x1, float y1) throws Exception {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, at(x0, y0));
		// At i = 10 the point reaches (x1, y1) exactly; when both ends are the same point every
		// move repeats it, which holds the finger still.
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, at(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
			// Sleeps in wall time, so a stroke lasts about half a second for anything the editor
			// measures by the clock.
			Thread.sleep(50);
		}
		touch(MotionEvent.ACTION_UP, at(x1, y1));
		// Half a second of idling lets the result reach the view before shown() takes a snapshot.
		idle(5);
	}

	void tap(float[] p) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
	}

	/** Runs the main looper for n tenths of a second while the editor's timers and worker post to it. */
	static void idle(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// idle() runs whatever is queued; the sleep gives other threads time to post more, and
			// the last idle after the loop drains what arrived during the final sleep.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		// Clicking a hidden view fails the test instead of passing unnoticed.
		assertEquals(View.VISIBLE, visibility(id));
		screen.findViewById(id).performClick();
	}

	int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	Bitmap shown() {
		// Copied, so a snapshot no longer follows later drawing into the displayed bitmap.
		return ((BitmapDrawable) DeformScreen.imageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, false);
	}

	boolean shows(int id, int drawable) {
		// True when the button's image has the same pixels as the resource drawable.
		return ((BitmapDrawable) ((ImageButton) screen.findViewById(id)).getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) app.getDrawable(drawable)).getBitmap());
	}

	/** How many pixels differ between a and b inside (or outside) r. */
	static int changed(Bitmap a, Bitmap b, Rect r, boolean outside) {
		// a and b must be the same size; b is read with a's width.
		int w = a.getWidth(), h = a.getHeight(), n = 0;
		int[] pa = new int[w * h], pb = new int[w * h];
		a.getPixels(pa, 0, w, 0, 0, w, h);
		b.getPixels(pb, 0, w, 0, 0, w, h);
		// Index i maps to (i % w, i / w); with w 480, i 1000 is (40, 2). Rect.contains leaves out
		// the right and bottom edges.
		for (int i = 0; i < pa.length; i++)
			if (r.contains(i % w, i / w) != outside && pa[i] != pb[i])
				n++;
		return n;
	}

	Rect around(float fx, float fy, int radius) {
		int x = (int) (fx * doc.imageWidth), y = (int) (fy * doc.imageHeight);
		// Pads the square by 2 px on each side, so pixels at the edge of the tool's reach still
		// count as inside.
		return new Rect(x - radius - 2, y - radius - 2, x + radius + 2, y + radius + 2);
	}

	@Test
	public void moveWithOneOrTwoFingersCarriesThePictureAlongInEachStrength() throws Exception {
		open(photo("one.jpg", false));
		assertTrue(shows(R.id.tools, R.drawable.move2));
		long[] force = new long[3];
		int[] strengths = { R.id.strength_h, R.id.strength_m, R.id.strength_l };
		// A sky pixel just right of the oval, whose right edge is at 0.7 of the width.
		int x = (int) (0.74f * doc.imageWidth), y = (int) (0.45f * doc.imageHeight);
		for (int s = 0; s < 3; s++) {
			click(R.id.tools);
			click(strengths[s]);
			Bitmap before = shown();
			stroke(0.62f, 0.45f, 0.8f, 0.45f);   // over the oval's right edge, rightwards
			Bitmap after = shown();
			// Nothing may change farther than 21% of the width plus 10 px from the middle of the
			// stroke.
			assertEquals(0, changed(before, after, around(0.71f, 0.45f, doc.imageWidth * 21 / 100 + 10), true));   // stroke and tool
			// repers is read as x, y pairs: even indices horizontal, odd vertical.
			for (int i = 0; i < doc.repers.length; i += 2) {
				assertEquals("a level stroke moves nothing up or down", 0, doc.repers[i + 1]);
				force[s] += Math.abs(doc.repers[i]);
			}
			if (s == 0)
				assertTrue(Color.red(before.getPixel(x, y)) < 150 && Color.red(after.getPixel(x, y)) > 200);   // sky became face
			// Undone after each strength, so all three strokes start from the same picture.
			click(R.id.undo);
		}
		assertTrue(force[0] > force[1] && force[1] > force[2] && force[2] > 0);

		Bitmap before = shown();
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, at(0.5f, 0.25f));
		// A second finger goes down at pointer index 1, which is encoded in the action's index
		// bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(0.5f, 0.25f), at(0.5f, 0.72f));
		for (int i = 1; i <= 10; i++) {
			// Each step spreads the fingers by 1% of the height, from 0.25 and 0.72 out to 0.15
			// and 0.82.
			touch(MotionEvent.ACTION_MOVE, at(0.5f, 0.25f - i * 0.01f), at(0.5f, 0.72f + i * 0.01f));
			Thread.sleep(50);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at(0.5f, 0.15f), at(0.5f, 0.82f));
		touch(MotionEvent.ACTION_UP, at(0.5f, 0.15f));
		idle(5);
		Bitmap after = shown();
		assertTrue(changed(before, after, around(0.5f, 0.2f, 30), false) > 100);   // the top of the head pulled up
		assertTrue(changed(before, after, around(0.5f, 0.77f, 30), false) > 100);  // the sky pulled down into the grass
	}

	@Test
	public void eachToolChangesThePictureWhereHeldAndTheToolsButtonShowsToolAndSize() throws Exception {
		open(photo("one.jpg", false));
		int[] tools = { R.id.tool_zoomin, R.id.tool_zoomout, R.id.tool_rotleft, R.id.tool_rotright, R.id.tool_bomb };
		int[] sizes = { R.id.tool_small, R.id.tool_mid, R.id.tool_large }, radius = { 6, 12, 25 };
		int[][] icons = { { R.drawable.zoom_in3, R.drawable.zoom_in2, R.drawable.zoom_in1 }, { R.drawable.zoom_out3, R.drawable.zoom_out2, R.drawable.zoom_out1 },
				{ R.drawable.rot_l3, R.drawable.rot_l2, R.drawable.rot_l1 }, { R.drawable.rot_r3, R.drawable.rot_r2, R.drawable.rot_r1 },
				{ R.drawable.bomb3, R.drawable.bomb2, R.drawable.bomb1 } };
		float[][] spots = { { 0.3f, 0.45f }, { 0.7f, 0.45f }, { 0.5f, 0.25f }, { 0.5f, 0.65f }, { 0.5f, 0.75f }, { 0.3f, 0.55f } };   // edges of head and grass
		Bitmap original = shown();
		int[] area = new int[6];
		for (int t = 0; t < 6; t++) {   // each tool in a size; last again zoom in, small
			// Sizes run mid, large, small, mid, large for the five tools; t = 5 is zoom in again
			// at small, so area[0] and area[5] are the same tool at two sizes.
			int tool = t % 5, size = t < 5 ? (t + 1) % 3 : 0;
			click(R.id.tools);
			assertEquals(View.VISIBLE, visibility(R.id.bar_tools));
			click(tools[tool]);
			click(sizes[size]);
			assertTrue(shows(R.id.tools, icons[tool][size]));
			assertTrue(shows(R.id.tool_large, icons[tool][2]));
			Bitmap before = shown();
			stroke(spots[t][0], spots[t][1], spots[t][0], spots[t][1]);
			// The reach is a percentage of the shorter side; at mid on a 480x640 picture it is 480
			// * 12 / 100 = 57 px, plus the padding from around.
			Rect r = around(spots[t][0], spots[t][1], Math.min(doc.imageWidth, doc.imageHeight) * radius[size] / 100);
			area[t] = changed(before, shown(), r, false);
			assertTrue("tool " + t, area[t] > 20);
			assertEquals("tool " + t, 0, changed(before, shown(), r, true));
		}
		assertTrue(area[0] > 2 * area[5]);   // zoom in, mid then small
		click(R.id.tools);   // the local undo brush takes the zoom at the head's left edge back
		click(R.id.tool_undo);
		click(R.id.tool_large);
		assertTrue(shows(R.id.tools, R.drawable.undo1));
		Rect left = around(0.3f, 0.45f, 20);
		// Change against the original, before any undo brushing, at the spot where the first zoom
		// was held.
		int before = changed(original, shown(), left, false);
		for (int i = 0; i < 3; i++)
			stroke(0.3f, 0.45f, 0.3f, 0.45f);
		assertTrue(changed(original, shown(), left, false) < before / 2);
	}

	@Test
	public void rotateTurnsPointsAroundTheFingerAtTheirDistance() {
		ToolRotate rotate = new ToolRotate(25, 1, 0);
		// Two ints for each pixel of a 200x200 field, and a two-int shift as output.
		int[] field = new int[2 * 200 * 200], shift = new int[2];
		rotate.initTool(100, 100, 200, 200);
		for (int r = 5; r < 50; r += 5) {
			// The last index argument is the pixel's offset, y * 200 + x.
			rotate.do_apply(100 + r, 100, field, 100 * 200 + 100 + r, shift);
			assertTrue("r " + r, shift[1] < 0);
			// The shifted point must stay on the circle of radius r * 64 around the centre to
			// within 2, which reads the shift in units of 1/64 px; the vertical part must be
			// negative.
			assertEquals("r " + r, r * 64.0, Math.hypot(r * 64 + shift[0], shift[1]), 2.0);
		}
	}

	@Test
	public void undoAndRedoWalkThreeBuffersAndShowOnlyWhenPossible() throws Exception {
		open(photo("one.jpg", false));
		Bitmap original = shown();
		assertEquals(View.INVISIBLE, visibility(R.id.undo));
		stroke(0.62f, 0.45f, 0.8f, 0.45f);
		Bitmap first = shown();
		stroke(0.5f, 0.3f, 0.5f, 0.15f);
		Bitmap second = shown();
		assertEquals(View.INVISIBLE, visibility(R.id.redo));
		Bitmap[] walk = { first, original, first, second };   // the second undo reaches the untouched third buffer
		for (int i = 0; i < 4; i++) {
			click(i < 2 ? R.id.undo : R.id.redo);
			// Two undos and then two redos must return exactly to each saved snapshot.
			assertTrue(shown().sameAs(walk[i]));
		}
		assertEquals(View.INVISIBLE, visibility(R.id.redo));
		click(R.id.undo);
		click(R.id.undo);
		assertEquals(View.INVISIBLE, visibility(R.id.undo));
		assertEquals(View.VISIBLE, visibility(R.id.redo));
	}

	@Test
	public void oldStyleUndoWeakensInStepsOfEight() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("oldStyleUndo", true).commit();
		open(photo("one.jpg", false));
		Bitmap original = shown();
		stroke(0.62f, 0.45f, 0.8f, 0.45f);
		Bitmap deformed = shown();
		for (int i = 1; i <= 8; i++) {
			click(R.id.undo);
			// Power starts at 64, and each undo takes 8 off it, so the eighth click reaches 0.
			assertEquals(64 - 8 * i, doc.getPower());
		}
		assertTrue(shown().sameAs(original));
		assertEquals(View.INVISIBLE, visibility(R.id.undo));
		for (int i = 0; i < 8; i++)
			click(R.id.redo);
		assertTrue(shown().sameAs(deformed));
		assertEquals(View.INVISIBLE, visibility(R.id.redo));
	}

	@Test
	public void powerBarWeakensAndRestoresTheWholeDeformation() throws Exception {
		open(photo("one.jpg", false));
		Bitmap original = shown();
		stroke(0.62f, 0.45f, 0.8f, 0.45f);
		stroke(0.5f, 0.3f, 0.5f, 0.15f);
		Bitmap deformed = shown();
		click(R.id.level);
		assertEquals(View.VISIBLE, visibility(R.id.bar_power));
		SeekBar bar = screen.findViewById(R.id.power);
		assertEquals(64, bar.getMax());
		assertEquals(64, bar.getProgress());
		float[] to = { 0, 0.5f, 1 };
		Bitmap[] looks = new Bitmap[3];
		for (int i = 0; i < 3; i++) {   // the finger slides along the bar and lifts
			// Track position of the fraction: left padding plus that share of the width between
			// the paddings.
			float x = bar.getPaddingLeft() + to[i] * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), y = bar.getHeight() / 2f;
			time += 1000;
			// The finger goes down at the bar's centre, slides to x and lifts there.
			bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y, 0));
			idle(1);
			// 64 * 0.5 gives 32 for the middle position.
			assertEquals((int) (64 * to[i]), doc.getPower());
			looks[i] = shown();
		}
		assertTrue(looks[0].sameAs(original));
		assertFalse(looks[1].sameAs(original) || looks[1].sameAs(deformed));
		assertTrue(looks[2].sameAs(deformed));
	}

	@Test
	public void hideLeavesPlayAndHideOnTheDarkBackground() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("darkPlayBckg", true).commit();
		open(photo("one.jpg", false));
		stroke(0.62f, 0.45f, 0.8f, 0.45f);
		View root = screen.findViewById(R.id.root);
		click(R.id.hide);
		for (int id : new int[] { R.id.tools, R.id.undo, R.id.presets, R.id.magic, R.id.level })
			assertEquals(View.INVISIBLE, visibility(id));
		assertTrue(shows(R.id.play, R.drawable.play_dark));
		// While hidden the root shows no background, and showing the buttons again restores a
		// bitmap background.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) root.getBackground()).getColor());
		click(R.id.hide);
		for (int id : new int[] { R.id.tools, R.id.undo, R.id.level })
			assertEquals(View.VISIBLE, visibility(id));
		assertTrue(root.getBackground() instanceof BitmapDrawable);
	}

	@Test
	@Config(shadows = FaceDetectorShadow.class)
	public void playAppliesTheFourPresetsToAnUntouchedFaceAndBouncesUntilStopped() throws Exception {
		FaceDetectorShadow.faces = ONE_FACE;
		open(photo("one.jpg", false));
		Bitmap original = shown();
		click(R.id.play);
		// Play must put a deformation into a picture that had none.
		assertFalse(doc.zeroRepers());
		assertTrue(doc.isOnPlay());
		assertTrue(shows(R.id.play, R.drawable.pause));
		assertEquals(View.INVISIBLE, visibility(R.id.tools));
		int moves = 0;
		Bitmap last = shown(), now;
		// Counts the frames, 0.1 s apart, that differ from the one before; more than six of twelve
		// means the picture keeps moving.
		for (int i = 0; i < 12; i++, last = now) {   // frames 0.1 s apart
			idle(1);
			moves += (now = shown()).sameAs(last) ? 0 : 1;
		}
		assertTrue(moves > 6);
		click(R.id.play);
		assertFalse(doc.isOnPlay());
		// After stopping, the face area must still differ from the original.
		assertTrue(changed(original, shown(), around(0.5f, 0.45f, 60), false) > 100);   // back at the full deformation
		assertEquals(View.VISIBLE, visibility(R.id.tools));
	}

	@Test
	@Config(shadows = FaceDetectorShadow.class)
	public void presetsDeformEveryFaceAnimatedWithAnUndoPoint() throws Exception {
		FaceDetectorShadow.faces = TWO_FACES;
		open(photo("two.jpg", true));
		assertEquals(2, doc.getNumFaces());
		// The presets are the first row inside the gallery.
		ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.gallery_presets)).getChildAt(0);
		assertEquals(5, row.getChildCount());   // nose, eyes, smile, chin and templates/bulge.msk
		for (int i = 0; i < 5; i++) {
			assertEquals(128, ((BitmapDrawable) ((ImageButton) row.getChildAt(i)).getDrawable()).getBitmap().getWidth());   // on template_icon
			click(R.id.presets);
			assertEquals(View.VISIBLE, visibility(R.id.bar_presets));
			Bitmap before = shown();
			row.getChildAt(i).performClick();
			// Only the first preset disables the image view while it plays out.
			assertEquals(i == 0, !DeformScreen.imageView.isEnabled());   // the first one is animated
			idle(10);
			assertTrue(DeformScreen.imageView.isEnabled());
			for (float[] f : TWO_FACES)
				assertTrue("preset " + i, changed(before, shown(), around(f[0], f[1] + 0.05f, 50), false) > 30);
			assertEquals(View.VISIBLE, visibility(R.id.undo));
		}
	}

	@Test
	@Config(shadows = FaceDetectorShadow.class)
	public void magicByButtonLongPressOnPresetsDoubleTapAndShake() throws Exception {
		FaceDetectorShadow.faces = ONE_FACE;
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the editor opens.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		open(photo("one.jpg", false));
		Rect face = around(0.5f, 0.42f, 60);
		Bitmap before = shown();
		for (int way = 0; way < 4; way++) {
			if (way == 0)
				click(R.id.magic);
			else if (way == 1) {
				assertEquals(View.VISIBLE, visibility(R.id.presets));
				screen.findViewById(R.id.presets).performLongClick();
			} else if (way == 2) {
				tap(at(0.5f, 0.8f));
				// The second tap then goes down 100 ms after the first one lifted.
				time -= 900;   // 100 ms later
				tap(at(0.5f, 0.8f));
			} else
				for (int i = 0; i < 12; i++)
					shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
							.setValues(new float[] { 25, 5, 9.8f }).setTimestamp(i * 50_000_000L).build());
			idle(15);
			// The first argument is the previous snapshot and the assignment then stores the new
			// one, so each way is measured against the result of the one before.
			assertTrue("way " + way, changed(before, before = shown(), face, false) > 30);
			assertEquals(View.VISIBLE, visibility(R.id.undo));
		}
	}

	@Test
	public void nextShowsTheEffectsWhoseThumbnailsChangeThePicture() throws Exception {
		open(photo("one.jpg", false));
		stroke(0.62f, 0.45f, 0.8f, 0.45f);
		Bitmap plain = shown();
		click(R.id.next);
		assertEquals(View.VISIBLE, visibility(R.id.bar_effects));
		for (int id : new int[] { R.id.tools, R.id.undo, R.id.presets, R.id.magic, R.id.next, R.id.play, R.id.level, R.id.hide })
			assertEquals(View.INVISIBLE, visibility(id));
		assertEquals(View.VISIBLE, visibility(R.id.save));
		assertEquals(View.VISIBLE, visibility(R.id.send));
		int[] effects = { R.id.effect1, R.id.effect2, R.id.effect3, R.id.effectNo };
		Bitmap[] looks = new Bitmap[4];
		for (int i = 0; i < 4; i++) {
			// Each effect button shows a thumbnail 72 px wide.
			assertEquals(72, ((BitmapDrawable) ((ImageButton) screen.findViewById(effects[i])).getDrawable()).getBitmap().getWidth());
			click(effects[i]);
			looks[i] = shown();
			for (int j = 0; j < i; j++)
				assertFalse(looks[i].sameAs(looks[j]));
		}
		// The last button brings back the picture as it was before any effect.
		assertTrue(looks[3].sameAs(plain));
		stroke(0.5f, 0.3f, 0.5f, 0.15f);   // no editing in send mode
		assertTrue(shown().sameAs(plain));
	}

	@Test
	@Config(shadows = FaceDetectorShadow.class)
	public void aProjectBringsItsFacesAndANewPhotoItsOwn() throws Exception {
		FaceDetectorShadow.faces = TWO_FACES;
		open(photo("two.jpg", true));
		doc.saveDeformation(screen);
		FaceDetectorShadow.faces = new float[0][];   // from here on the host finds no face
		StartActivity start = StartScreenTest.launch(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class));
		ListView list = start.findViewById(R.id.listview);
		int pos = 0;
		// Scans the list entries for a path ending in Deformation.dfm2 and opens the first match.
		while (!((String) list.getAdapter().getItem(pos)).endsWith("/Deformation.dfm2"))
			pos++;
		list.performItemClick(null, pos, 0);
		LaunchCurrentApp.settle();
		editor(shadowOf(start).getNextStartedActivity());
		assertEquals(2, doc.getNumFaces());
		assertEquals(View.VISIBLE, visibility(R.id.presets));
		// Leaves the project before a new photo is shared in.
		screen.onBackPressed();
		open(photo("one.jpg", false));
		assertEquals(0, doc.getNumFaces());   // not the project's faces
		assertEquals(View.INVISIBLE, visibility(R.id.presets));
	}

	/** The rules under the jobs, straight on the editor's document: undo's three buffers, power baking, .msk templates. */
	@Test
	public void undoBuffersPowerBakingAndMskTemplates() throws Exception {
		open(photo("one.jpg", false));
		int[][] states = new int[4][];
		// Copies, because repers keeps changing after each stroke.
		states[0] = doc.repers.clone();
		for (int i = 1; i <= 3; i++) {   // three zoom strokes of four ticks
			doc.setSelectedTool(1, 1, 0);
			tap(at(0.25f * i, 0.5f));
			for (int t = 0; t < 4; t++)
				doc.processToolTimer();
			states[i] = doc.repers.clone();
		}
		doc.undo();
		assertArrayEquals(states[2], doc.repers);
		doc.undo();   // the third buffer holds the untouched picture
		assertArrayEquals(states[0], doc.repers);
		assertFalse(doc.canUndo());
		doc.redo();
		doc.redo();
		assertArrayEquals(states[3], doc.repers);
		assertFalse(doc.canRedo());

		doc.setPowerPercent(16);   // a quarter; the next stroke bakes it in, and undo returns to it
		doc.setSelectedTool(0, 1, 0);
		tap(at(0.5f, 0.9f));
		// The stroke bakes the quarter power in, leaving power back at 64.
		assertEquals(64, doc.getPower());
		doc.undo();
		for (int i = 0; i < doc.repers.length; i++)
			assertEquals(states[3][i] * 16 / 64, doc.repers[i]);

		// Two ints for each pixel of a 300x400 field.
		int[] field = new int[2 * 300 * 400];
		Rect r = new FileFaceTool(screen, "bulge.msk").process(40, new PointF(150, 150), field, 300, 400);
		assertTrue(Math.abs(r.centerX() - 151) <= 1 && Math.abs(r.centerY() - 170) <= 1);   // the mask's centre (20,10) on the eyes
		int inside = 0;
		for (int i = 0; i < field.length; i += 2)
			if (field[i] != 0 || field[i + 1] != 0)
				inside += r.contains((i / 2) % 300, (i / 2) / 300) ? 1 : 1_000_000;
		assertTrue(inside > 500 && inside < 1_000_000);
		// A template file that cannot be found yields null instead of a rectangle.
		assertNull(new FileFaceTool(screen, "missing.msk").process(40, new PointF(150, 150), field, 300, 400));
	}
}
