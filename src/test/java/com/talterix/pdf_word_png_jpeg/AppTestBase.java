package com.talterix.pdf_word_png_jpeg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Shared set-up: one fixed emulated SD card for every test (AppHelper's folders are fixed once per
 * JVM), emptied before each test, with the permissions a user grants.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Absolute, so the emulated card does not depend on how paths are resolved later.
	 */
	static final File SD_CARD = new File("target/sdcard").getAbsoluteFile();

	@Before
	public void setUpStorage() {
		// Every test sets the same folder, because AppHelper reads it once, when the class first
		// loads.
		ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
		// Removes what an earlier test left, then rebuilds the folders the screens expect.
		AppHelper.deleteRecursive(new File(AppHelper.APP_DIR));
		new File(AppHelper.DOCUMENTS_DIR).mkdirs();
		new File(AppHelper.TEMP_DIR).mkdirs();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stopBackgroundWork() {
		// Destroyed so that the next test initialises the loader afresh.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		// Stops animations that would otherwise run on into the next test.
		ValueAnimator.clearAllAnimations();
	}

	/** Writes a page image of one colour into the document folder, as JPEG. */
	static File page(String document, String fileName, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		File file = new File(AppHelper.DOCUMENTS_DIR + document, fileName);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static File page(String document, String fileName) throws Exception {
		return page(document, fileName, 60, 80, Color.WHITE);
	}

	static MainActivity launchMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The intent that from asked for last, checked to start the given activity. */
	static Intent started(Activity from, Class<?> type) {
		// Each call takes one intent off the queue, so a second call returns the next one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return intent;
	}

	/** Starts the activity that from asked for last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * For example, AlertDialog.BUTTON_POSITIVE. idle then runs what the click posted.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Runs the main looper until the worker threads have made the condition true (at most 20 s). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms give the 20 s limit.
		for (int i = 0; i < 400; i++) {
			// Idling first runs the results that workers posted to the main thread, then checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
