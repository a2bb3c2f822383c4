package com.talterix.pdf_word_png_jpeg.util;

/**
 * Preference file name, keys and bounds shared by the screens.
 */
public class SettingsConstants {
	/**
	 * The one file that every PreferenceStore here opens.
	 */
	public static final String PREF_NAME = "settings";
	/** Whether to ask the PDF quality before each save. */
	public static final String PREF_QUALITY_FLAG_KEY = "quality_flag";
	/** JPEG quality of the images put in a PDF. */
	public static final String PREF_QUALITY_KEY = "quality";
	/**
	 * Bounds of the quality bar, which has MAX_QUALITY - MIN_QUALITY = 90 steps.
	 */
	public static final int MIN_QUALITY = 10;
	public static final int MAX_QUALITY = 100;
}
