/*
 * Passes info messages, and error messages with their throwable, to Android's Log under the
 * caller's tag.
 */
package com.talterix.pdf_word_png_jpeg.util;

import android.util.Log;

public class DebugLog {
	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
