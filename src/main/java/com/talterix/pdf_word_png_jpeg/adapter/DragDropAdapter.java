/*
 * Feeds a drag-and-drop grid of page images, with one cell per file path in the list it was given.
 * The hosting code calls moveItem during a drag. moveItem reorders that list, sets the app-wide
 * reorder flag and hides the cell at the drop slot until setShowDraggedItem(true) is called. Each
 * cell loads its image from disk through Universal Image Loader and shows a 1-based page number.
 * Tapping a cell records its index on MyApplication and finishes the host activity, and its delete
 * button removes the path after adding it to ListPhotoDragDropActivity.deletedPaths.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.talterix.pdf_word_png_jpeg.ListPhotoDragDropActivity;
import com.talterix.pdf_word_png_jpeg.R;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;

import java.util.List;

@SuppressLint({ "ViewHolder", "ClickableViewAccessibility", "InflateParams" })
public class DragDropAdapter extends ArrayAdapter<String> {
	Context context;
	List<String> paths;
	// Index of the last drop target; getView hides the cell at this index while dragging is set.
	private int dropPosition;
	int columns;
	int rows;
	// Point of the most recent ACTION_DOWN on any cell, shared by all cells, used as the origin
	// for the 20-pixel move threshold.
	int touchX; 
	int touchY;
	private DisplayImageOptions displayOptions;
	private boolean showDraggedItem = false;
	DragDropAdapter self = this;
	private boolean dragging = false; 

	public DragDropAdapter(Context context, List<String> paths, int columns,int rows) {
		super(context, 0, paths);
		this.context = context;
		this.paths = paths;
		this.columns = columns;
		this.rows = rows;
		// Images are cached in memory and on disk, rotated by their EXIF orientation, and decoded
		// as RGB_565 at two bytes per pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	// Both positions must be valid indices of paths. With [A,B,C,D], moving 0 to 2 inserts A at 3,
	// giving [A,B,C,A,D], then removes index 0, giving [B,C,A,D]. Moving 2 to 0 inserts C at 0,
	// giving [C,A,B,C,D], then removes index 3, giving [C,A,B,D]. Equal positions leave the list
	// unchanged but still set dragging.
	public void moveItem(int oldPosition, int newPosition) {
		MyApplication.photosReordered=true;
		dropPosition = newPosition;
		String item = this.paths.get(oldPosition);
		// insert the copy first, then remove the original; indices shift depending on direction
		if (oldPosition < newPosition ){
			this.paths.add(newPosition + 1, item);
			this.paths.remove(oldPosition);
		} else {
			this.paths.add(newPosition, item);
			this.paths.remove(oldPosition + 1);
		}
		dragging = true;
		notifyDataSetChanged();
	}

	public void setShowDraggedItem(boolean showDraggedItem){
		this.showDraggedItem = showDraggedItem;
	}

	public int getCount() {
		return paths.size();
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each call inflates a new cell and its listeners capture
		// this call's position.
		View grid = LayoutInflater.from(context).inflate(R.layout.griditem_drag_drop, null);
		grid.setTag(position);
		final String imagePath = paths.get(position);
		ImageView photoView = (ImageView) grid.findViewById(R.id.listphoto_photo);
		photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MyApplication.pageSelectionPending=true;
				// The context must be an Activity for the cast below; both flags stay set on
				// MyApplication after the activity finishes.
				MyApplication.selectedPageIndex=position;
				((Activity)context).finish();
				
				
				
			}
		});

		photoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX=x;
					touchY=y;
					v.setBackgroundResource(R.drawable.paper_shadow5);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.list_photo_bg);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// A drift of more than 20 pixels on either axis since ACTION_DOWN clears the
					// pressed background, e.g. moving from (100,100) to (125,104).
					if (Math.abs(x - touchX) > 20 || Math.abs(y - touchY) > 20) {
						v.setBackgroundResource(R.drawable.list_photo_bg);
					}
				}
				// Returning false leaves the event unconsumed, so the click listener and any drag
				// handling above still receive it.
				return false;
			}
		});
		TextView pageNumberText = (TextView) grid.findViewById(R.id.listphoto_text);
		// The integer addition runs before the string concatenation, so position 0 shows "1", not
		// "01".
		pageNumberText.setText(position + 1 + "");

		ImageView deleteButton = (ImageView) grid.findViewById(R.id.listphoto_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The path is read before the removal, because remove shifts every later entry
				// down by one; position is the one captured when this cell was built.
				ListPhotoDragDropActivity.deletedPaths.add(paths.get(position));
				
				paths.remove(position);

				notifyDataSetChanged();

			}
		});
		// Set before the asynchronous load starts; the loader then shows the stub, the file, or
		// the empty or error drawable from displayOptions.
		photoView.setImageResource(R.drawable.icon);
		String imageUri = "file://" + imagePath;
		ImageLoader.getInstance().displayImage(imageUri, photoView, displayOptions, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
				
				
			}

			

		});
		// Only the drop slot is hidden, and only while showDraggedItem is false.
		if(dragging && position == dropPosition && !showDraggedItem){
			grid.setVisibility(View.INVISIBLE);
		}
		return grid;
	}

}
