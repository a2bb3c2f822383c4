/*
 * Drives the capture path under Robolectric from a camera or gallery image through detection, the
 * crop quad and the effects to saving, either as a new document or as a page added to an open one.
 * It also calls LibImgFun and GPUImageWrapper directly. The Device shadow stands in for the
 * camera, so a JPEG built by the test reaches the capture callback. scene() draws a page at the
 * PAGE corners with a dark mark near its top-left, and the tests find that mark to check turns and
 * mirroring. Screens hand data over through static MyApplication fields, so reset() clears the
 * ones these tests depend on.
 */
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

import com.appxy.tools.LibImgFun;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talterix.pdf_word_png_jpeg.customviews.CropQuadView;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

import jp.co.cyberagent.android.gpuimage.extension.GPUImageWrapper;

@Config(shadows = CaptureTest.Device.class)
public class CaptureTest extends AppTestBase {
	/**
	 * Corners of the test page in the 300x400 scene as x,y pairs, clockwise from top-left:
	 * (60,50), (240,70), (225,350), (45,335); the mark sits at (88,78), 28 pixels in from the
	 * first corner.
	 */
	static final int[] PAGE = {60, 50, 240, 70, 225, 350, 45, 335};

	/** The camera device: hands the test's JPEG frame to the capture callback. */
	@Implements(Camera.class)
	public static class Device extends ShadowCamera {
		/**
		 * Set by each open(), so tests can reach this camera's shadow to answer autofocus or to
		 * check that it is released.
		 */
		static Camera last;
		/**
		 * Must be set before the shutter is pressed; it is handed over unchanged.
		 */
		static byte[] frame;

		@Implementation
		protected static Camera open() {
			// Delegates to the shadow's indexed open(0) and records the result.
			return last = open(0);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback runs; the shutter and raw callbacks are skipped.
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
		// The loader is a process-wide singleton that AppTestBase destroys after each test, so it
		// is set up again here before any screen loads thumbnails.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
	}

	static SharedPreferences prefs() {
		// Same file and mode (0 is MODE_PRIVATE) that PreferenceStore opens, so values written
		// here are the ones the screens read.
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsConstants.PREF_NAME, 0);
	}

	/** A light page with a dark mark near its top-left corner and lines of "text", on a dark table. */
	static Bitmap scene(int[] q) {
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// With null the scene is plain grey with no page, which exercises the no-page fallback.
		c.drawColor(q == null ? Color.GRAY : Color.rgb(30, 30, 40));
		if (q != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.rgb(250, 235, 200));
			Path path = new Path();
			path.moveTo(q[0], q[1]);
			for (int i = 2; i < 8; i += 2) path.lineTo(q[i], q[i + 1]);
			c.drawPath(path, p);
			p.setColor(Color.rgb(40, 40, 90));
			// The mark's centre is 28 pixels right of and below corner 1, with radius 12; with
			// PAGE that is (88,78).
			c.drawCircle(q[0] + 28, q[1] + 28, 12, p);
			p.setStrokeWidth(3);
			// Six lines at fractions 2/8 to 7/8 down the sides, each running from 20 pixels inside
			// the left edge to 5*i short of the right edge.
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
		// Quality 95 keeps colours close enough that dark() and the pixel checks still hold after
		// decoding.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The sensor's landscape frame of an upright scene. */
	static byte[] frame(Bitmap upright) {
		Matrix m = new Matrix();
		// A -90 turn makes the 300x400 scene a 400x300 landscape frame, so the capture code has to
		// turn it back upright.
		m.postRotate(-90);
		return jpeg(Bitmap.createBitmap(upright, 0, 0, 300, 400, m, true));
	}

	static File save(Bitmap b, String path) throws Exception {
		File f = new File(path);
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(b));
		out.close();
		return f;
	}

	static File photo(int[] q) throws Exception {
		// TEMP_DIR already exists from AppTestBase's set-up, and every pick overwrites the same
		// file.
		return save(scene(q), AppHelper.TEMP_DIR + "pick.jpg");
	}

	/** Taps the gallery button, answers the pick with the file and checks detection is started. */
	static void pick(Activity from, int button, File f) {
		from.findViewById(button).performClick();
		Intent ask = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, ask.getAction());
		// The file's Uri is returned as the pick result, as a gallery would return it.
		shadowOf(from).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// peek leaves the detection intent queued, so next() can still start it.
		assertEquals(DetectPDFActivity.class.getName(),
				shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
	}

	static DetectPDFActivity detect(File f) {
		// A fresh main screen is built on each call, so one test can run several detections.
		MainActivity main = launchMain();
		pick(main, R.id.ivMainGallery, f);
		return next(main, DetectPDFActivity.class);
	}

	static CropQuadView quad(DetectPDFActivity d) throws Exception {
		ViewGroup box = (ViewGroup) d.findViewById(R.id.llImagePreview);
		// The quad view is added only after background work ends, hence the wait.
		waitFor(() -> box.getChildCount() > 0);
		return (CropQuadView) box.getChildAt(0);
	}

	/** Opens the effect screen as a slow first layout would: a worker started early ends before it. */
	static EffectPDFActivity effect(Activity from) throws Exception {
		ActivityController<EffectPDFActivity> c = Robolectric.buildActivity(EffectPDFActivity.class,
				started(from, EffectPDFActivity.class)).create();
		// Waiting between create() and start() lets the worker finish before the first layout,
		// which the effect screen must handle.
		idle(c.get());
		c.start().postCreate(null).resume().visible();
		idle(c.get());
		return c.get();
	}

	static void idle(EffectPDFActivity e) throws Exception {
		// Idle means no effect is running: busy is cleared and workerThread is back to null.
		waitFor(() -> !e.busy && e.workerThread == null);
	}

	static EditPDFActivity openEditor(String doc) throws Exception {
		// A single A4 page (size digit 1, page 000) gives the editor a one-page document to open.
		page(doc, "202401020304051000.jpg");
		return EditorTest.openEditor(doc);
	}

	static int icon(ImageView v) {
		// The resource id the drawable was made from, so icons can be compared by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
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
			// Grey means red equals green equals blue in every pixel; blackWhite also rejects any
			// level strictly between 30 and 225, leaving room for JPEG-softened black and white.
			// For example, (128,128,128) passes as grey but fails as black and white.
			if (r != Color.green(c) || r != Color.blue(c) || blackWhite && r > 30 && r < 225) return false;
		}
		return true;
	}

	static boolean dark(int c) {
		// Channel sum under 380: the mark (40,40,90) at 170 and the table (30,30,40) at 100 are
		// dark, the paper (250,235,200) at 685 is not, and pure red at 255 counts as dark.
		return Color.red(c) + Color.green(c) + Color.blue(c) < 380;
	}

	static void touch(View v, int action, float x, float y) {
		// A single-pointer event at time 0, dispatched straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void cameraScreenCyclesFlashAndRemembersIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// This open goes through Device, and the camera's parameters offer only fixed focus.
		shadowOf(Camera.open().getParameters()).setSupportedFocusModes("fixed");
		MainActivity main = launchMain();
		main.findViewById(R.id.ivMainCamera).performClick();
		CameraPreviewActivity cam = next(main, CameraPreviewActivity.class);
		// The preview screen keeps the camera open.
		assertFalse(shadowOf(Device.last).isReleased());
		ImageView flash = (ImageView) cam.findViewById(R.id.ivFlashLight);
		int[] icons = {R.drawable.flash_selector2_horizontal, R.drawable.flash_selector3_horizontal,
				R.drawable.flash_selector_horizontal};
		assertEquals(icons[0], icon(flash));
		// Clicks cycle the stored flash value 2, 3, 1, 2: i=1 shows icons[1] and stores 3, i=2
		// shows icons[2] and stores 1, and i=3 shows icons[0] and stores 2.
		for (int i = 1; i <= 3; i++) {
			flash.performClick();
			assertEquals(icons[i % 3], icon(flash));
			assertEquals(new int[] {2, 3, 1}[i % 3], prefs().getInt("flash", 0));
		}
		// A fourth click stores 3; the reopened screen shows icons[1], so its icon follows the
		// stored value.
		flash.performClick();
		main.findViewById(R.id.ivMainCamera).performClick();
		flash = (ImageView) next(main, CameraPreviewActivity.class).findViewById(R.id.ivFlashLight);
		assertEquals(icons[1], icon(flash));
	}

	@Test
	public void captureTurnsLandscapeFrameUprightForDetection() throws Exception {
		Bitmap page = scene(PAGE);
		Device.frame = frame(page);
		MainActivity main = launchMain();
		main.findViewById(R.id.ivMainCamera).performClick();
		CameraPreviewActivity cam = next(main, CameraPreviewActivity.class);
		cam.findViewById(R.id.ivTakepicture).performClick();
		// The picture is taken within this autofocus answer, since sourceBitmap is read right
		// after it.
		shadowOf(Device.last).invokeAutoFocusCallback(true, Device.last);
		Bitmap b = MyApplication.sourceBitmap;
		assertEquals(300, b.getWidth());
		assertEquals(400, b.getHeight());
		// (88,78) is the mark in the upright scene and (212,78) is its mirror across the vertical
		// middle, so a mirrored result fails one of the two checks.
		assertTrue(dark(b.getPixel(88, 78)) && dark(page.getPixel(88, 78)));
		assertFalse(dark(b.getPixel(212, 78)));
		started(cam, DetectPDFActivity.class);
	}

	@Test
	public void galleryPickFromMainCameraAndEditorHandsImageToDetection() throws Exception {
		Bitmap page = scene(PAGE);
		File f = photo(PAGE);
		EditPDFActivity editor = openEditor("Doc");
		MainActivity main = launchMain();
		main.findViewById(R.id.ivMainCamera).performClick();
		// Building the array opens the camera screen from main, so the gallery buttons of main,
		// the camera screen and the editor are all covered.
		for (Activity a : new Activity[] {main, next(main, CameraPreviewActivity.class), editor}) {
			// Cleared on each round so a bitmap left from an earlier pick can't pass.
			MyApplication.sourceBitmap = null;
			pick(a, a == main ? R.id.ivMainGallery : a == editor ? R.id.rlTakePhotoGallery : R.id.ivTakePhotosGallery, f);
			Bitmap b = MyApplication.sourceBitmap;
			assertEquals(300, b.getWidth());
			assertEquals(400, b.getHeight());
			assertTrue(dark(b.getPixel(88, 78)) && !dark(b.getPixel(212, 78)));
		}
	}

	@Test
	public void detectionFindsThePageAndTheQuadCanBeSwitchedAndDragged() throws Exception {
		DetectPDFActivity d = detect(photo(PAGE));
		CropQuadView v = quad(d);
		int[] found = v.getPoint();
		int w = v.getWidth(), h = v.getHeight();
		// The first click spans the whole view from (0,0) to (w,h); the second brings back the
		// detected quad.
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		assertArrayEquals(new int[] {0, 0, w, 0, w, h, 0, h}, v.getPoint());
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		assertArrayEquals(found, v.getPoint());
		// The drag starts 3 pixels inside corner 1 and moves by (10,5); the corner moves by that
		// amount rather than jumping to the finger.
		touch(v, MotionEvent.ACTION_DOWN, found[0] + 3, found[1] + 3);
		touch(v, MotionEvent.ACTION_MOVE, found[0] + 13, found[1] + 8);
		int[] moved = v.getPoint();
		assertEquals(found[0] + 10, moved[0]);
		assertEquals(found[1] + 5, moved[1]);
		// Both moves go far outside the view. x stays inside (0,w), and y ends at found[1]+7: +5
		// from the first move and +2 from this one, while the move to (w+400,h+400) leaves it
		// unchanged. The other three corners don't move.
		touch(v, MotionEvent.ACTION_MOVE, -400, found[1] + 10);
		touch(v, MotionEvent.ACTION_MOVE, w + 400, h + 400);
		touch(v, MotionEvent.ACTION_UP, w + 400, h + 400);
		int[] kept = v.getPoint();
		assertTrue(kept[0] > 0 && kept[0] < w && kept[1] == found[1] + 7);
		assertArrayEquals(Arrays.copyOfRange(found, 2, 8), Arrays.copyOfRange(kept, 2, 8));
		// Toggling full twice restores the detected quad and drops the drag, so the saved corners
		// are compared with PAGE in scene pixels, within 6.
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		d.findViewById(R.id.ivCropSelectorFull).performClick();
		d.findViewById(R.id.ivSave).performClick();
		near(new int[] {60, 50, 240, 70, 225, 350, 45, 335},
				shadowOf(d).getNextStartedActivity().getIntArrayExtra("data"), 6);

		// On the plain grey scene no page is found and the quad covers the whole view.
		v = quad(detect(photo(null)));
		near(new int[] {0, 0, v.getWidth(), 0, v.getWidth(), v.getHeight(), 0, v.getHeight()}, v.getPoint(), 1);
	}

	static boolean[] marks(DetectPDFActivity d) {
		d.findViewById(R.id.tvPageSize).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.pagesize_list);
		// Idling lets the list create its rows before the radio buttons are read; the dialog stays
		// open.
		shadowOf(Looper.getMainLooper()).idle();
		boolean[] marked = new boolean[list.getChildCount()];
		for (int i = 0; i < marked.length; i++) {
			marked[i] = ((RadioButton) list.getChildAt(i).findViewById(R.id.pagesize_item_rb)).isChecked();
		}
		return marked;
	}

	@Test
	public void pageSizeDialogAndRotationAreHandedOn() throws Exception {
		// Stored "pagesize" 3 is A3 in the page-size order, and detection starts with it.
		prefs().edit().putInt("pagesize", 3).commit();
		DetectPDFActivity d = detect(photo(PAGE));
		CropQuadView v = quad(d);
		assertEquals("A3", text(d, R.id.tvPageSize));
		assertArrayEquals(new boolean[] {false, false, false, true, false, false}, marks(d));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.pagesize_list);
		// Row 4 is A5; tapping it closes the dialog and updates the label and the marks.
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertFalse(dialog.isShowing());
		assertEquals("A5", text(d, R.id.tvPageSize));
		assertArrayEquals(new boolean[] {false, false, false, false, true, false}, marks(d));
		// Closes the dialog that marks() left open.
		ShadowDialog.getLatestDialog().dismiss();
		for (int turn = 1; turn <= 3; turn++) {
			d.findViewById(R.id.ivRotate).performClick();
			// Each turn is animated; one second of idling lets the animation end before the angle
			// is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(90f * turn, v.getRotation(), 0.01);
		}
		d.findViewById(R.id.ivSave).performClick();
		// Three quarter turns give 270, and the page size comes from the A5 choice.
		assertEquals(270, MyApplication.rotationAngle);
		assertEquals(4, MyApplication.pageSizeIndex);
	}

	@Test
	public void effectsStraightenThePageThenApplyModes() throws Exception {
		// Mode 2 is grey.
		prefs().edit().putInt("process", 2).commit();
		DetectPDFActivity d = detect(photo(PAGE));
		quad(d);
		d.findViewById(R.id.ivRotate).performClick();
		d.findViewById(R.id.ivSave).performClick();
		EffectPDFActivity e = effect(d);
		Bitmap b = e.sourceBitmap;
		// The quad's top side, from (60,50) to (240,70), is about 181 pixels and its left side,
		// from (60,50) to (45,335), about 285; one quarter turn swaps them, giving 285 wide by 180
		// tall.
		assertEquals(285, b.getWidth(), 8);
		assertEquals(180, b.getHeight(), 8);
		// The preview fits the view, the width less its 24-pixel margin.
		View v = e.findViewById(R.id.ivProcessImage);
		assertEquals(1f, Math.max(e.previewBitmap.getWidth() / (v.getWidth() - 24f),
				e.previewBitmap.getHeight() / (float) v.getHeight()), 0.01f);
		// Grey but not thresholded, as the stored mode 2 asks.
		assertTrue(grey(b, false) && !grey(b, true));
		// After the clockwise quarter turn, the mark from the page's top-left is near the
		// top-right.
		assertTrue(dark(b.getPixel(b.getWidth() - 30, 28)) && !dark(b.getPixel(28, 28)));
		e.findViewById(R.id.ivProcessColor).performClick();
		idle(e);
		int paper = e.sourceBitmap.getPixel(b.getWidth() / 2, b.getHeight() - 10);
		// Colour mode keeps the cream paper (250,235,200), where red minus blue is about 50.
		assertTrue(Color.red(paper) - Color.blue(paper) > 30);
		assertTrue(dark(e.sourceBitmap.getPixel(b.getWidth() - 30, 28)));
		e.findViewById(R.id.ivProcessGray).performClick();
		idle(e);
		assertTrue(grey(e.sourceBitmap, false));
		Set<Integer> levels = new HashSet<Integer>();
		// Each of the five black-and-white variants must be binary, and five distinct hashes show
		// that they all differ.
		for (int id : new int[] {R.id.ivProcessBw, R.id.ivBw1, R.id.ivBw2, R.id.ivBw4, R.id.ivBw5}) {
			e.findViewById(id).performClick();
			idle(e);
			assertTrue(grey(e.sourceBitmap, true));
			levels.add(Arrays.hashCode(pixels(e.sourceBitmap)));
		}
		assertEquals(5, levels.size());
	}

	@Test
	public void capturedPageIsSavedAsNewDocument() throws Exception {
		Device.frame = frame(scene(PAGE));
		// With "New Document(1)" present, the name offered is New Document(2).
		new File(AppHelper.DOCUMENTS_DIR + "New Document(1)").mkdirs();
		MainActivity main = launchMain();
		main.findViewById(R.id.ivMainCamera).performClick();
		CameraPreviewActivity cam = next(main, CameraPreviewActivity.class);
		cam.findViewById(R.id.ivTakepicture).performClick();
		shadowOf(Device.last).invokeAutoFocusCallback(true, Device.last);
		DetectPDFActivity d = next(cam, DetectPDFActivity.class);
		quad(d);
		d.findViewById(R.id.ivSave).performClick();
		EffectPDFActivity e = effect(d);
		e.findViewById(R.id.ivSave).performClick();
		SavePhotoActivity s = next(e, SavePhotoActivity.class);
		assertNotNull(((ImageView) s.findViewById(R.id.ivSavePhoto)).getDrawable());
		EditText name = (EditText) s.findViewById(R.id.etDocName);
		assertEquals("New Document(2)", name.getText().toString());
		// A whitespace-only name gets the name toast, an existing one gets file_exists, and either
		// way the screen stays open.
		for (String refused : new String[] {" ", "New Document(1)"}) {
			name.setText(refused);
			s.findViewById(R.id.ivSave).performClick();
			assertEquals(refused.trim().isEmpty() ? "Please enter a document name" : s.getString(R.string.file_exists),
					ShadowToast.getTextOfLatestToast());
			assertFalse(s.isFinishing());
		}
		name.setText("Receipt");
		s.findViewById(R.id.ivSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String[] files = new File(AppHelper.DOCUMENTS_DIR + "Receipt").list();
		assertEquals(1, files.length);
		// Fourteen date digits starting with "20", size digit 1 (A4), then page 000.
		assertTrue(files[0], files[0].matches("20[0-9]{12}1000\\.jpg"));
		DocumentItem doc = MainActivity.documents.get(MainActivity.documents.size() - 1);
		assertEquals("Receipt", doc.getName());
		assertEquals(1, doc.getPageCount());
		// The main screen was not restarted, yet its grid already lists the new document.
		assertEquals(1, ((GridView) main.findViewById(R.id.main_grid)).getAdapter().getCount());
		// The camera, detection and effect screens close on the broadcast; the save screen
		// finishes itself.
		assertTrue(cam.isFinishing() && d.isFinishing() && e.isFinishing() && s.isFinishing());
		EditPDFActivity editor = next(s, EditPDFActivity.class);
		assertEquals("Receipt", text(editor, R.id.tvDocName));
		assertEquals("1/1", text(editor, R.id.tvPagenum));
	}

	@Test
	public void pagePickedInEditorIsAddedToTheDocument() throws Exception {
		EditPDFActivity editor = openEditor("Doc");
		pick(editor, R.id.rlTakePhotoGallery, photo(PAGE));
		DetectPDFActivity d = next(editor, DetectPDFActivity.class);
		quad(d);
		d.findViewById(R.id.ivSave).performClick();
		EffectPDFActivity e = effect(d);
		e.findViewById(R.id.ivSave).performClick();
		// The page is saved off the main thread, so the test waits until the editor is asked for.
		waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
		// The added page reuses the existing page's date and size digit, "202401020304051", with
		// page number 001.
		File added = new File(AppHelper.DOCUMENTS_DIR + "Doc/202401020304051001.jpg");
		assertEquals(2, new File(AppHelper.DOCUMENTS_DIR + "Doc").list().length);
		// Saved at the processed image's full width, not the preview's.
		assertEquals(e.sourceBitmap.getWidth(), BitmapFactory.decodeFile(added.getPath()).getWidth());
		editor = next(e, EditPDFActivity.class);
		assertEquals("2/2", text(editor, R.id.tvPagenum));
		assertEquals(2, MainActivity.documents.get(0).getPageCount());
	}

	static Bitmap fill(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static Bitmap box(Bitmap b, int l, int t, int r, int bottom, int color) {
		Paint p = new Paint();
		p.setColor(color);
		new Canvas(b).drawRect(l, t, r, bottom, p);
		return b;
	}

	@Test
	public void cornerFinderReturnsCornersOrEightZeros() throws Exception {
		int[] none = new int[8];
		// A missing file gives eight zeros, as do an all-black image and a 30x30 square.
		assertArrayEquals(none, LibImgFun.ImgFunInt(AppHelper.TEMP_DIR + "missing.jpg"));
		Bitmap edges = fill(320, 420, Color.BLACK);
		String path = AppHelper.TEMP_DIR + "edges.jpg";
		assertArrayEquals(none, LibImgFun.ImgFunInt(save(edges, path).getPath()));
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		Canvas c = new Canvas(edges);
		c.drawRect(100, 100, 130, 130, p);
		assertArrayEquals(none, LibImgFun.ImgFunInt(save(edges, path).getPath()));
		Path quad = new Path();
		quad.moveTo(40, 30);
		quad.lineTo(280, 60);
		quad.lineTo(260, 390);
		quad.lineTo(30, 370);
		quad.close();
		c.drawPath(quad, p);
		// Stray points near the image corners must not pull the found corners away from the quad,
		// which is checked within 2.
		c.drawPoint(10, 10, p);
		c.drawPoint(310, 410, p);
		near(new int[] {40, 30, 280, 60, 260, 390, 30, 370}, LibImgFun.ImgFunInt(save(edges, path).getPath()), 2);
	}

	@Test
	public void transferCutsTheQuadUprightAndTurnsIt() throws Exception {
		// Quadrants of a 200x100 image: red top-left, green top-right, blue bottom-right, yellow
		// bottom-left.
		Bitmap src = box(box(box(box(fill(200, 100, Color.WHITE), 0, 0, 100, 50, Color.RED), 100, 0, 200, 50, Color.GREEN),
				100, 50, 200, 100, Color.BLUE), 0, 50, 100, 100, Color.YELLOW);
		String in = save(src, AppHelper.TEMP_DIR + "src.jpg").getPath(), out = AppHelper.TEMP_DIR + "out.jpg";
		int[] corners = {0, 0, 200, 0, 200, 100, 0, 100};
		// Expected colour at the output's top-left for each turn: 0 red, 90 yellow, 180 blue, 270
		// green, so the turns are clockwise.
		int[] topLeft = {Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN};
		for (int turn = 0; turn < 4; turn++) {
			LibImgFun.Transfer(in, corners, out, turn * 90);
			Bitmap b = BitmapFactory.decodeFile(out);
			// Quarter turns swap the sides, so the width goes from 200 to 100.
			assertEquals(turn % 2 == 0 ? 200 : 100, b.getWidth());
			int c = b.getPixel(10, 10), e = topLeft[turn];
			// A channel difference summed under 60 allows for JPEG loss.
			assertTrue(Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.green(c) - Color.green(e))
					+ Math.abs(Color.blue(c) - Color.blue(e)) < 60);
		}
		Bitmap page = fill(200, 100, Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.RED);
		Path trapezoid = new Path();
		trapezoid.moveTo(50, 0);
		trapezoid.lineTo(150, 0);
		trapezoid.lineTo(200, 100);
		trapezoid.lineTo(0, 100);
		new Canvas(page).drawPath(trapezoid, p);
		// The trapezoid's corners are stretched to the output rectangle, so both top corners come
		// from red source pixels at (50,0) and (150,0) and test as dark.
		LibImgFun.Transfer(save(page, in).getPath(), new int[] {50, 0, 150, 0, 200, 100, 0, 100}, out, 0);
		Bitmap b = BitmapFactory.decodeFile(out);
		assertTrue(dark(b.getPixel(4, 4)) && dark(b.getPixel(b.getWidth() - 5, 4)));
		try {
			// Eight zeros, the corner finder's no-page result, make Transfer throw
			// IllegalArgumentException.
			LibImgFun.Transfer(in, new int[8], out, 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void filtersDoTheirPixelWork() {
		Bitmap g = GPUImageWrapper.processGrayscale(null, fill(4, 4, Color.RED));
		assertEquals(Color.rgb(77, 77, 77), g.getPixel(1, 1));
		// A 3-pixel dark bar at rows 28 to 30 on light grey; thresholding turns the bar black and
		// the background white.
		Bitmap text = box(fill(60, 60, Color.rgb(240, 240, 240)), 20, 28, 40, 31, Color.rgb(60, 60, 60));
		Bitmap bw = GPUImageWrapper.processFastAdaptiveThreshold(null, GPUImageWrapper.eBlurSize.BLURSIZE_BASE, text);
		assertEquals(Color.BLACK, bw.getPixel(30, 29));
		assertEquals(Color.WHITE, bw.getPixel(30, 10));
		assertTrue(grey(bw, true));
		// Closing with 4 fills the thin bar back to the 240 background but keeps the 30x15 black
		// block at the bottom-left.
		Bitmap closed = GPUImageWrapper.processRGBClosing(null, 4, box(text.copy(Bitmap.Config.ARGB_8888, true),
				0, 45, 30, 60, Color.BLACK));
		assertEquals(Color.rgb(240, 240, 240), closed.getPixel(30, 29));
		assertEquals(Color.BLACK, closed.getPixel(10, 55));
		// A step from 100 to 150 at x=10: sharpening overshoots on both sides of it and leaves the
		// flat area at x=3 unchanged.
		Bitmap step = box(fill(20, 20, Color.rgb(100, 100, 100)), 10, 0, 20, 20, Color.rgb(150, 150, 150));
		Bitmap sharp = GPUImageWrapper.processSharpen(null, 4f, step);
		assertTrue(Color.red(sharp.getPixel(9, 5)) < 100 && Color.red(sharp.getPixel(10, 5)) > 150);
		assertEquals(Color.rgb(100, 100, 100), sharp.getPixel(3, 5));
		// The black-to-white step at x=20 gives exactly one white edge pixel in row 20, at x 19 or
		// 20.
		Bitmap edge = GPUImageWrapper.processCannyEdgeDetection(null, box(fill(40, 40, Color.BLACK), 20, 0, 40, 40, Color.WHITE));
		int whites = 0;
		for (int x = 0; x < 40; x++) {
			if (edge.getPixel(x, 20) == Color.WHITE) {
				whites++;
				assertTrue(x == 19 || x == 20);
			}
		}
		assertEquals(1, whites);
		// A flat grey input must still give a strictly black-and-white result.
		assertTrue(grey(GPUImageWrapper.processCannyEdgeDetection(null, fill(20, 20, Color.GRAY)), true));
	}

	static EffectPDFActivity effectOn(Bitmap page) throws Exception {
		// The screen is started directly with PAGE as the "data" corners, the way detection hands
		// them over.
		MyApplication.sourceBitmap = page;
		EffectPDFActivity e = Robolectric.buildActivity(EffectPDFActivity.class,
				new Intent().putExtra("data", PAGE)).setup().get();
		idle(e);
		return e;
	}

	@Test
	public void effectDefaultModeIsBlackAndWhiteAndZeroMeansColour() throws Exception {
		// With no stored "process" the result is black and white; a stored 0 keeps colour.
		assertTrue(grey(effectOn(scene(PAGE)).sourceBitmap, true));
		prefs().edit().putInt("process", 0).commit();
		assertFalse(grey(effectOn(scene(PAGE)).sourceBitmap, false));
	}

	@Test
	public void failedStraighteningClosesTheProgress() throws Exception {
		MyApplication.sourceBitmap = scene(PAGE);
		EffectPDFActivity e = Robolectric.buildActivity(EffectPDFActivity.class,
				new Intent().putExtra("data", new int[8])).setup().get();
		idle(e);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void thresholdAfterLeavingSaveScreenKeepsTheShownPreview() throws Exception {
		EffectPDFActivity e = effectOn(scene(PAGE));
		e.findViewById(R.id.ivSave).performClick();
		started(e, SavePhotoActivity.class);
		// The bitmap shown when save was pressed must not be recycled by a later threshold run.
		Bitmap shown = e.previewBitmap;
		e.findViewById(R.id.ivBw1).performClick();
		idle(e);
		assertFalse(shown.isRecycled());
	}

	@Test
	public void addedPageTakesNextNumberAfterTheLowestPagesPrefix() throws Exception {
		// cover.jpg has no numbered name and is left out of the numbering.
		File cover = page("Doc", "cover.jpg");
		MyApplication.saveToFolder = true;
		MyApplication.folderPath = AppHelper.DOCUMENTS_DIR + "Doc";
		MyApplication.pageSizeIndex = 2;
		EffectPDFActivity e = effectOn(scene(PAGE));
		// The first numbered page starts the numbering.
		e.findViewById(R.id.ivSave).performClick();
		// getNextStartedActivity takes the intent off the queue, so each save waits for its own.
		waitFor(() -> shadowOf(e).getNextStartedActivity() != null);
		cover.delete();
		// With cover.jpg deleted, the new page is the only file left.
		File first = new File(MyApplication.folderPath).listFiles()[0];
		// Current date, size digit 2 from pageSizeIndex, then page 000.
		assertTrue(first.getName(), first.getName().matches("20[0-9]{12}2000\\.jpg"));
		first.delete();
		page("Doc", "202402020202023009.jpg");
		page("Doc", "202401010101011000.jpg");
		page("Doc", "cover.jpg");
		// With pages 000 and 009 the next number is 010; once 099 is added it is 100. The date
		// part comes from 20240101010101, the lower of the two numbered names, and the size digit
		// is the current 2.
		for (String expected : new String[] {"202401010101012010.jpg", "202401010101012100.jpg"}) {
			e.findViewById(R.id.ivSave).performClick();
			waitFor(() -> shadowOf(e).getNextStartedActivity() != null);
			assertTrue(new File(MyApplication.folderPath, expected).exists());
			// Adds page 099, so the next save must move to three digits of its own, 100.
			page("Doc", "202401010101011099.jpg");
		}
	}
}
