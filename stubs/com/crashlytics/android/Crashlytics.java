// Stand-in for the crash-report service, which can't be had here: it only logs the exception.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	/**
	 * Only writes to logcat here; the real call records a non-fatal report.
	 */
	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "logged exception", throwable);
	}
}
