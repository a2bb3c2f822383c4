/*
 * Holds one entry of MainActivity.documents: the name, a date string fixed at construction, the
 * page count, the first page's file name and a selection flag. The date has no setter, while the
 * name, count, thumbnail and selection can change in place.
 */
package com.talterix.pdf_word_png_jpeg.model;

/**
 * One document: a folder under DOCUMENTS_DIR holding its page images.
 */
public class DocumentItem {
	private String name;
	private String date;
	/**
	 * Kept in step by callers with the files in the folder; SavePhotoActivity starts it at 1.
	 */
	private int pageCount;
	private String imageName;
	private boolean selected;

	public DocumentItem(String name, String date, int pageCount, String imageName, boolean selected) {
		this.name = name;
		this.date = date;
		this.pageCount = pageCount;
		this.imageName = imageName;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/** File name of the first page, shown as the thumbnail. */
	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
