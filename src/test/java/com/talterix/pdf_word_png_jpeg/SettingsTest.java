/*
 * Robolectric tests that settings chosen in SettingsActivity reach the screens that use them. A
 * page size and a processing mode chosen in dialogs show up in detection and effects, and turning
 * off the quality question lets the editor save at once. The test puts a photo in
 * MyApplication.sourceBitmap before building each of the detection and effects screens.
 */
package com.talterix.pdf_word_png_jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
	static void choose(SettingsActivity settings, int row, int i) {
		settings.findViewById(row).performClick();
		// Both settings open a dialog with the same list id, and items are picked by position.
		ListView list = (ListView) dialog().findViewById(R.id.pagesize_list);
		idle();
		// The idle before the click lets the list create its children.
		list.performItemClick(list.getChildAt(i), i, i);
		idle();
	}

	static Bitmap photo() {
		Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		// A solid red-toned photo, so the result of the grey mode can be told apart from the
		// source.
		b.eraseColor(Color.rgb(200, 40, 40));
		return b;
	}

	@Test
	public void pageSizeAndModeChosenInSettingsStartDetectionAndEffects() throws Exception {
		MainActivity main = launchMain();
		main.findViewById(R.id.main_setlist).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.mainset).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		assertEquals("A4", text(settings, R.id.tvSettingPageSize));
		// Position 3 of the page sizes is A3 and position 2 of the modes is Grey, as the checks
		// below show.
		choose(settings, R.id.llPageSize, 3);
		choose(settings, R.id.llProcess, 2);
		assertEquals("A3", text(settings, R.id.tvSettingPageSize));
		assertEquals("Grey", text(settings, R.id.tvSettingProcess));
		MyApplication.sourceBitmap = photo();
		DetectPDFActivity detect = Robolectric.buildActivity(DetectPDFActivity.class).setup().get();
		assertEquals("A3", text(detect, R.id.tvPageSize));
		waitFor(() -> !dialog().isShowing());
		MyApplication.sourceBitmap = photo();
		// Corners of the whole 200 by 300 photo as x,y pairs: top-left, top-right, bottom-right,
		// bottom-left.
		Intent intent = new Intent().putExtra("data", new int[] {0, 0, 200, 0, 200, 300, 0, 300});
		final ImageView preview = (ImageView) Robolectric.buildActivity(EffectPDFActivity.class, intent).setup().get()
				.findViewById(R.id.ivProcessImage);
		waitFor(() -> preview.getDrawable() instanceof IBitmapDrawable);
		Bitmap shown = ((IBitmapDrawable) preview.getDrawable()).getBitmap();
		int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Grey output has equal red, green and blue at the centre; the bounds rule out an
		// all-black or all-white result.
		assertEquals(Color.red(p), Color.green(p));
		assertEquals(Color.red(p), Color.blue(p));
		assertTrue(Color.red(p) > 30 && Color.red(p) < 220);
	}

	@Test
	public void qualityNotAskedWhenTurnedOffSavesAtOnce() throws Exception {
		page("Doc", EditorTest.n(0));
		ListPdfActivity pdfList = PdfListTest.openList();
		PdfListTest.menu(pdfList, R.id.mainset);
		SettingsActivity settings = next(pdfList, SettingsActivity.class);
		// Clicking the box turns off the quality question before going back.
		settings.findViewById(R.id.cbAskQuality).performClick();
		settings.findViewById(R.id.ivBack).performClick();
		assertTrue(settings.isFinishing());
		EditPDFActivity ed = EditorTest.openEditor("Doc");
		ed.findViewById(R.id.rlSave).performClick();
		// Save shows a progress dialog straight away instead of asking for quality.
		assertTrue(dialog() instanceof ProgressDialog);
		EditorTest.waitSaved();
		assertEquals(1, new PdfReader(EditorTest.pdf().getPath()).getNumberOfPages());
	}
}
