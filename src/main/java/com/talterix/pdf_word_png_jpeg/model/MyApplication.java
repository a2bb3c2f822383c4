package com.talterix.pdf_word_png_jpeg.model;

import android.graphics.Bitmap;

/**
 * Values the screens hand to each other through static fields instead of intent extras.
 */
public class MyApplication {
	/** Page image handed to DetectPDFActivity by the camera and gallery picks. */
	public static Bitmap sourceBitmap;
	/** Preview and processed page that EffectPDFActivity hands to SavePhotoActivity. */
	public static Bitmap previewBitmap;
	/**
	 * Full-size page that SavePhotoActivity writes. These static fields live only as long as the
	 * process.
	 */
	public static Bitmap processedBitmap;

	/** True while a page is being added to the open document rather than a new one made. */
	public static boolean saveToFolder;
	/** Folder of the open document. */
	public static String folderPath;
	/** Index of the open document in MainActivity.documents. */
	public static int currentDocumentIndex;
	/** Name of the open document, used when no "folder_path" preference is stored. */
	public static String defaultFolderName;
	public static boolean newDocument;

	/** Set when documents changed, so the main list is refreshed. */
	public static boolean refreshRequired;
	/** Set when a page was appended to the open document. */
	public static boolean pageAdded;
	/** A page was tapped in the page list, at this 0-based position. */
	public static boolean pageSelectionPending;
	public static int selectedPageIndex;
	/** Pages were reordered in the page list. */
	public static boolean photosReordered;

	/** Chosen page size 0..5, the 15th digit of page file names. */
	public static int pageSizeIndex;
	/** Rotation chosen in detection: 0, 90, 180 or 270. */
	public static int rotationAngle;
	/** Height kept off the editor's page area. */
	public static int reservedHeight;
}
