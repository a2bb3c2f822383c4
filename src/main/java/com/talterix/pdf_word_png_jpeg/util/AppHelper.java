package com.talterix.pdf_word_png_jpeg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.SeekBar;

import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talterix.pdf_word_png_jpeg.R;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;

import java.io.File;

/**
 * Folders on the SD card, image loading options, ads and small file helpers shared by the screens.
 */
public class AppHelper {
	/** App folder on the SD card; the PDFs are written here. */
	public static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + "/DocScanner/";
	/** One subfolder per document, holding its page images. */
	public static final String DOCUMENTS_DIR = APP_DIR + "Documents/";
	/** One-page PDFs made while converting, merged afterwards. */
	public static final String TEMP_DIR = APP_DIR + "Temp/";
	/** Publisher name for the store search. */
	public static final String PUBLISHER_NAME = "Talterix";

	/**
	 * RGB_565 uses half the memory of ARGB_8888 and has no alpha. considerExifParams turns each
	 * image as its EXIF says.
	 */
	public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/** Banner ads are not part of this build: there is no ad service, so no banner is added. */
	public static void attachBannerAd(Activity activity) {
	}

	/**
	 * The ad unit and loading are left to the caller.
	 */
	public static InterstitialAd createInterstitialAd(Activity activity) {
		return new InterstitialAd(activity);
	}

	/**
	 * Children go first because File.delete fails on a non-empty folder. The result is only
	 * whether file itself went; a child that stays makes it false.
	 */
	public static boolean deleteRecursive(File file) {
		// Null for a plain file or an unreadable folder, so the loop is skipped.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		return file.delete();
	}

	public static boolean isPdfFile(File file) {
		// The extension test ignores case: "scan.PDF" counts.
		return file.isFile() && file.getName().toLowerCase().endsWith(".pdf");
	}

	/**
	 * Asks the JPEG quality of the PDF's images, stores it under PREF_QUALITY_KEY and then calls
	 * the listener.
	 */
	public static void showQualityDialog(Activity activity, final DialogInterface.OnClickListener listener) {
		final PreferenceStore store = new PreferenceStore(activity, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
		final SeekBar seekBar = new SeekBar(activity);
		// The bar runs 0..90 and maps to quality 10..100; for example, progress 40 is quality 50.
		seekBar.setMax(SettingsConstants.MAX_QUALITY - SettingsConstants.MIN_QUALITY);
		// With nothing stored, the bar starts at 90, quality 100.
		seekBar.setProgress(store.getInt(SettingsConstants.PREF_QUALITY_KEY, SettingsConstants.MAX_QUALITY)
				- SettingsConstants.MIN_QUALITY);
		// The title is built after setProgress, so it shows the stored quality.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(quality(seekBar)).setView(seekBar)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						store.putInt(SettingsConstants.PREF_QUALITY_KEY,
								seekBar.getProgress() + SettingsConstants.MIN_QUALITY);
						// Reached only through OK. Cancel stores nothing and never calls the
						// listener.
						listener.onClick(dialog, which);
					}
				}).create();
		// Set after create because the listener needs the dialog to retitle it.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				dialog.setTitle(quality(bar));
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		dialog.show();
	}

	private static String quality(SeekBar seekBar) {
		return "PDF quality: " + (seekBar.getProgress() + SettingsConstants.MIN_QUALITY);
	}
}
