/*
 * Drives the document list screen under Robolectric: the tests create document folders of 18-digit
 * JPEG pages, launch the main activity, and read what its grid or list adapter shows. Helpers
 * rebuild each row through the adapter, so the checks read names in display order whichever layout
 * is active. The tests cover permission requests, layout and sort choices that survive relaunch,
 * searching, multi-selection with rename, delete and share, and the buttons that start other
 * screens. Background deletes and exports are awaited by polling the handler, the temp directory
 * or the next started activity.
 */
package com.talterix.pdf_word_png_jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivityTest extends AppTestBase {
	/**
	 * Both permissions are requested and checked together; the grant arrays in the tests follow
	 * this order.
	 */
	static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** A document with one page made on that day (yyyyMMdd). */
	static void doc(String name, String day) throws Exception {
		// Page number 000 makes this the document's first page, so day also becomes the document's
		// date.
		page(name, day + "1030451000.jpg");
	}

	static AdapterView<?> list(Activity a) {
		// Runs pending main-thread work first so the adapter reflects the latest change.
		shadowOf(Looper.getMainLooper()).idle();
		View v = a.findViewById(R.id.main_grid);
		return (AdapterView<?>) (v != null ? v : a.findViewById(R.id.main_list));
	}

	/** The names the list shows, in order. */
	static String shown(Activity a) {
		// Each name is followed by a comma, so two documents give "A,B," and an empty list gives
		// "".
		AdapterView<?> v = list(a);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			// Rows come from the adapter rather than the on-screen children, so documents scrolled
			// out of view are still listed.
			View row = v.getAdapter().getView(i, null, v);
			TextView t = row.findViewById(R.id.tvGriditemFolderName);
			s.append((t != null ? t : (TextView) row.findViewById(R.id.listitem_name)).getText()).append(',');
		}
		return s.toString();
	}

	static void tap(Activity a, int position) {
		AdapterView<?> v = list(a);
		v.performItemClick(v.getChildAt(position), position, position);
	}

	static void longPress(Activity a, int position) {
		AdapterView<?> v = list(a);
		// Calls the long-click listener directly instead of simulating a touch.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(position), position, position);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity a, int id) {
		click(a, R.id.main_setlist);
		// Menu items live in the popup opened by the settings button, so the popup must be shown
		// before the item can be found.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static boolean showsText(View v, String text) {
		// Matches a substring only in a view that is actually shown, and searches child views
		// depth first.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static String dir(String name) {
		return AppHelper.DOCUMENTS_DIR + name;
	}

	@Test
	public void launchAsksPermissionsAndGrantLoadsList() throws Exception {
		// With the app folder deleted, launching must recreate the documents and temp folders.
		AppHelper.deleteRecursive(new File(AppHelper.APP_DIR));
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
		MainActivity a = launchMain();
		assertTrue(new File(AppHelper.DOCUMENTS_DIR).isDirectory() && new File(AppHelper.TEMP_DIR).isDirectory());
		assertEquals(Arrays.asList(PERMS), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
		doc("Receipts", "20240102");
		page("Receipts", "202401021030451001.jpg");
		// A folder holding no page images is not listed as a document.
		new File(AppHelper.DOCUMENTS_DIR + "Empty").mkdirs();
		new File(AppHelper.DOCUMENTS_DIR + "Empty/notes.txt").createNewFile();
		shadowOf(a.getApplication()).grantPermissions(PERMS);
		// Request code 2000 with results 0 (granted) for both permissions loads the list.
		a.onRequestPermissionsResult(2000, PERMS, new int[] {0, 0});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(showsText(a.getWindow().getDecorView(), "Permission Granted"));
		assertEquals("Receipts,", shown(a));
		assertEquals(2, MainActivity.documents.get(0).getPageCount());
		// The date is taken from the first page's yyyyMMdd prefix and shown as yyyy-MM-dd.
		assertEquals("2024-01-02", MainActivity.documents.get(0).getDate());
	}

	@Test
	public void permissionDeniedAsksAgainOrToReinstall() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMS);
		MainActivity a = launchMain();
		// With a rationale allowed, a denial leads to a dialog that asks again.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
		// One denied result (-1) is enough to show the denial, even though the other permission
		// was granted.
		a.onRequestPermissionsResult(2000, PERMS, new int[] {-1, 0});
		idle();
		assertEquals("You need to allow access to both the permissions", shadowOf(dialog()).getMessage());
		assertTrue(showsText(a.getWindow().getDecorView(), "Permission Denied"));
		Object asked = shadowOf(a).getLastRequestedPermission();
		press(DialogInterface.BUTTON_POSITIVE);
		// A new request object shows the positive button asked for the permissions again.
		assertTrue(asked != shadowOf(a).getLastRequestedPermission());
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], false);
		// Once a denied permission no longer allows a rationale, the dialog tells the user to
		// reinstall, and its button finishes the activity.
		a.onRequestPermissionsResult(2000, PERMS, new int[] {0, -1});
		idle();
		assertEquals("Please reinstall this app and allow access to both the permissions",
				shadowOf(dialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void viewAsListOrGridIsKeptAfterRecreate() throws Exception {
		doc("A", "20240102");
		MainActivity a = launchMain();
		// The grid is the default layout; the chosen layout is stored and restored on each
		// relaunch.
		assertFalse(list(a) instanceof ListView);
		menu(a, R.id.mainviewlist);
		assertTrue(list(a) instanceof ListView);
		assertEquals("A,", shown(a));
		a = launchMain();
		assertTrue(list(a) instanceof ListView);
		menu(a, R.id.mainviewgrid);
		assertFalse(list(a) instanceof ListView);
		assertFalse(list(launchMain()) instanceof ListView);
	}

	@Test
	public void sortByNameOrDateIsKeptAfterRestart() throws Exception {
		doc("New Document(10)", "20240105");
		doc("New Document(9)", "20240101");
		doc("Banana", "20240103");
		doc("apple", "20231231");
		MainActivity a = launchMain();
		// The default order is by date, newest first: 0105, 0103, 0101, then 20231231.
		assertEquals("New Document(10),Banana,New Document(9),apple,", shown(a));
		menu(a, R.id.mainorder2);
		// The name order ignores case (apple before Banana) and compares embedded numbers by
		// value, so (9) comes before (10) even though "1" sorts before "9" as text.
		assertEquals("apple,Banana,New Document(9),New Document(10),", shown(a));
		a = launchMain();
		assertEquals("apple,Banana,New Document(9),New Document(10),", shown(a));
		menu(a, R.id.mainorder1);
		assertEquals("New Document(10),Banana,New Document(9),apple,", shown(launchMain()));
	}

	@Test
	public void searchShowsMatchesClearsAndBackRestores() throws Exception {
		doc("Tax 2023", "20240103");
		doc("Old TAX", "20240101");
		doc("Recipe", "20240102");
		MainActivity a = launchMain();
		menu(a, R.id.mainorder2);
		click(a, R.id.main_search);
		EditText search = a.findViewById(R.id.search_text);
		search.setText("tAx");
		// Matching ignores case and keeps the current name order.
		assertEquals("Old TAX,Tax 2023,", shown(a));
		click(a, R.id.search_text_delete);
		assertEquals("", search.getText().toString());
		search.setText("cip");
		assertEquals("Recipe,", shown(a));
		back(a);
		// Back closes the search and brings back the full list without finishing the activity.
		assertEquals("Old TAX,Recipe,Tax 2023,", shown(a));
		assertFalse(a.findViewById(R.id.search_relative).isShown());
		assertFalse(a.isFinishing());
		click(a, R.id.main_search);
		search.setText("TAX");
		// Position 1 of the filtered list is "Tax 2023". The long press selects it and ends the
		// search, so the full list returns.
		longPress(a, 1);
		assertEquals("Old TAX,Recipe,Tax 2023,", shown(a));
		assertEquals("Tax 2023", MainActivity.selectedDocs.get(0).getName());
		back(a);
		// With all folders gone, a search has nothing to match and the list shows empty.
		AppHelper.deleteRecursive(new File(AppHelper.DOCUMENTS_DIR));
		click(a, R.id.main_search);
		search.setText("Tax");
		assertEquals("", shown(a));
	}

	@Test
	public void longPressSelectsTapsToggleAndBackLeaves() throws Exception {
		doc("A", "20240103");
		doc("B", "20240102");
		MainActivity a = launchMain();
		TextView count = a.findViewById(R.id.selecttext);
		longPress(a, 0);
		assertEquals("1", count.getText().toString());
		// The selection count appears as soon as one document is selected.
		assertTrue(count.isShown());
		tap(a, 1);
		assertEquals("2", count.getText().toString());
		tap(a, 0);
		assertEquals("1", count.getText().toString());
		tap(a, 1);
		// Deselecting the last document leaves selection mode, so the next tap opens the editor.
		assertFalse(count.isShown());
		tap(a, 1);
		started(a, EditPDFActivity.class);
		longPress(a, 1);
		assertTrue(count.isShown());
		// Back in selection mode clears every selection and does not leave the app.
		back(a);
		assertFalse(count.isShown());
		assertFalse(MainActivity.documents.get(1).isSelected());
		assertFalse(a.isFinishing());
	}

	@Test
	public void renameRenamesOneDocumentOnly() throws Exception {
		doc("Alpha", "20240103");
		doc("Beta", "20240102");
		MainActivity a = launchMain();
		longPress(a, 0);
		click(a, R.id.mainedit);
		EditText name = dialog().findViewById(R.id.rename_edittext);
		assertEquals("Alpha", name.getText().toString());
		// A name that already exists is refused with a toast and the folder stays as it was.
		name.setText("Beta");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dir("Alpha")).exists());
		click(a, R.id.mainedit);
		((EditText) dialog().findViewById(R.id.rename_edittext)).setText("Gamma");
		press(DialogInterface.BUTTON_POSITIVE);
		// The folder is renamed on disk with its pages inside. It keeps first place because the
		// list is sorted by date.
		assertFalse(new File(dir("Alpha")).exists());
		assertTrue(new File(dir("Gamma/202401031030451000.jpg")).exists());
		assertEquals("Gamma,Beta,", shown(a));
		// Selecting a second document makes rename refuse with the one-only toast.
		tap(a, 1);
		click(a, R.id.mainedit);
		assertEquals(a.getString(R.string.only_one_rename), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesSelectedFolders() throws Exception {
		doc("A", "20240103");
		doc("B", "20240102");
		doc("C", "20240101");
		final MainActivity a = launchMain();
		menu(a, R.id.mainviewlist);
		longPress(a, 0);
		// Selects A and C, leaving B.
		tap(a, 2);
		click(a, R.id.maindelete);
		ListView lv = (ListView) list(a);
		// The negative button confirms the delete. runOneTask then lets the click start the
		// background work.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Polls for up to 20 seconds (400 x 50 ms) for the handler's message 0, which the
		// background delete posts.
		for (int i = 0; i < 400 && !a.handler.hasMessages(0); i++) {
			Thread.sleep(50);
		}
		// A layout pass while the delete is under way finds the list as its adapter last reported it.
		lv.layout(0, 0, lv.getWidth(), lv.getHeight() - 1);
		waitFor(() -> !a.findViewById(R.id.selecttext).isShown());
		assertEquals("B,", shown(a));
		assertEquals(Arrays.asList("B"), Arrays.asList(new File(AppHelper.DOCUMENTS_DIR).list()));
	}

	@Test
	public void shareMakesOnePdfPerDocumentSizedByDigit() throws Exception {
		String[] digits = {"3", "0", "7", "5", "1", "4", "2"};
		// Written in reverse to show that file creation order is ignored. Page i ends in "00"+i,
		// so it becomes page i+1, and its 15th digit digits[i] picks the page size.
		for (int i = digits.length - 1; i >= 0; i--) {
			page("Pages", "20240102103045" + digits[i] + "00" + i + ".jpg", 1200, 1600, 0);
		}
		doc("One", "20240101");
		doc("Two", "20231231");
		MainActivity a = launchMain();
		longPress(a, 0);
		tap(a, 1);
		click(a, R.id.mainshare);
		waitFor(() -> new File(AppHelper.TEMP_DIR).list().length > 0);
		// Cancelling the progress lets the selection change while the export runs.
		dialog().onBackPressed();
		// Tapping position 2 selects "Two" while the export is still running; that document must
		// not be exported.
		tap(a, 2);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Expected sizes by digit: 3 gives A3, 0 Letter, 7 and 1 A4, 5 a 241x156 page, 4 A5, 2
		// Legal. A tolerance of half a point allows for rounding.
		Rectangle[] sizes = {PageSize.A3, PageSize.LETTER, PageSize.A4, new Rectangle(241, 156), PageSize.A4,
				PageSize.A5, PageSize.LEGAL};
		PdfReader pdf = new PdfReader(AppHelper.APP_DIR + "Pages.pdf");
		assertEquals(7, pdf.getNumberOfPages());
		for (int i = 0; i < 7; i++) {
			assertEquals(sizes[i].getWidth(), pdf.getPageSize(i + 1).getWidth(), 0.5);
			assertEquals(sizes[i].getHeight(), pdf.getPageSize(i + 1).getHeight(), 0.5);
		}
		assertEquals(1, new PdfReader(AppHelper.APP_DIR + "One.pdf").getNumberOfPages());
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the two documents selected when sharing began, Pages and One, are sent, in list
		// order.
		assertEquals(2, uris.size());
		for (Uri u : uris) {
			assertEquals("content", u.getScheme());
			assertEquals(a.getPackageName() + ".provider", u.getAuthority());
			// Each file is shared as a content Uri from the app's provider pointing at the app
			// folder's PDF.
			assertTrue(u.getPath().endsWith("/DocScanner/" + (u == uris.get(0) ? "Pages" : "One") + ".pdf"));
		}
	}

	@Test
	public void tapOpensEditorOnTheDocument() throws Exception {
		doc("Older", "20240101");
		page("Receipts", "202401051030451000.jpg");
		page("Receipts", "202401051030451001.jpg");
		page("Receipts", "202401051030451002.jpg");
		MainActivity a = launchMain();
		// Receipts has the newest date, so it sits at position 0.
		tap(a, 0);
		EditPDFActivity edit = next(a, EditPDFActivity.class);
		assertEquals("Receipts", ((TextView) edit.findViewById(R.id.tvDocName)).getText().toString());
		assertEquals("1/3", ((TextView) edit.findViewById(R.id.tvPagenum)).getText().toString());
	}

	@Test
	public void buttonsStartTheirScreens() throws Exception {
		MainActivity a = launchMain();
		click(a, R.id.ivMainCamera);
		next(a, CameraPreviewActivity.class);
		click(a, R.id.ivMainGallery);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The picked 80x60 image is decoded into the shared source bitmap before the detect screen
		// starts.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page("P", "x.jpg", 80, 60, 0))));
		assertEquals(80, MyApplication.sourceBitmap.getWidth());
		started(a, DetectPDFActivity.class);
		click(a, R.id.ivPdf);
		next(a, ListPdfActivity.class);
		menu(a, R.id.mainset);
		next(a, SettingsActivity.class);
		menu(a, R.id.about_btn);
		assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
		menu(a, R.id.more_app_btn);
		assertEquals("market://search?q=pub:" + AppHelper.PUBLISHER_NAME,
				shadowOf(a).getNextStartedActivity().getDataString());
		menu(a, R.id.buy_pro_btn);
		// The negative button closes the pro offer without starting anything; the positive button
		// opens a market page.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		menu(a, R.id.buy_pro_btn);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://details?id="));
	}

	@Test
	public void backTwiceFinishes() throws Exception {
		MainActivity a = launchMain();
		back(a);
		// The first back only shows a toast, and a second back finishes the activity.
		assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void onlyEighteenDigitJpgsArePages() throws Exception {
		// Each of these is rejected: 17 digits, 19 digits, a letter, a .png extension, and a
		// trailing .bak. A folder holding only these is not listed.
		for (String f : new String[] {"20240102103045100.jpg", "2024010210304510000.jpg", "20240102103045100a.jpg",
				"202401021030451000.png", "202401021030451000.jpg.bak"}) {
			page("NoPages", f);
		}
		page("Mixed", "202402011030451001.jpg");
		page("Mixed", "202401091030451000.jpg");
		// A non-numeric name is skipped inside a folder that also has real pages.
		page("Mixed", "notes.jpg");
		MainActivity a = launchMain();
		assertEquals("Mixed,", shown(a));
		assertEquals(2, MainActivity.documents.get(0).getPageCount());
		// The date comes from page 000 (20240109), not from the later-dated page 001 (20240201).
		assertEquals("2024-01-09", MainActivity.documents.get(0).getDate());
	}
}
