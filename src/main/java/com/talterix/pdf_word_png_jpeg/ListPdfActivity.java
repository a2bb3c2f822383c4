/*
 * Lists the PDF files in the app directory, sorted by last-modified time or by name according to a
 * saved preference, and offers a search mode that narrows the list by file name. onCreate binds
 * the views, creates the list, adapter and preference store, and then loads and sorts the files.
 * Each reload clears and refills the same files list and then notifies the adapter. The searching
 * flag decides whether the back button and back key leave search mode or exit. The menu popup
 * re-sorts the shown list in place, stores the chosen order, and links to settings.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.pdf_word_png_jpeg.adapter.PdfListAdapter;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint({"DefaultLocale", "InflateParams", "ClickableViewAccessibility"})
public class ListPdfActivity extends Activity implements View.OnClickListener {
	// adapter that holds the array list items
	PdfListAdapter adapter;
	// array list that holds the file details
	ArrayList<File> files;
	private ListView pdfList;
	// menu popup
	private PopupWindow menuPopup;
	// settings
	private PreferenceStore prefs;
	
	// Search
	private boolean searching;
	private RelativeLayout searchLayout;
	private EditText searchText;
	private ImageView logoView;
	private ImageView backButton;
	private ImageView searchDeleteButton;
	private ImageView searchButton;
	private ImageView settingsButton;
	
	// A value of 0 sorts by last-modified time and any other value sorts by name. It is read from
	// the "sort_type" preference in initData and written by the two sort menu items.
	private int sortType;

	// Time in milliseconds of the back press that last showed the exit toast. It starts at 0, so
	// the first press always shows the toast.
	private long lastBackPressTime;
	
	/**
	 * Bind Views to their respective references
	 */
	private void bindViews() {
		pdfList = (ListView) findViewById(R.id.lvPdflist);
		// Search
	    searchText = (EditText) findViewById(R.id.search_text);
		searchDeleteButton = (ImageView) findViewById(R.id.search_text_delete);
		searchLayout = (RelativeLayout) findViewById(R.id.search_relative);
		settingsButton = (ImageView) findViewById(R.id.main_setlist);
		searchButton = (ImageView) findViewById(R.id.main_search);
		backButton = (ImageView) findViewById(R.id.mainback);
		logoView = (ImageView) findViewById(R.id.mainlogo);
	}

	/**
	 * Bind onClick listeners to buttons and actionable views
	 */
	private void bindClickListeners() {
		settingsButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchDeleteButton.setOnClickListener(this);
	}

	/**
	 * Load the file list from the specified app directory into <i>files</i>
	 * array list
	 */
	private void loadFiles() {
		File pdfDir = new File(AppHelper.APP_DIR);
		// The list is cleared before either branch, so a directory that has just been created
		// leaves the list empty.
		files.clear();
		// if app directory does not exists, create it
		if (!pdfDir.exists()) {
			pdfDir.mkdirs();
		} else {
			// populate the array with pdf files
			File[] allFiles = pdfDir.listFiles();
			// File.listFiles returns null when the path is not a readable directory, and in that
			// case the list stays empty.
			if (allFiles != null) {
				for (File file : allFiles) {
					if (AppHelper.isPdfFile(file)) {
						files.add(file);
					}
				}
			}
		}
	}

	/**
	 * Initializes list items variable
	 */
	private void initData() {
		// Later reloads clear and refill this same instance and then call notifyDataSetChanged,
		// rather than assigning a new list.
		files = new ArrayList<File>();
		adapter = new PdfListAdapter(this, files);
		prefs = new PreferenceStore(this, SettingsConstants.PREF_NAME,
				Context.MODE_PRIVATE);
		// When nothing has been saved yet, the default of 0 selects date order.
		sortType = prefs.getInt("sort_type", 0);
	}

	/**
	 * Creates an inflated {@link PopupWindow} and displays it as a drop down
	 * under Menu Button
	 */
	private void showMenuPopup() {
		// remove current popup window
		if (menuPopup != null) {
			menuPopup = null;
		}

		// menu popup
		LinearLayout menuLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.main_menu_popup, null, false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The popup is half the screen width, so a 1080-pixel-wide display gives 540 pixels. The
		// last argument makes it focusable, so it receives the key events handled below.
		menuPopup = new PopupWindow(menuLayout, dm.widthPixels / 2,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// A touch that reaches the root layout dismisses the popup. Returning false leaves the
		// event unconsumed.
		menuLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (menuPopup != null && menuPopup.isShowing()) {
					if (menuPopup != null) {
						menuPopup.dismiss();
						menuPopup = null;
					}
				}
				return false;
			}
		});

		// get all the buttons on menu popup and bind onclick listeners
		LinearLayout popupLayout = (LinearLayout) menuLayout
				.findViewById(R.id.main_pop_linear);
		menuLayout.findViewById(R.id.llViewas).setVisibility(View.GONE);
		popupLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (menuPopup != null) {
							menuPopup.dismiss();
						}
						break;
					default:
						break;
					}
				}
				return false;

			}
		});

		// view as listener
		TextView mainviewas = (TextView) menuLayout
				.findViewById(R.id.mainviewas);
		mainviewas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// view sort listener
		TextView mainviewsort = (TextView) menuLayout
				.findViewById(R.id.mainviewsort);
		mainviewsort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// sort date listener
		TextView mainorder1 = (TextView) menuLayout.findViewById(R.id.mainorder1);
		mainorder1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current contents of files are sorted, so during a search only the filtered
				// results are reordered. Storing 0 makes later loads in onCreate, resetSearch and
				// searchFiles keep date order.
				Collections.sort(files, dateComparator);
				adapter.notifyDataSetChanged();
				prefs.putInt("sort_type", 0);
				sortType = 0;
				if (menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}
			}
		});

		// sort name listener
		TextView mainorder2 = (TextView) menuLayout.findViewById(R.id.mainorder2);
		mainorder2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works like the date item but stores 1, so later loads sort by name.
				Collections.sort(files, nameComparator);
				adapter.notifyDataSetChanged();
				prefs.putInt("sort_type", 1);
				sortType = 1;
				if (menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}
			}
		});

		// settings listener
		TextView mainset = (TextView) menuLayout.findViewById(R.id.mainset);
		mainset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListPdfActivity.this,
						SettingsActivity.class);
				startActivity(intent);
				if (menuPopup != null) {
					menuPopup.dismiss();
					menuPopup = null;
				}
			}
		});
	}

	/**
	 * Reset the screen by resetting searching if any and clearing the search
	 * text field
	 */
	public void resetSearch() {
		// reset UI
		logoView.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);
		// Clearing the text fires the watchers added in showSearch, which run searchFiles with an
		// empty query and briefly list every PDF before the reload below.
		searchText.setText("");
		searchLayout.setVisibility(View.GONE);
		// hide keyboard
		if (getCurrentFocus() != null) {
			// The keyboard is hidden only when some view has focus, because its window token is
			// needed.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// reset list
		files.clear();
		loadFiles();
		// The same rule as in onCreate, so the full list comes back in the saved order.
		if (sortType == 0) {
			Collections.sort(files, dateComparator);
		} else {
			Collections.sort(files, nameComparator);
		}
		adapter.notifyDataSetChanged();
		searching = false;
	}

	/**
	 * Filters the files in the data model based on the query string
	 * 
	 * @param query
	 *            Query string
	 */
	public void searchFiles(String query) {
		// The query is matched case-insensitively as a substring of the file name, so "Rep"
		// matches "annual_report.pdf". Matches are then narrowed to PDFs and sorted by the saved
		// order.
		files.clear();
		SearchFilter filter = new SearchFilter(query);
		File[] filteredFiles = new File(AppHelper.APP_DIR).listFiles(filter);
		for (int i = 0; i < filteredFiles.length; i++) {
			if (AppHelper.isPdfFile(filteredFiles[i])) {
				files.add(filteredFiles[i]);
			}
		}
		if (sortType == 0) {
			Collections.sort(files, dateComparator);
		} else {
			Collections.sort(files, nameComparator);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Show the search text field and open keyboard
	 */
	public void showSearch() {
		// While this flag is set, the back button and back key call resetSearch instead of
		// exiting.
		searching = true;
		logoView.setVisibility(View.GONE);
		settingsButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);
		searchText.requestFocus();
		InputMethodManager imm = (InputMethodManager) searchText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggling opens the keyboard only if it is currently hidden.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// Every text change, including clears from the delete button and resetSearch, re-runs
		// searchFiles with the whole current text.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					if (editable != null) {
						// INVISIBLE hides the delete button but keeps its space in the layout.
						if (editable.toString().equals("")) {
							searchDeleteButton.setVisibility(View.INVISIBLE);
						} else {
							searchDeleteButton.setVisibility(View.VISIBLE);
						}
						// Any exception during filtering is logged and swallowed, so the list
						// keeps whatever state it reached.
						searchFiles(editable.toString());
					}

				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_search:
			showSearch();
			break;
		case R.id.main_setlist:
			showMenuPopup();
			// showMenuPopup builds a fresh popup on each tap, and that popup is anchored under the
			// menu button.
			menuPopup.showAsDropDown(view, 0, 0);
			break;
		case R.id.mainback:
			if(searching){
				resetSearch();
			} else {
				finish();
			}
			break;
		case R.id.search_text_delete:
			// The watcher reacts to this clear by hiding the delete button and listing all PDFs
			// again.
			searchText.setText("");
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pdflist);
		AppHelper.attachBannerAd(this);
		// bind views
		bindViews();
		// initialize local variables
		initData();
		// bind clicks to actionable views
		bindClickListeners();
		// load file details into <i>files</i>
		loadFiles();
		// sort files according to the saved sort type
		if (sortType == 0) {
			Collections.sort(files, dateComparator);
		} else {
			Collections.sort(files, nameComparator);
		}
		// The adapter is attached only after the files have been loaded and sorted.
		pdfList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Catch and handle back key event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (searching) {
				resetSearch();
			} else {
				// The first press shows the toast and records the time, and a second press within
				// 2500 ms exits. For example, presses at 10000 and 11800 ms differ by 1800, so the
				// app exits. A press at 13000 ms instead differs by 3000, so the toast shows again
				// and the timer restarts.
				if(System.currentTimeMillis() - lastBackPressTime > 2500) {
					Toast.makeText(ListPdfActivity.this, getString(R.string.press_again_to_exit),
							Toast.LENGTH_LONG).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					this.finish();
				}
			}
			// Returning true consumes the back key, so the default handling does not close the
			// activity.
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	Comparator<File> nameComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			// String.compareTo is case-sensitive, so "Zeta.pdf" sorts before "alpha.pdf" because
			// uppercase letters have lower character codes.
			return f1.getName().compareTo(f2.getName());
		}
	};
	
	Comparator<File> dateComparator = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			// Sorts in ascending order, oldest file first.
			return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		}
	};

	// Compares the three characters that end four before the end of each string, so "scan_012.jpg"
	// yields "012". A string shorter than seven characters throws StringIndexOutOfBoundsException.
	public static Comparator<String> suffixComparator = new Comparator<String>() {
		@Override
		public int compare(String str1, String str2) {
			String str1n = str1.substring(str1.length()-7, str1.length()-4);
			String str2n = str2.substring(str2.length()-7, str2.length()-4);
			return str1n.compareTo(str2n);
		}
	};
	
	/**
	 * Filter for search query
	 * 
	 */
	public class SearchFilter implements FilenameFilter {
		private String query;

		public SearchFilter(String filter) {
			// The query is lowercased once here so that accept only has to lowercase the file
			// name. A null filter throws NullPointerException.
			this.query = filter.toLowerCase();
		}

		public boolean accept(File dir, String filename) {
			// An empty query matches every name, because every string contains "".
			return filename.toLowerCase().contains(query);
		}

	}
}
