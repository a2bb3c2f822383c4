/*
 * Exercises the page editor through Robolectric: each test writes JPEG pages into a document
 * folder, opens the editor from the main grid, and drives paging, rotation, deletion, saving and
 * sharing through view clicks and dialog buttons. openEditor keeps the live activity controller in
 * the static field that prefs() reads, so preference checks only work after it has run. Saves run
 * in the background, so tests poll for the "PDF file saved" dialog before checking the written
 * Doc.pdf. The saved state set by a save decides whether back and share prompt first.
 */
package com.talterix.pdf_word_png_jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class EditorTest extends AppTestBase {
	/**
	 * Set by openEditor and read by prefs(), which needs a Context from the running editor.
	 */
	static ActivityController<EditPDFActivity> ctl;

	static File pdf() {
		return new File(AppHelper.APP_DIR + "Doc.pdf");
	}

	/**
	 * Builds an 18-digit page name for single-digit i; n(2) gives "202401021030451002.jpg", whose
	 * last three digits "002" set its page position.
	 */
	static String n(int i) {
		return "20240102103045100" + i + ".jpg";
	}

	/**
	 * Clicks every grid item whose document name matches, so the main activity starts the editor
	 * intent. The editor is then built from that captured intent rather than launched by the
	 * framework.
	 */
	static EditPDFActivity openEditor(String doc) {
		MainActivity main = launchMain();
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		idle();
		// The grid children are compared by index against MainActivity.documents, so the grid
		// order must match the documents list.
		for (int i = 0; i < grid.getCount(); i++) {
			if (MainActivity.documents.get(i).getName().equals(doc)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		ctl = Robolectric.buildActivity(EditPDFActivity.class, started(main, EditPDFActivity.class)).setup();
		return ctl.get();
	}

	static Drawable drawable(EditPDFActivity ed, int i) {
		return ((ImageView) ed.previewPager.findViewWithTag(EditPDFActivity.photoPaths.get(i))
				.findViewById(R.id.photo)).getDrawable();
	}

	/**
	 * Reduces a page to one letter by sampling its centre pixel. Pages are drawn in flat colours,
	 * so a red page gives 'R'.
	 */
	static char shown(final EditPDFActivity ed, final int i) throws Exception {
		// Waits until the pager has swapped in the loaded bitmap; until then the photo view holds
		// no IBitmapDrawable and getBitmap would fail.
		waitFor(() -> drawable(ed, i) instanceof IBitmapDrawable);
		Bitmap b = ((IBitmapDrawable) drawable(ed, i)).getBitmap();
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Red is tested first, then green, and anything else counts as blue. A pure blue pixel
		// (0,0,255) therefore reads 'B'.
		return Color.red(p) > 128 ? 'R' : Color.green(p) > 128 ? 'G' : 'B';
	}

	static String message() {
		// String.valueOf turns a dialog with no message into the text "null", so prefix and
		// equality checks fail instead of throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void waitSaved() throws Exception {
		waitFor(() -> dialog() != null && message().startsWith("PDF file saved"));
	}

	static long saveNow(EditPDFActivity ed) throws Exception {
		// Clears earlier dialogs so waitSaved cannot match the message left by a previous save.
		ShadowDialog.reset();
		// Works without a quality prompt only when the quality flag preference has been set to
		// false first, as the callers do.
		ed.findViewById(R.id.rlSave).performClick();
		waitSaved();
		return pdf().length();
	}

	static PreferenceStore prefs() {
		return new PreferenceStore(ctl.get(), SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
	}

	static Uri uri(Context c, File f) {
		// The authority must match the provider the app declares; the share and view intents are
		// compared against this exact Uri.
		return FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f);
	}

	static void assertShared(Activity a, File f) {
		// Expects a chooser that wraps an ACTION_SEND carrying the file's provider Uri as its
		// stream.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(uri(a, f), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Sends one drag at y=200 from x=from to x=to: a down event, five evenly spaced moves 10 ms
	 * apart, and an up at 60 ms. With from=250 and to=50 the moves land at 210, 170, 130, 90 and
	 * 50.
	 */
	static void swipe(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		for (int k = 1; k <= 5; k++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, from + (to - from) * k / 5, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 200, 0));
		idle();
	}

	@Test
	public void pagerShowsEachPageAndCountFollowsSwipe() throws Exception {
		// A small page and a tall one stand centred in the view; the wide one fills its width.
		page("Doc", n(0), 120, 200, Color.RED);
		page("Doc", n(1), 400, 1000, Color.BLUE);
		page("Doc", n(2), 600, 420, Color.GREEN);
		EditPDFActivity ed = openEditor("Doc");
		assertEquals('R', shown(ed, 0));
		assertEquals("1/3", text(ed, R.id.tvPagenum));
		// A right-to-left drag moves to the next page; the reverse drags below step back from 3/3
		// to 1/3.
		swipe(ed, 250, 50);
		assertEquals("2/3", text(ed, R.id.tvPagenum));
		assertEquals('B', shown(ed, 1));
		swipe(ed, 250, 50);
		assertEquals("3/3", text(ed, R.id.tvPagenum));
		assertEquals('G', shown(ed, 2));
		swipe(ed, 50, 250);
		swipe(ed, 50, 250);
		assertEquals("1/3", text(ed, R.id.tvPagenum));
		// A zoomed-in page scrolls first.
		ed.currentImageView.zoomTo(3f, 0);
		idle();
		// A 40-pixel drag on a page zoomed to 3x pans the image, so the page count stays at 1/3.
		swipe(ed, 200, 160);
		assertEquals("1/3", text(ed, R.id.tvPagenum));
	}

	@Test
	public void rotateTurnsPageFileAndView() throws Exception {
		File f = page("Doc", n(0), 60, 80, Color.RED);
		final EditPDFActivity ed = openEditor("Doc");
		shown(ed, 0);
		ed.findViewById(R.id.rlRotate).performClick();
		// Rotation is applied to the displayed image as well as the file, so a 60x80 page shows
		// wider than tall.
		waitFor(() -> drawable(ed, 0).getIntrinsicWidth() > drawable(ed, 0).getIntrinsicHeight());
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		assertEquals(80, b.getWidth());
		assertEquals(60, b.getHeight());
		// A page that no longer decodes: the rotation fails, and the screen takes clicks again.
		new FileOutputStream(f).close();
		ed.findViewById(R.id.rlRotate).performClick();
		// The empty file cannot be decoded. The test waits for the progress dialog to close and
		// then checks that the busy flag was cleared, since a flag left set would block further
		// clicks.
		waitFor(() -> !dialog().isShowing());
		assertFalse(ed.busy);
	}

	@Test
	public void deletePageThenOnlyPageRemovesDocument() throws Exception {
		page("Doc", n(0));
		File f = page("Doc", n(1));
		EditPDFActivity ed = openEditor("Doc");
		// Deletion acts on the page in view, so the confirmation must name the second page.
		ed.previewPager.setCurrentItem(1);
		ed.findViewById(R.id.rlDelete).performClick();
		assertTrue(message().contains(n(1)));
		// The negative button is the one that confirms deletion here.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(f.exists());
		assertEquals("1/1", text(ed, R.id.tvPagenum));
		assertEquals(1, MainActivity.documents.get(0).getPageCount());
		// Deleting the last remaining page removes the whole document folder and its list entry,
		// and returns to the main screen.
		ed.findViewById(R.id.rlDelete).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(AppHelper.DOCUMENTS_DIR + "Doc").exists());
		assertTrue(MainActivity.documents.isEmpty());
		started(ed, MainActivity.class);
	}

	@Test
	public void saveAsPdfAsksQualityThenOffersOpenAndShare() throws Exception {
		page("Doc", "202401021030452000.jpg");
		page("Doc", "202401021030450001.jpg");
		EditPDFActivity ed = openEditor("Doc");
		ed.findViewById(R.id.rlSave).performClick();
		((SeekBar) shadowOf(dialog()).getView()).setProgress(40);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(50, prefs().getInt(SettingsConstants.PREF_QUALITY_KEY, 0));
		waitSaved();
		assertTrue(message().matches("PDF file saved in: /SDCard/DocScanner/Doc.pdf \\([0-9.]+ KB\\)\n\n"
				+ "JPEG files saved in: /SDCard/DocScanner/Documents/Doc/"));
		PdfReader reader = new PdfReader(pdf().getPath());
		assertEquals(2, reader.getNumberOfPages());
		// Page size is chosen from the 15th digit of the file name: "2" gives Legal and "0" gives
		// Letter. Pages are ordered by their last three digits, 000 before 001.
		assertEquals(PageSize.LEGAL.getHeight(), reader.getPageSize(1).getHeight(), 0);
		assertEquals(PageSize.LETTER.getHeight(), reader.getPageSize(2).getHeight(), 0);
		// The neutral button opens the saved PDF in a viewer, and the negative button shares it.
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent view = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(uri(ed, pdf()), view.getData());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertShared(ed, pdf());
	}

	@Test
	public void shareAsksToSaveFirstThenOpensChooser() throws Exception {
		page("Doc", n(0));
		EditPDFActivity ed = openEditor("Doc");
		ed.findViewById(R.id.rlShare).performClick();
		assertEquals(ed.getString(R.string.dialog_save_and_share), message());
		assertNull(shadowOf(ed).getNextStartedActivity());
		// The negative button of the save-first prompt leads on to the quality dialog; its
		// positive button starts the save.
		press(AlertDialog.BUTTON_NEGATIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		waitSaved();
		assertTrue(pdf().exists());
		ed.findViewById(R.id.rlShare).performClick();
		assertShared(ed, pdf());
	}

	@Test
	public void backAsksWhenUnsavedElseReturnsToMain() throws Exception {
		page("Doc", n(0));
		EditPDFActivity ed = openEditor("Doc");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		ed.dispatchKeyEvent(back);
		assertEquals(ed.getString(R.string.dialog_exit_without_save), message());
		// Leaving without saving is the negative choice of the exit prompt.
		press(AlertDialog.BUTTON_NEGATIVE);
		started(ed, MainActivity.class);
		ed.findViewById(R.id.rlSave).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitSaved();
		// Once saved, back must leave without any dialog, so old dialogs are cleared before
		// checking.
		ShadowDialog.reset();
		ed.dispatchKeyEvent(back);
		assertNull(dialog());
		started(ed, MainActivity.class);
	}

	@Test
	public void pagesGoByThreeDigitNumberNotByName() throws Exception {
		// The dates in the names would sort these blue, green, red. Ordering by the last three
		// digits (000, 002, 001) instead gives red, green, blue.
		page("Doc", "202401031030451000.jpg", 60, 80, Color.RED);
		page("Doc", "202401011030451002.jpg", 60, 80, Color.BLUE);
		page("Doc", "202401021030451001.jpg", 60, 80, Color.GREEN);
		// This name is not 18 digits long, so it is not counted as a page and the total stays 3.
		page("Doc", "20240102.jpg");
		EditPDFActivity ed = openEditor("Doc");
		assertEquals("1/3", text(ed, R.id.tvPagenum));
		assertEquals("RGB", "" + shown(ed, 0) + shown(ed, 1) + shown(ed, 2));
	}

	@Test
	public void savedFlagSetBySaveClearedByRotateAndDelete() throws Exception {
		page("Doc", n(0), 60, 80, Color.RED);
		page("Doc", n(1));
		final EditPDFActivity ed = openEditor("Doc");
		shown(ed, 0);
		// Turns off the quality prompt so saveNow can save with one click.
		prefs().putBoolean(SettingsConstants.PREF_QUALITY_FLAG_KEY, false);
		saveNow(ed);
		ed.findViewById(R.id.ivBack).performClick();
		started(ed, MainActivity.class);
		// Rotating marks the document unsaved again, so the next back shows the exit prompt.
		ed.findViewById(R.id.rlRotate).performClick();
		waitFor(() -> drawable(ed, 0).getIntrinsicWidth() > drawable(ed, 0).getIntrinsicHeight());
		ed.findViewById(R.id.ivBack).performClick();
		assertEquals(ed.getString(R.string.dialog_exit_without_save), message());
		saveNow(ed);
		// Deleting one of the two pages also clears the saved state, so share asks to save first.
		ed.findViewById(R.id.rlDelete).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		ed.findViewById(R.id.rlShare).performClick();
		assertEquals(ed.getString(R.string.dialog_save_and_share), message());
	}

	@Test
	public void qualityStaysWithinBounds() throws Exception {
		// A fixed seed of opaque random pixels makes a noisy image whose JPEG size depends
		// strongly on quality, so file sizes can tell quality 10 from quality 100.
		Random random = new Random(1);
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = random.nextInt() | 0xFF000000;
		}
		new File(AppHelper.DOCUMENTS_DIR + "Doc").mkdirs();
		FileOutputStream out = new FileOutputStream(AppHelper.DOCUMENTS_DIR + "Doc/" + n(0));
		Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		EditPDFActivity ed = openEditor("Doc");
		ed.findViewById(R.id.rlSave).performClick();
		AlertDialog quality = dialog();
		((SeekBar) shadowOf(quality).getView()).setProgress(500);
		assertEquals("PDF quality: 100", shadowOf(quality).getTitle());
		((SeekBar) shadowOf(quality).getView()).setProgress(-5);
		// -5 clamps to progress 0, which shows the lowest quality, 10.
		assertEquals("PDF quality: 10", shadowOf(quality).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(10, prefs().getInt(SettingsConstants.PREF_QUALITY_KEY, 0));
		waitSaved();
		long low = pdf().length();
		// With the prompt off, the stored quality is used directly for the following saves.
		prefs().putBoolean(SettingsConstants.PREF_QUALITY_FLAG_KEY, false);
		prefs().putInt(SettingsConstants.PREF_QUALITY_KEY, 100);
		long high = saveNow(ed);
		// The same page at quality 100 must give a file more than twice the size of the quality-10
		// file.
		assertTrue(high > low * 2);
		prefs().putInt(SettingsConstants.PREF_QUALITY_KEY, 500);
		// Stored values outside the range, 500 here and 5 below, give a file of exactly the same
		// size as quality 100.
		assertEquals(high, saveNow(ed));
		prefs().putInt(SettingsConstants.PREF_QUALITY_KEY, 5);
		assertEquals(high, saveNow(ed));
	}
}
