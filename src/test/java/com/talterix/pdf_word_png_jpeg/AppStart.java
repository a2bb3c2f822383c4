package com.talterix.pdf_word_png_jpeg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (README): opens the manifest's launcher activity as a user does, grants the
 * camera and storage permissions it asks for, and writes a screenshot to target/main-screen.png.
 * Not part of the test run (pom.xml excludes it); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Follows whatever activity the manifest marks as launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talterix.pdf_word_png_jpeg");
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The permissions the launcher activity asked for.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(activity.getApplication()).grantPermissions(asked);
		// The code 2000 and one grant per permission must match the activity's request, which here
		// asks for two.
		activity.onRequestPermissionsResult(2000, asked,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// Lets the "Permission Granted" snackbar time out, so the whole screen shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		View screen = activity.getWindow().getDecorView();
		// Robolectric has laid the window out by now, so the decor view has its screen size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Relative to the working folder; target must exist.
		File file = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Main screen: " + file.getAbsolutePath());
	}
}
