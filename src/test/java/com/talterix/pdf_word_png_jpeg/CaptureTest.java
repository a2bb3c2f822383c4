package com.talterix.pdf_word_png_jpeg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talterix.pdf_word_png_jpeg.customviews.CropQuadView;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Config(shadows = CaptureTest.Device.class)
public class CaptureTest extends AppTestBase {
	static final int[] PAGE = {60, 50, 240, 70, 225, 350, 45, 335};

	/** The camera device: hands the test's JPEG frame to the capture callback. */
	@Implements(Camera.class)
	public static class Device extends ShadowCamera {
		static Camera last;
		static byte[] frame;

		@Implementation
		protected static Camera open() {
			return last = open(0);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(frame, last);
		}
	}

	@Before
	public void reset() {
		ShadowCamera.clearCameraInfo();
		Device.last = null;
		MyApplication.sourceBitmap = null;
		MyApplication.saveToFolder = false;
		MyApplication.rotationAngle = 0;
		MyApplication.pageAdded = false;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsConstants.PREF_NAME, 0);
	}

	/** A light page with a dark mark near its top-left corner and lines of "text", on a dark table. */
	static Bitmap scene(int[] q) {
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(q == null ? Color.GRAY : Color.rgb(30, 30, 40));
		if (q != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.rgb(250, 235, 200));
			Path path = new Path();
			path.moveTo(q[0], q[1]);
			for (int i = 2; i < 8; i += 2) path.lineTo(q[i], q[i + 1]);
			c.drawPath(path, p);
			p.setColor(Color.rgb(40, 40, 90));
			c.drawCircle(q[0] + 28, q[1] + 28, 12, p);
			p.setStrokeWidth(3);
			for (int i = 2; i < 8; i++) {
				float t = i / 8f;
				c.drawLine(q[0] + (q[6] - q[0]) * t + 20, q[1] + (q[7] - q[1]) * t,
						q[2] + (q[4] - q[2]) * t - 5 * i, q[3] + (q[5] - q[3]) * t, p);
			}
		}
		return b;
	}

	static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File save(Bitmap b, String path) throws Exception {
		File f = new File(path);
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(b));
		out.close();
		return f;
	}

	static File photo(int[] q) throws Exception {
		return save(scene(q), AppHelper.TEMP_DIR + "pick.jpg");
	}

	/** Taps the gallery button, answers the pick with the file and checks detection is started. */
	static void pick(Activity from, int button, File f) {
		from.findViewById(button).performClick();
		Intent ask = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, ask.getAction());
		shadowOf(from).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(DetectPDFActivity.class.getName(),
				shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
	}

	static DetectPDFActivity detect(File f) {
		MainActivity main = launchMain();
		pick(main, R.id.ivMainGallery, f);
		return next(main, DetectPDFActivity.class);
	}

	static CropQuadView quad(DetectPDFActivity d) throws Exception {
		ViewGroup box = (ViewGroup) d.findViewById(R.id.llImagePreview);
		waitFor(() -> box.getChildCount() > 0);
		return (CropQuadView) box.getChildAt(0);
	}

	static EffectPDFActivity effect(Activity from) throws Exception {
		EffectPDFActivity e = next(from, EffectPDFActivity.class);
		idle(e);
		return e;
	}

	static void idle(EffectPDFActivity e) throws Exception {
		waitFor(() -> !e.busy && e.workerThread == null);
	}

	static EditPDFActivity openEditor(String doc) throws Exception {
		page(doc, "202401020304051000.jpg");
		MainActivity main = launchMain();
		GridView g = (GridView) main.findViewById(R.id.main_grid);
		g.performItemClick(g.getChildAt(0), 0, 0);
		return next(main, EditPDFActivity.class);
	}

	static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void near(int[] expected, int[] actual, int tolerance) {
		for (int i = 0; i < 8; i++) {
			assertTrue(Arrays.toString(actual), Math.abs(expected[i] - actual[i]) <= tolerance);
		}
	}

	static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	static boolean grey(Bitmap b, boolean blackWhite) {
		for (int c : pixels(b)) {
			int r = Color.red(c);
			if (r != Color.green(c) || r != Color.blue(c) || blackWhite && r > 30 && r < 225) return false;
		}
		return true;
	}

	static boolean dark(int c) {
		return Color.red(c) + Color.green(c) + Color.blue(c) < 380;
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void cameraScreenCyclesFlashAndRemembersIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(Camera.open().getParameters()).setSupportedFocusModes("fixed");
		MainActivity main = launchMain();
		main.findViewById(R.id.ivMainCamera).performClick();
		CameraPreviewActivity cam = next(main, CameraPreviewActivity.class);
		assertFalse(shadowOf(Device.last).isReleased());
		ImageView flash = (ImageView) cam.findViewById(R.id.ivFlashLight);
		int[] icons = {R.drawable.flash_selector2_horizontal, R.drawable.flash_selector3_horizontal,
				R.drawable.flash_selector_horizontal};
		assertEquals(icons[0], icon(flash));
		for (int i = 1; i <= 3; i++) {
			flash.performClick();
			assertEquals(icons[i % 3], icon(flash));
			assertEquals(new int[] {2, 3, 1}[i % 3], prefs().getInt("flash", 0));
		}
		flash.performClick();
		main.findViewById(R.id.ivMainCamera).performClick();
		flash = (ImageView) next(main, CameraPreviewActivity.class).findViewById(R.id.ivFlashLight);
		assertEquals(icons[1], icon(flash));
	}
}
