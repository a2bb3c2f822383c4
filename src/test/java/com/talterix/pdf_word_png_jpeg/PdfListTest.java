/*
 * Robolectric tests for the list of PDFs in the app folder: its rows, search, view, share and
 * delete buttons, the sort order chosen in the menu, and leaving by pressing back twice. pdfs()
 * writes three small PDFs with iText plus one text file, and openList then opens the list from
 * MainActivity. rows reads one field from each visible row, so a whole list can be compared as one
 * string such as "c.pdf;b.pdf;a.pdf;".
 */
package com.talterix.pdf_word_png_jpeg;

import static com.talterix.pdf_word_png_jpeg.EditorTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PdfListTest extends AppTestBase {
	/**
	 * Writes a PDF with the given number of pages, each holding one paragraph, and sets its
	 * modified time in milliseconds so that sort orders are fixed.
	 */
	static File pdf(String name, int pages, long modified) throws Exception {
		File f = new File(AppHelper.APP_DIR + name);
		Document d = new Document();
		PdfWriter.getInstance(d, new FileOutputStream(f));
		d.open();
		for (int i = 0; i < pages; i++) {
			d.newPage();
			d.add(new Paragraph("page " + i));
		}
		d.close();
		f.setLastModified(modified);
		return f;
	}

	static void pdfs() throws Exception {
		// Modified times rise in the order c, b, a while names rise a, b, c; the text file must
		// not appear in the list.
		pdf("b.pdf", 1, 1000000000000L);
		pdf("a.pdf", 3, 1100000000000L);
		pdf("c.pdf", 2, 900000000000L);
		new File(AppHelper.APP_DIR + "notes.txt").createNewFile();
	}

	static ListPdfActivity openList() {
		MainActivity main = launchMain();
		main.findViewById(R.id.ivPdf).performClick();
		ListPdfActivity list = next(main, ListPdfActivity.class);
		idle();
		return list;
	}

	static String rows(ListPdfActivity list, int id) {
		ListView lv = (ListView) list.findViewById(R.id.lvPdflist);
		// Idles first so the list has laid out its rows after the last change.
		idle();
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++) {
			s += ((TextView) lv.getChildAt(i).findViewById(id)).getText() + ";";
		}
		return s;
	}

	static View button(ListPdfActivity list, int row, int id) {
		return ((ListView) list.findViewById(R.id.lvPdflist)).getChildAt(row).findViewById(id);
	}

	static void menu(ListPdfActivity list, int item) {
		list.findViewById(R.id.main_setlist).performClick();
		// The menu is a popup window, found as the latest one the application showed.
		shadowOf(list.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	static void search(ListPdfActivity list, String query) {
		list.findViewById(R.id.main_search).performClick();
		((EditText) list.findViewById(R.id.search_text)).setText(query);
	}

	static boolean back(ListPdfActivity list) {
		// Sends only the key-down of back and reports whether the activity has begun to finish.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return list.isFinishing();
	}

	@Test
	public void listsSearchesDeletesSharesAndViewsPdfs() throws Exception {
		pdfs();
		File b = new File(AppHelper.APP_DIR + "b.pdf");
		ListPdfActivity list = openList();
		assertEquals("c.pdf;b.pdf;a.pdf;", rows(list, R.id.tvPdfname));
		// Page counts are shown with two spaces before "Page".
		assertEquals("2  Page;1  Page;3  Page;", rows(list, R.id.tvNoOfPage));
		assertEquals(Formatter.formatShortFileSize(list, b.length()),
				((TextView) button(list, 1, R.id.tvPdfSize)).getText().toString());
		// An upper-case query still finds b.pdf.
		search(list, "B");
		assertEquals("b.pdf;", rows(list, R.id.tvPdfname));
		// mainback leaves search and brings back the full list.
		list.findViewById(R.id.mainback).performClick();
		assertEquals("c.pdf;b.pdf;a.pdf;", rows(list, R.id.tvPdfname));
		button(list, 1, R.id.imgPdfView).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(EditorTest.uri(list, b), view.getData());
		button(list, 1, R.id.imgSharepdf).performClick();
		EditorTest.assertShared(list, b);
		button(list, 1, R.id.imgDeletePdf).performClick();
		assertTrue(message().contains("b.pdf"));
		// In this dialog the positive button keeps the file and the negative one deletes it, as
		// the checks below require.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(b.exists());
		button(list, 1, R.id.imgDeletePdf).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(b.exists());
		assertEquals("c.pdf;a.pdf;", rows(list, R.id.tvPdfname));
	}

	@Test
	public void orderChosenInMenuHoldsForSearchAndNextVisit() throws Exception {
		pdfs();
		ListPdfActivity list = openList();
		menu(list, R.id.mainorder2);
		assertEquals("a.pdf;b.pdf;c.pdf;", rows(list, R.id.tvPdfname));
		search(list, ".PDF");
		assertEquals("a.pdf;b.pdf;c.pdf;", rows(list, R.id.tvPdfname));
		// Back while searching only leaves the search: the activity keeps running and keeps its
		// order.
		assertFalse(back(list));
		assertEquals("a.pdf;b.pdf;c.pdf;", rows(list, R.id.tvPdfname));
		// A new instance shows the same order, so the choice outlives the activity.
		list = Robolectric.buildActivity(ListPdfActivity.class).setup().get();
		assertEquals("a.pdf;b.pdf;c.pdf;", rows(list, R.id.tvPdfname));
		menu(list, R.id.mainorder1);
		assertEquals("c.pdf;b.pdf;a.pdf;", rows(list, R.id.tvPdfname));
		search(list, "pdf");
		assertEquals("c.pdf;b.pdf;a.pdf;", rows(list, R.id.tvPdfname));
		list.findViewById(R.id.mainback).performClick();
		assertEquals("c.pdf;b.pdf;a.pdf;", rows(list, R.id.tvPdfname));
	}

	@Test
	public void backTwiceWithinTwoAndAHalfSecondsLeaves() throws Exception {
		ListPdfActivity list = openList();
		assertFalse(back(list));
		assertEquals(list.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		// Waits longer than the 2.5 second window, so the next back counts as a first press again
		// and only the one after it leaves.
		Thread.sleep(2600);
		assertFalse(back(list));
		assertTrue(back(list));
	}
}
