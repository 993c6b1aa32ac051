package com.calroren.deformer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.util.function.*;

/** The host for the tests: a fresh device with mounted storage, and the user's moves on the app. */
abstract class AppHost {
	File storage;

	@Before
	public void freshDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new process: the app's statics as at its start
		StartActivity.tempManager = new TempManager("Deformer2");
		StartActivity.deformerDoc = new DeformerDoc();
		storage = new File(Environment.getExternalStorageDirectory(), "Deformer2");
	}

	static StartActivity start(Intent intent) throws Exception {
		StartActivity a = LaunchOlderApp.launch(intent);
		settle();
		return a;
	}

	static StartActivity start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Lets the main looper and the app's worker threads run a while. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			settle();
		assertTrue(done.getAsBoolean());
	}

	/** The screen the activity started last, which must be of the given class. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return a;
	}

	static void clickRow(ListView lv, int row) throws Exception {
		lv.performItemClick(lv.getChildAt(row), row, row);
		settle();
	}

	/** From the start screen (demo projects made) into the editor on the first project. */
	static DeformScreen openEditor() throws Exception {
		StartActivity start = start();
		clickRow(start.findViewById(R.id.listview), 0);
		return follow(start, DeformScreen.class);
	}

	static void click(Activity a, int... ids) throws Exception {
		for (int id : ids) {
			a.findViewById(id).performClick();
			settle();
		}
	}

	/** A finger pressed on the picture's centre, held, dragged a little and lifted. */
	static void stroke(DeformScreen a) throws Exception {
		View v = a.findViewById(R.id.image_view);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			Thread.sleep(80);
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 80, MotionEvent.ACTION_MOVE, x + 6 * i, y + 4 * i, 0));
		}
		Thread.sleep(200);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x + 30, y + 20, 0));
		settle();
	}

	/**
	 * The host's face finder: Robolectric's android.media.FaceDetector finds no face, so this one
	 * reports one where the sample pictures draw it (centre, eyes 20% of the short side apart).
	 */
	@Implements(FaceDetector.class)
	public static class ShadowOneFace {
		@RealObject FaceDetector detector;

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
			faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
					ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
			float m = Math.min(bitmap.getWidth(), bitmap.getHeight());
			ReflectionHelpers.setField(faces[0], "mConfidence", 0.9f);
			ReflectionHelpers.setField(faces[0], "mMidPointX", bitmap.getWidth() / 2f);
			ReflectionHelpers.setField(faces[0], "mMidPointY", bitmap.getHeight() / 2f - 0.064f * m);
			ReflectionHelpers.setField(faces[0], "mEyesDist", 0.2f * m);
			return 1;
		}
	}
}
