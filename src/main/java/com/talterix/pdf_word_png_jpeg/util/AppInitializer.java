package com.talterix.pdf_word_png_jpeg.util;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppInitializer {
	/** Sets up the image loader that shows the page thumbnails, once per process. */
	public static void setup(Activity activity) {
		// Keeps the first configuration when several screens call this.
		if (!ImageLoader.getInstance().isInited()) {
			// The application context, because the loader outlives the activity.
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
					.defaultDisplayImageOptions(AppHelper.displayOptions).build());
		}
	}
}
