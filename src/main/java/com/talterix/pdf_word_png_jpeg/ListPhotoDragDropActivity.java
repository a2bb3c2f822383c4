package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterix.pdf_word_png_jpeg.adapter.DragDropAdapter;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.BitmapUtils;
import com.talterix.pdf_word_png_jpeg.customviews.DragGridView;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ListPhotoDragDropActivity extends Activity implements View.OnClickListener{
	public static TextView docNameView;
	private DragGridView dragGrid;
	private ImageView backButton;
	private ImageView saveButton;
	/**
	 * Static list shared by every instance. loadIntentData replaces it with the intent's list, or
	 * with null if the extra is absent.
	 */
	private static List<String> photoList = null;
	private Context context;
	private DragDropAdapter adapter = null;
	private ProgressDialog progressDialog;
	// folder name
	private String folderName;
	/**
	 * Paths that the save step deletes from disk. Handler cases 0 and 2 clear this list after
	 * saving.
	 */
	public static List<String> deletedPaths;
	public static HashMap<String, Object> photoMap;
	public static HashMap<String, Object> tempMap;
	private String photoPath;

	/**
	 * Bind Views to their respective references
	 */
	private void bindViews() {
		docNameView = (TextView) findViewById(R.id.tvDocName);
		dragGrid = (DragGridView) findViewById(R.id.drag_grid);
		backButton = (ImageView) findViewById(R.id.ivBack);
		saveButton = (ImageView) findViewById(R.id.ivSave);
	}
	
	/**
	 * Bind onClick listeners to buttons and actionable views
	 */
	private void bindClickListeners() {
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	/**
	 * Extract the photo list, folder name and photo path from the intent and
	 * set up the grid adapter.
	 */
	private void loadIntentData() {
		photoList = new ArrayList<String>();
		deletedPaths = new ArrayList<String>();
		photoMap = new HashMap<String, Object>();
		tempMap = new HashMap<String, Object>();
		// get intent
		Intent intent = getIntent();
		photoList = intent.getStringArrayListExtra("mlist");
		// getExtras returns null when the intent has no extras, which throws here.
		folderName = intent.getExtras().getString("folder_name");
		photoPath = intent.getExtras().getString("photo_path");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// initial adpater data
		adapter = new DragDropAdapter(context, photoList, dm.widthPixels, dm.heightPixels);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listphotodragdrop);
		context = this;
		AppHelper.attachBannerAd(this);
		// bind views
		bindViews();
		// prepare data
		loadIntentData();
		// bind clicks to actionable views
		bindClickListeners();
		// set document name
		docNameView.setText(folderName);
		// set grid view
		dragGrid.setBackgroundResource(R.drawable.main_bg);
		dragGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		dragGrid.setAdapter(adapter);
	}

	/**
	 * Callback handler for background thread calls
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// saved, return to the edit screen
			case 0:
				ImageLoader.getInstance().clearDiskCache();
				// The renamed files reuse the old names, so images cached in memory under them are stale.
				ImageLoader.getInstance().clearMemoryCache();
				// This runs on the main thread after the worker posts a message; every path
				// resets saving.
				saving = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(ListPhotoDragDropActivity.this, getString(R.string.save_success), Toast.LENGTH_LONG).show();

				Intent editIntent = new Intent(ListPhotoDragDropActivity.this,EditPDFActivity.class);
				editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				deletedPaths.clear();
				// The result code 1 with this intent is returned to the screen that opened this
				// activity.
				setResult(1, editIntent);
				finish();
				break;
			case 1:
				// Also sent when saving failed.
				saving = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Rebuilds the grid from the current photoList, for example after it has changed.
				adapter = new DragDropAdapter(context, photoList, dm.widthPixels, dm.heightPixels);
				dragGrid.setAdapter(adapter);
				break;
			case 2:
				ImageLoader.getInstance().clearDiskCache();
				saving = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Case 2 means the document's folder ended up empty and was removed, so the screen
				// goes back to the main list.
				MyApplication.refreshRequired = true;
				Toast.makeText(ListPhotoDragDropActivity.this, getString(R.string.save_success), Toast.LENGTH_LONG)
						.show();

				Intent mainIntent = new Intent(ListPhotoDragDropActivity.this, MainActivity.class);
				// CLEAR_TOP brings back an existing main screen and closes the screens above it.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				deletedPaths.clear();
				startActivity(mainIntent);
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Comparator for sort photo list
	 */
	Comparator<String> comparator = new Comparator<String>() {
		@Override
		public int compare(String str1, String str2) {
			// Same 3-digit suffix rule as ListPdfActivity.suffixComparator: "...012.jpg" gives
			// "012".
			String str1n = str1.substring(str1.length() - 7, str1.length() - 4);
			String str2n = str2.substring(str2.length() - 7, str2.length() - 4);
			return str1n.compareTo(str2n);
		}
	};
	boolean saving = false;

	/**
	 * Rename and sort the photos in the doc folder
	 */
	private void saveDocument() {
		// saving is set before the worker starts, so a second quick tap does not pass this check.
		if (!saving) {
			saving = true;
			// show progress and save
			progressDialog = ProgressDialog.show(context, null, getString(R.string.saving));
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						MyApplication.refreshRequired = true;
						// delete removed photos from the filesystem
						for (int i = 0; i < deletedPaths.size(); i++) {
							File deletedFile = new File(deletedPaths.get(i));
							if (deletedFile.exists()) {
								// The photo count drops only when the file existed, so a path
								// listed twice is counted once.
								deletedFile.delete();
								// update the total photos of the document
								MainActivity.documents.get(MyApplication.currentDocumentIndex).setPageCount(
										MainActivity.documents.get(MyApplication.currentDocumentIndex).getPageCount() - 1);
							}
						}
						// rename files
						if (MyApplication.photosReordered) {
							MyApplication.photosReordered = false;
							// rename all first

							for (int i = 0; i < photoList.size(); i++) {
								File sourceFile = new File(photoList.get(i));
								// In the first pass every file gets ".temp" added, so the second
								// pass can assign new names without overwriting a file that has
								// not moved yet.
								sourceFile.renameTo(new File(photoList.get(i) + ".temp"));
							}
							
							// rename to correct names
							for (int i = 0; i < photoList.size(); i++) {
								File sourceFile = new File(photoList.get(i) + ".temp");
								String prefix = "";
								// Pads the index to 3 digits: 5 gives "005" and 42 gives "042".
								// From 1000 on, the number has 4 digits and breaks the 3-digit
								// suffix that the comparators read.
								if(i < 10){
									prefix = "00" + i;
								} else if(i < 100){
									prefix = "0" + i;
								} else {
									prefix = i + "";
								}
								// Keeps the first 15 characters of the old name and adds the new
								// index and ".jpg". Names shorter than 15 characters throw.
								sourceFile.renameTo(new File(photoPath + "/" + sourceFile.getName().substring(0, 15) + prefix + ".jpg"));
							}
						}
						
						// update list after save
						File folder = new File(photoPath);
						// list returns null if photoPath is not a directory; the length check then
						// throws, and the catch below logs the error and sends message 1.
						String[] filesFromFilesystem = folder.list();
						if (filesFromFilesystem.length > 0) {
							// After sorting, the first entry becomes the document's cover photo.
							BitmapUtils.sortByCode(filesFromFilesystem);
							MainActivity.documents.get(MyApplication.currentDocumentIndex).setImageName(filesFromFilesystem[0]);

							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);
						} else {
							// A folder with no files left is deleted together with its document
							// entry.
							folder.delete();
							MainActivity.documents.remove(MyApplication.currentDocumentIndex);
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);

						}

					} catch (Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.ivSave:
			saveDocument();
			break;
		default:
			break;

		}

	}

	/**
	 * Catch and handle back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Leaving with the back key marks the documents as unchanged; the back button calls
			// finish without resetting this flag.
			MyApplication.refreshRequired = false;
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;

	}
}
