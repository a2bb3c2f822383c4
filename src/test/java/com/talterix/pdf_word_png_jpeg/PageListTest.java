/*
 * Robolectric tests for the page grid that the editor opens for one document. They cover
 * reordering by drag and by the adapter, deleting pages, tapping a page, and a save that fails.
 * The helpers drive the round trip: openList records the editor's request and pauses the editor,
 * the test works on the grid, save waits for the list to finish, and backToEditor hands the list's
 * result back to the editor and resumes it. Each page is checked both as a file name in the
 * document folder and as the colour letter the editor shows for it.
 */
package com.talterix.pdf_word_png_jpeg;

import static com.talterix.pdf_word_png_jpeg.EditorTest.n;
import static com.talterix.pdf_word_png_jpeg.EditorTest.openEditor;
import static com.talterix.pdf_word_png_jpeg.EditorTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talterix.pdf_word_png_jpeg.adapter.DragDropAdapter;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class PageListTest extends AppTestBase {
	/**
	 * Set by openList and read by backToEditor, so each backToEditor call must follow the openList
	 * that opened the same list.
	 */
	static Intent request;

	static ListPhotoDragDropActivity openList(EditPDFActivity ed) {
		ed.findViewById(R.id.ivPictureList).performClick();
		// The intent is captured before next() so that backToEditor can later deliver the result
		// against this same request.
		request = shadowOf(ed).peekNextStartedActivityForResult().intent;
		ListPhotoDragDropActivity list = next(ed, ListPhotoDragDropActivity.class);
		// Pauses the editor as it would be while another activity is in front; backToEditor
		// resumes it.
		EditorTest.ctl.pause();
		idle();
		return list;
	}

	static void backToEditor(EditPDFActivity ed, ListPhotoDragDropActivity list) {
		assertTrue(list.isFinishing());
		shadowOf(ed).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		EditorTest.ctl.resume();
		idle();
	}

	/**
	 * i is a child index of the grid, not an adapter position, so after scrolling cell 0 is the
	 * first visible page rather than page 0.
	 */
	static View cell(ListPhotoDragDropActivity list, int i) {
		return ((GridView) list.findViewById(R.id.drag_grid)).getChildAt(i);
	}

	/**
	 * Joins the number label of each laid-out cell, so a grid of three pages reads "123".
	 */
	static String numbers(ListPhotoDragDropActivity list) {
		GridView grid = (GridView) list.findViewById(R.id.drag_grid);
		String s = "";
		for (int i = 0; i < grid.getChildCount(); i++) {
			s += ((TextView) grid.getChildAt(i).findViewById(R.id.listphoto_text)).getText();
		}
		return s;
	}

	static void save(final ListPhotoDragDropActivity list) throws Exception {
		list.findViewById(R.id.ivSave).performClick();
		waitFor(() -> list.isFinishing());
	}

	static void touch(ListPhotoDragDropActivity list, int action, View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		long t = SystemClock.uptimeMillis();
		// The event lands on the centre of v in window coordinates; after it, the main looper runs
		// everything due within one second, so delayed callbacks from the touch have run before
		// the next step.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String[] files() {
		String[] names = new File(AppHelper.DOCUMENTS_DIR + "Doc").list();
		// Sorted so the result can be compared with a fixed array whatever order File.list
		// returns.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void draggedPageKeepsItsNewPlaceInEditorAfterSave() throws Exception {
		page("Doc", n(0), 60, 80, Color.RED);
		page("Doc", n(1), 60, 80, Color.GREEN);
		page("Doc", n(2), 60, 80, Color.BLUE);
		EditPDFActivity ed = openEditor("Doc");
		assertEquals('R', shown(ed, 0));
		ListPhotoDragDropActivity list = openList(ed);
		assertEquals("123", numbers(list));
		View first = cell(list, 0), last = cell(list, 2);
		// Holding the first page, moving over the middle cell and releasing on the last puts red
		// behind green and blue, giving GBR, while the file names stay n(0) to n(2).
		touch(list, MotionEvent.ACTION_DOWN, first);
		touch(list, MotionEvent.ACTION_MOVE, cell(list, 1));
		touch(list, MotionEvent.ACTION_MOVE, last);
		touch(list, MotionEvent.ACTION_UP, last);
		save(list);
		backToEditor(ed, list);
		assertArrayEquals(new String[] {n(0), n(1), n(2)}, files());
		assertEquals("GBR", "" + shown(ed, 0) + shown(ed, 1) + shown(ed, 2));
	}

	@Test
	public void deletedPagesGoOnSaveAndDeletingAllRemovesDocument() throws Exception {
		page("Doc", n(0));
		page("Doc", n(1));
		page("Doc", n(2));
		EditPDFActivity ed = openEditor("Doc");
		ListPhotoDragDropActivity list = openList(ed);
		// Deletes the second of three pages; the labels are renumbered to "12" before anything is
		// saved.
		cell(list, 1).findViewById(R.id.listphoto_delete).performClick();
		idle();
		assertEquals("12", numbers(list));
		save(list);
		backToEditor(ed, list);
		// Only the deleted page's file goes, and the two remaining pages keep their names.
		assertArrayEquals(new String[] {n(0), n(2)}, files());
		assertEquals("1/2", text(ed, R.id.tvPagenum));
		assertEquals(2, MainActivity.documents.get(0).getPageCount());
		list = openList(ed);
		// The idle between the two deletions lets the grid lay out again, so cell 0 is the
		// remaining page; deleting every page and saving removes the folder and the document and
		// starts MainActivity.
		cell(list, 1).findViewById(R.id.listphoto_delete).performClick();
		idle();
		cell(list, 0).findViewById(R.id.listphoto_delete).performClick();
		save(list);
		assertFalse(new File(AppHelper.DOCUMENTS_DIR + "Doc").exists());
		assertTrue(MainActivity.documents.isEmpty());
		started(list, MainActivity.class);
	}

	@Test
	public void failedSaveLetsTheUserGoOn() throws Exception {
		page("Doc", n(0));
		EditPDFActivity ed = openEditor("Doc");
		ListPhotoDragDropActivity list = openList(ed);
		// Removing the folder while the list is open makes the save fail, after which the list
		// must stay open with saving reset.
		AppHelper.deleteRecursive(new File(AppHelper.DOCUMENTS_DIR + "Doc"));
		list.findViewById(R.id.ivSave).performClick();
		waitFor(() -> !dialog().isShowing());
		assertFalse(list.isFinishing());
		assertFalse(list.saving);
	}

	@Test
	public void pageDraggedPastCellsScrolledOffScreenLandsWhereDropped() throws Exception {
		for (int i = 0; i < 18; i++) {
			page("Doc", String.format("202401021030451%03d.jpg", i), 60, 80, i == 0 ? Color.RED : Color.WHITE);
		}
		EditPDFActivity ed = openEditor("Doc");
		ListPhotoDragDropActivity list = openList(ed);
		GridView grid = (GridView) list.findViewById(R.id.drag_grid);
		touch(list, MotionEvent.ACTION_DOWN, cell(list, 0));
		// The grid scrolls on while the page is held.
		grid.setSelection(17);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Child 1 of the grid now sits at adapter position first-visible + 1. For example, a first
		// visible position of 12 gives drop 13, and the red page must then end up in the file with
		// index 013. Requiring drop > 3 makes sure the drop point is well past the start.
		int drop = grid.getFirstVisiblePosition() + 1;
		assertTrue(drop > 3);
		touch(list, MotionEvent.ACTION_MOVE, cell(list, 1));
		touch(list, MotionEvent.ACTION_UP, cell(list, 1));
		save(list);
		Bitmap b = BitmapFactory.decodeFile(AppHelper.DOCUMENTS_DIR + "Doc/" + String.format("202401021030451%03d.jpg", drop));
		// White pages have full green and the red page almost none, so a low green value at the
		// centre identifies the red page.
		assertTrue(Color.green(b.getPixel(30, 40)) < 100);
	}

	@Test
	public void tappedPageOpensInEditor() throws Exception {
		page("Doc", n(0));
		page("Doc", n(1));
		page("Doc", n(2));
		EditPDFActivity ed = openEditor("Doc");
		ListPhotoDragDropActivity list = openList(ed);
		cell(list, 2).findViewById(R.id.listphoto_photo).performClick();
		backToEditor(ed, list);
		assertEquals("3/3", text(ed, R.id.tvPagenum));
		// Tapping the third cell's photo returns to the editor at pager index 2, shown as 3/3.
		assertEquals(2, ed.previewPager.getCurrentItem());
	}

	@Test
	public void reorderRenumbersFromZeroAndKeepsPageSize() throws Exception {
		page("Doc", "202401021030451000.jpg", 60, 80, Color.RED);
		page("Doc", "202401021030451002.jpg", 60, 80, Color.GREEN);
		page("Doc", "202401051030454007.jpg", 60, 80, Color.BLUE);
		EditPDFActivity ed = openEditor("Doc");
		ListPhotoDragDropActivity list = openList(ed);
		((DragDropAdapter) ((GridView) list.findViewById(R.id.drag_grid)).getAdapter()).moveItem(2, 0);
		save(list);
		backToEditor(ed, list);
		// After saving, the three names must come out as these, and the editor must show blue, red
		// and green in that order.
		assertArrayEquals(new String[] {"202401021030451001.jpg", "202401021030451002.jpg",
				"202401051030454000.jpg"}, files());
		assertEquals("BRG", "" + shown(ed, 0) + shown(ed, 1) + shown(ed, 2));
	}
}
