/*
 * Shows the stored page size, processing mode and ask-quality flag from the "settings"
 * preferences. A tap on a row opens a single-choice dialog that writes the tapped index back at
 * once and updates the row's label. The checkbox writes its flag on every change. Stored indexes
 * are used directly as array positions, so they must lie within the name arrays: 0..5 for the page
 * size and 0..2 for the mode.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talterix.pdf_word_png_jpeg.adapter.PageSizeAdapter;
import com.talterix.pdf_word_png_jpeg.adapter.ProcessAdapter;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings that the other screens read: the page size detection starts with ("pagesize"), the
 * processing mode effects apply first ("process": 0 colour, 1 black and white, 2 grey) and whether
 * the PDF quality is asked before each save.
 */
@SuppressLint("InflateParams")
public class SettingsActivity extends Activity implements View.OnClickListener {
	private PreferenceStore preferences;
	private TextView pageSizeText, processText;
	private AlertDialog dialog;
	/**
	 * Order defines the stored "pagesize" value: the tapped row's position is what gets stored, so
	 * reordering changes the meaning of saved values.
	 */
	private String[] pageSizeNames = {"Letter", "A4", "Legal", "A3", "A5", "Business Card"};
	/**
	 * Parallel to pageSizeNames: the dialog reads icons[i] for each name, so both arrays must have
	 * the same length.
	 */
	private int[] pageSizeIcons = {R.drawable.size_letter, R.drawable.size_a4, R.drawable.size_legal,
			R.drawable.size_a3, R.drawable.size_a5, R.drawable.size_business};
	/**
	 * Position is the "process" value: 0 colour, 1 black and white, 2 grey.
	 */
	private String[] processNames = {"Colour", "Black and white", "Grey"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);
		preferences = new PreferenceStore(this, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
		pageSizeText = (TextView) findViewById(R.id.tvSettingPageSize);
		processText = (TextView) findViewById(R.id.tvSettingProcess);
		// Defaults are the ones the readers use: A4 in DetectPDFActivity, black and white in
		// EffectPDFActivity, asking in EditPDFActivity.
		pageSizeText.setText(pageSizeNames[preferences.getInt("pagesize", 1)]);
		processText.setText(processNames[preferences.getInt("process", 1)]);
		CheckBox askQuality = (CheckBox) findViewById(R.id.cbAskQuality);
		// Defaults to true, so quality is asked until the user unticks the box.
		askQuality.setChecked(preferences.getBoolean(SettingsConstants.PREF_QUALITY_FLAG_KEY, true));
		askQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				preferences.putBoolean(SettingsConstants.PREF_QUALITY_FLAG_KEY, checked);
			}
		});
		findViewById(R.id.llPageSize).setOnClickListener(this);
		findViewById(R.id.llProcess).setOnClickListener(this);
		findViewById(R.id.ivBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llPageSize:
			// The default passed here must match the one used in onCreate, so that with nothing
			// stored the marked row agrees with the label.
			showChoiceDialog(getString(R.string.set_pagesize), "pagesize", 1, pageSizeNames, pageSizeIcons, pageSizeText);
			break;
		case R.id.llProcess:
			showChoiceDialog("Processing", "process", 1, processNames, null, processText);
			break;
		case R.id.ivBack:
			finish();
			break;
		}
	}

	// Lists the choices with the stored one marked; a tap stores the chosen index under key.
	private void showChoiceDialog(String title, final String key, int defaultValue, final String[] names,
			int[] icons, final TextView valueText) {
		// Each row is a map with "name", "selected" and, for page sizes only, "image", handed to
		// the adapter.
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < names.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", names[i]);
			if (icons != null) {
				item.put("image", icons[i]);
			}
			// Re-reads the stored value for each row; when that value is in range, exactly one row
			// is marked.
			item.put("selected", i == preferences.getInt(key, defaultValue));
			items.add(item);
		}
		View view = getLayoutInflater().inflate(R.layout.pagesize2, null);
		ListView list = (ListView) view.findViewById(R.id.pagesize_list);
		// Passing null icons is what selects the text-only ProcessAdapter.
		list.setAdapter(icons != null ? new PageSizeAdapter(this, items) : new ProcessAdapter(this, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored through commit(), so other screens read the new value as soon as this
				// returns.
				preferences.putInt(key, position);
				valueText.setText(names[position]);
				// dialog is a field so this listener can reach it; it is assigned below before
				// show(), so it is set by the time a row can be tapped.
				dialog.dismiss();
			}
		});
		// Cancel only closes the dialog; nothing is stored.
		dialog = new AlertDialog.Builder(this).setTitle(title).setView(view)
				.setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}
}
