/*
 * Binds a list of DocumentItem folders to grid cells, reusing recycled cells through a ViewHolder
 * stored as the view tag. For each non-null item it builds the thumbnail path from
 * AppHelper.DOCUMENTS_DIR, the folder name and the image name. It then loads that path with
 * Universal Image Loader using AppHelper.displayOptions. The thumbnail background shows either the
 * selection state or a paper stack picked by page count, and the labels show name, date and a
 * singular or plural page count.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.talterix.pdf_word_png_jpeg.R;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import java.util.List;

@SuppressLint("InflateParams")
public class FolderGridAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<DocumentItem> folders;

	public FolderGridAdapter(Context context, List<DocumentItem> folders) {
		this.context = context;
		this.folders = folders;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return folders.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// On first use the cell is inflated and its four views are looked up once; later calls
		// reuse them from the tag.
		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.griditem_main, null);

			holder.thumbView = (ImageView) convertView.findViewById(R.id.ivGriditemImageThumb);

			holder.nameText = (TextView) convertView.findViewById(R.id.tvGriditemFolderName);

			holder.timeText = (TextView) convertView.findViewById(R.id.tvGriditem_time);
			
			holder.pageCountText = (TextView) convertView.findViewById(R.id.tvGriditemNumerOfPage);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Null entries are not bound.
		if (folders.get(position) != null) {
			DocumentItem item = folders.get(position);
			// For name Scan1 and image name p1.jpg, the path is DOCUMENTS_DIR followed by
			// Scan1/p1.jpg, so DOCUMENTS_DIR has to end with a separator.
			String path = AppHelper.DOCUMENTS_DIR + item.getName() + "/" + item.getImageName();
			
			
			
			
			int pageCount = item.getPageCount();
			// Selection takes precedence over page count. Otherwise 1 page uses paper1_shadow, 2
			// pages use paper2_shadow, and 0 or 3 or more use paper_shadow. Every branch sets a
			// background, so a recycled cell never keeps the previous one.
			if(item.isSelected()){
				
				holder.thumbView.setBackgroundResource(R.drawable.paper_shadow4);
			}else{

				if (pageCount == 1) {
					holder.thumbView.setBackgroundResource(R.drawable.paper1_shadow);

				} else if (pageCount == 2) {
					holder.thumbView.setBackgroundResource(R.drawable.paper2_shadow);

				} else {

					holder.thumbView.setBackgroundResource(R.drawable.paper_shadow);
				}
			}
			String name = item.getName();

			ImageLoader.getInstance().displayImage("file://" + path, holder.thumbView, AppHelper.displayOptions, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

				}
			});
			
			// Only a count of exactly 1 is singular; 0 reads "0 pages".
			if (pageCount == 1) {
			holder.pageCountText.setText(pageCount + " page");
			} else {
				
				holder.pageCountText.setText(pageCount + " pages");
			}

			holder.nameText.setText(name);
			
			holder.timeText.setText(item.getDate());

		}

		return convertView;
	}

	/**
	 * Holds the looked-up views of one cell so that recycled cells skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView thumbView;
		public TextView nameText;
		public TextView timeText;
		public TextView pageCountText;
	}
}
