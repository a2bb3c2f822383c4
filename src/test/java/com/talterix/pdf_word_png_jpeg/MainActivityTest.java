package com.talterix.pdf_word_png_jpeg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class MainActivityTest extends AppTestBase {
	@Test
	public void launchListsDocumentFoldersWithPages() throws Exception {
		File withPages = new File(AppHelper.DOCUMENTS_DIR + "Receipts");
		withPages.mkdirs();
		new File(withPages, "202401021030451000.jpg").createNewFile();
		new File(withPages, "202401021030451001.jpg").createNewFile();
		new File(AppHelper.DOCUMENTS_DIR + "Empty").mkdirs();
		new File(AppHelper.DOCUMENTS_DIR + "Empty/notes.txt").createNewFile();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2000, new String[] {Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, MainActivity.documents.size());
		assertEquals("Receipts", MainActivity.documents.get(0).getName());
		assertEquals(2, MainActivity.documents.get(0).getPageCount());
		assertEquals("2024-01-02", MainActivity.documents.get(0).getDate());
	}
}
