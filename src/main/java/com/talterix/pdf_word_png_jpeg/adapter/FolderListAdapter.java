/*
 * Binds a DocumentItem folder list as list rows, reusing recycled rows through a ViewHolder in the
 * view tag. Each non-null item gets a thumbnail loaded from AppHelper.DOCUMENTS_DIR plus folder
 * name and image name, its name, and one detail line that combines page count and date. Selected
 * rows are tinted light blue, and all others are reset to transparent.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.talterix.pdf_word_png_jpeg.R;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;

import java.util.List;

@SuppressLint("InflateParams")
public class FolderListAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	List<DocumentItem> folders;

	public FolderListAdapter(Context context, List<DocumentItem> folders) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		// First use inflates the row and caches its four views; later calls read them back from
		// the tag.
		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listitem_main, null);

			holder.thumbView = (ImageView) convertView.findViewById(R.id.listitem_image);

			holder.nameText = (TextView) convertView.findViewById(R.id.listitem_name);

			holder.detailText = (TextView) convertView.findViewById(R.id.listitem_other);

			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.listitemlinear);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Null entries are not bound.
		if (folders.get(position) != null) {

			DocumentItem item = folders.get(position);
			String path = AppHelper.DOCUMENTS_DIR + item.getName() + "/" + item.getImageName();
			int pageCount = item.getPageCount();
			
			if(folders.get(position).isSelected()){
				// Both branches set a color, which matters because a recycled row may still carry
				// the tint of a selected item.
				holder.rowLayout.setBackgroundColor(Color.rgb(165, 230, 255));
				
			}else{
				
				holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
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

			// Count and date are separated by two spaces, e.g. "3 pages  " followed by the date;
			// only exactly 1 is singular.
			if (pageCount == 1) {
				holder.detailText.setText(pageCount + " " + "page" + "  " + item.getDate());
			} else {

				holder.detailText.setText(pageCount + " " + "pages" + "  " + item.getDate());
			}

			holder.nameText.setText(name);

		}

		return convertView;
	}

	/**
	 * Caches the views of one row for reuse.
	 */
	public final class ViewHolder {
		public ImageView thumbView;
		public TextView nameText;
		public TextView detailText;
		public LinearLayout rowLayout;

	}
}
