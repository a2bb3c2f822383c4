/*
 * Lists processing options as rows of a label and a radio button, each row read from one map in
 * the supplied list. The label comes from the "name" entry and the radio state from the Boolean
 * "selected" entry. Selection is changed by editing the maps and refreshing the adapter.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talterix.pdf_word_png_jpeg.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcessAdapter extends BaseAdapter {
	Context context;
	LayoutInflater inflater;
	ArrayList<HashMap<String, Object>> items;

	public ProcessAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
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
		ViewHolder holder = null;
		// Inflates the row and caches its views on first use, then reuses them from the tag.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.process_item, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.process_item_text);
			holder.radioButton = (RadioButton) convertView.findViewById(R.id.process_item_rb);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Concatenation converts whatever object is stored under "name" to text through its
		// toString.
		String name = "" + items.get(position).get("name");
		holder.nameText.setText(name);
		// Unboxing throws if "selected" is absent or not a Boolean.
		boolean selected = (Boolean) items.get(position).get("selected");
		holder.radioButton.setChecked(selected);
		return convertView;
	}

	public final class ViewHolder {
		public TextView nameText;
		public RadioButton radioButton;
	}
}
