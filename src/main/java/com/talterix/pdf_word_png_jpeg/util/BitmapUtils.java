package com.talterix.pdf_word_png_jpeg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.talterix.pdf_word_png_jpeg.ListPdfActivity;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Decoding and scaling of page images.
 */
public class BitmapUtils {
	/** Longest side a decoded photo keeps, so that a page fits in memory. */
	private static final int MAX_SIDE = 2048;
	/** Width of the image that page detection works on; its corners are scaled back by width/DETECT_WIDTH. */
	public static final int DETECT_WIDTH = 320;

	/** Decodes camera JPEG bytes, sampled down to at most MAX_SIDE pixels a side. */
	public static Bitmap decodeSampled(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixels are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** Loads a picked image, sampled like decodeSampled; null when it can't be read, or for a null Uri. */
	public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			// A stream can be read once, so it is opened again for the real decode.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options) {
		int sampleSize = 1;
		// Powers of two only. 4000x3000 gives 2 (2000 a side); 5000x3000 gives 4 (1250), because
		// 2500 is still over 2048.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/** Scales to DETECT_WIDTH pixels wide, keeping the aspect ratio. */
	public static Bitmap scaleToWidth(Bitmap bitmap) {
		// 300x400 becomes 320x427 (400 * 320 / 300 = 426.7). The max keeps very wide images at
		// least 1 pixel high.
		int height = Math.max(1, Math.round(bitmap.getHeight() * (float) DETECT_WIDTH / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, DETECT_WIDTH, height, true);
	}

	/** Scales to the largest size that fits in width x height, keeping the aspect ratio. */
	public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		// The smaller ratio wins: 300x400 into 200x200 gives scale 0.5, so 150x200.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** Sorts page file names by the three digits before ".jpg", the page number. */
	public static void sortByCode(String[] names) {
		Arrays.sort(names, ListPdfActivity.suffixComparator);
	}
}
