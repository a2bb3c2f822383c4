/*
 * Shows the page preview, proposes a document name no folder uses yet, and on save writes the
 * processed bitmap as the only page of a new folder under DOCUMENTS_DIR. After a successful write
 * it appends a DocumentItem to MainActivity.documents and marks it current. It then stores the
 * name under "folder_path", sets refreshRequired, broadcasts the close intent and opens
 * EditPDFActivity.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves the processed page as the first page of a new document. EffectPDFActivity hands the page
 * over in MyApplication.previewBitmap and MyApplication.processedBitmap.
 */
@SuppressLint("SimpleDateFormat")
public class SavePhotoActivity extends Activity implements View.OnClickListener {
	/**
	 * Read only by saveDocument, trimmed, as both the folder name and the list entry's name.
	 */
	private EditText nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_savephoto);
		((ImageView) findViewById(R.id.ivSavePhoto)).setImageBitmap(MyApplication.previewBitmap);
		nameText = (EditText) findViewById(R.id.etDocName);
		// Proposes the first "New Document(n)" that no folder has yet.
		int n = 1;
		// Counts up from 1 past every taken name; with "New Document(1)" present the field shows
		// "New Document(2)".
		while (new File(AppHelper.DOCUMENTS_DIR + "New Document(" + n + ")").exists()) {
			n++;
		}
		nameText.setText("New Document(" + n + ")");
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivSave).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.ivSave:
			saveDocument();
			break;
		}
	}

	private void saveDocument() {
		String name = nameText.getText().toString().trim();
		File folder = new File(AppHelper.DOCUMENTS_DIR + name);
		// The empty check must come first: for an empty name the folder is DOCUMENTS_DIR itself,
		// which would otherwise be reported as an existing file.
		if (name.length() == 0) {
			Toast.makeText(this, "Please enter a document name", Toast.LENGTH_LONG).show();
			return;
		}
		if (folder.exists()) {
			Toast.makeText(this, getString(R.string.file_exists), Toast.LENGTH_LONG).show();
			return;
		}
		// The 18-digit name every screen parses: date and time, the page-size digit, then the
		// three-digit page number.
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// For example, 20240102030405 with page size 1 gives "202401020304051000.jpg", page number
		// 000.
		String imageName = date + MyApplication.pageSizeIndex + "000.jpg";
		try {
			// A folder that can't be made makes the FileOutputStream constructor throw, which ends
			// in the catch below.
			folder.mkdirs();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(folder, imageName)));
			MyApplication.processedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
		} catch (Exception e) {
			// On failure the list, preferences and screen stay unchanged, so the user can try
			// again.
			Crashlytics.logException(e);
			Toast.makeText(this, "The document could not be saved.", Toast.LENGTH_LONG).show();
			return;
		}
		// The stored date is "yyyy-MM-dd" cut from the same timestamp, e.g. "2024-01-02"; the page
		// count is 1 and the new file becomes the thumbnail.
		MainActivity.documents.add(new DocumentItem(name, date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
				+ date.substring(6, 8), 1, imageName, false));
		// The item was just appended, so it is the last index.
		MyApplication.currentDocumentIndex = MainActivity.documents.size() - 1;
		new PreferenceStore(this, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE).putString("folder_path", name);
		MyApplication.refreshRequired = true;
		// Closes the camera, detection and effect screens, whose receivers listen for "".
		sendBroadcast(new Intent(""));
		// The editor is started before finish() so the save screen is not left on the back stack.
		startActivity(new Intent(this, EditPDFActivity.class));
		finish();
	}
}
