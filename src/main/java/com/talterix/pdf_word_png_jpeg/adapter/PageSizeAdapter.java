/*
 * Shows page-size choices as rows of a drawable and a radio button, each row read from one map in
 * the supplied list. A map needs an Integer drawable id under "image" and a Boolean under
 * "selected". The radio state mirrors that flag, so changing the selection means updating the maps
 * and refreshing the adapter.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.talterix.pdf_word_png_jpeg.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class PageSizeAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	ArrayList<HashMap<String, Object>> items;

	public PageSizeAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				// Passing the parent with attachToRoot false gives the row the parent's layout
				// params without adding it to the parent.
				convertView = inflater.inflate(R.layout.pagesize_item, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.pagesize_item_image);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.pagesize_item_rb);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Unboxing throws if the key is missing or holds another type; the catch below logs
			// that to Crashlytics.
			int image = (Integer) items.get(position).get("image");
			holder.imageView.setImageResource(image);
			boolean selected = (Boolean) items.get(position).get("selected");

			// Both states are set explicitly because a recycled row keeps its previous check
			// state.
			if (selected) {

				holder.radioButton.setChecked(true);
			} else {

				holder.radioButton.setChecked(false);
			}

			return convertView;
		} catch (Exception e) {
			try {
				com.crashlytics.android.Crashlytics.logException(e);
				e.printStackTrace();
			} catch (Exception e1) {
				com.crashlytics.android.Crashlytics.logException(e1);
				e1.printStackTrace();
			}
		}
		return null;
	}

	public final class ViewHolder {
		public ImageView imageView;
		public RadioButton radioButton;
	}
}
