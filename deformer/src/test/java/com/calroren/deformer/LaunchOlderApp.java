package com.calroren.deformer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the older app in its host as Android's launcher would: StartActivity from MAIN/LAUNCHER,
 * or with ACTION_SEND of the photo named by -Dphoto=PATH (share-in), on a device whose external
 * storage is mounted. Runs the main looper until the app settles, follows a started DeformScreen,
 * prints which screen shows and writes a PNG of it to target/. Not a test (its name does not end
 * in Test): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchOlderApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		String photo = System.getProperty("photo", "");
		if (!photo.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND).setType("image/*")
					.setClass(RuntimeEnvironment.getApplication(), StartActivity.class)
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo).getAbsoluteFile()));
		}
		Activity screen = launch(intent);
		settle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(DeformScreen.class.getName())) {
			screen = Robolectric.buildActivity(DeformScreen.class, next).setup().get();
			settle();
		}
		String name = screen.getClass().getSimpleName();
		File png = new File(System.getProperty("png.dir", "target"), name + ".png");
		writePng(screen, png);
		System.out.println("Showing: " + name + " (screenshot " + png + ")");
	}

	/**
	 * Creates and resumes StartActivity; as on Android, its window is shown only when it has not
	 * started another screen while resuming (share-in opens the editor at once).
	 */
	static StartActivity launch(Intent intent) {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, intent)
				.create().start().postCreate(null).resume();
		if (shadowOf(c.get()).peekNextStartedActivity() == null)
			c.visible().topActivityResumed(true);
		return c.get();
	}

	/** Runs the main looper until the app's background threads have posted their results. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void writePng(Activity activity, File file) throws Exception {
		writePng(activity.getWindow().getDecorView(), file);
	}

	static void writePng(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
