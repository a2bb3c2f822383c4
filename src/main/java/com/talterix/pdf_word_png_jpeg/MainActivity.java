/*
 * Shows the user's scanned documents and lets them open, search, rename, delete or share them.
 * Each document is a subfolder of AppHelper.DOCUMENTS_DIR that holds page images named with 18
 * digits and a jpg ending. The static documents and selectedDocs lists are shared by every view,
 * menu and dialog, and they change only on the UI thread. Worker threads for delete and share
 * report back through handler. onCreate calls initialize, which creates the folders, binds the
 * views, creates state and then loads documents, in that order. The popup menu switches between
 * grid and list and between date and name sorting, and it saves both choices in preferences.
 */
package com.talterix.pdf_word_png_jpeg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.pdf_word_png_jpeg.adapter.FolderGridAdapter;
import com.talterix.pdf_word_png_jpeg.adapter.FolderListAdapter;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.model.DocumentItem;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.AppInitializer;
import com.talterix.pdf_word_png_jpeg.util.BitmapUtils;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;
import com.crashlytics.android.Crashlytics;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"DefaultLocale", "ClickableViewAccessibility", "InflateParams"})
public class MainActivity extends Activity implements OnClickListener {

	// documents holds every listed document in display order, and both adapters are built on it.
	// selectedDocs holds the items picked in selection mode, always added from documents, so
	// removeAll, remove and indexOf can find them there. initState replaces both lists.
	public static List<DocumentItem> selectedDocs;
	public static List<DocumentItem> documents;

	private LinearLayout contentLayout;

	public ImageView selectionBackButton, editButton, deleteButton, shareButton;
	private long lastBackPressTime;
	private Context context;
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;
	private PopupWindow popupMenu;
	// Holds viewTypeGrid (0) or viewTypeList (1), read from the "list_type" preference. Each
	// refresh path checks it to choose which adapter to notify, so only the adapter of the visible
	// view is used.
	public int viewType;
	private EditText searchText;
	public ImageView clearSearchButton, logoView, searchButton;

	// The share worker fills this with one content URI per merged PDF. Message 3 then reads it and
	// attaches the whole list to the send intent.
	ArrayList<Uri> shareUris;
	private ProgressDialog progressDialog;

	private PreferenceStore preferences;
	// Scratch fields that are reassigned on every folder scan. They carry no state between calls.
	private File folderFile;
	private String[] fileNames;
	private File[] folders;

	public TextView selectCountText, headerText;

	private AlertDialog dialog;

	// A value of 0 sorts by date with the newest first; any other value sorts by name. The menu
	// saves it as "sort_type", and loadDocuments reads it back.
	public static int sortType;

	public static int viewTypeGrid = 0;
	public static int viewTypeList = 1;

	public LinearLayout selectLine, selectLine2;

	// Dates are built as "yyyy-mm-dd" strings, so comparing them as text matches date order.
	// Swapping f1 and f2 puts the newest first, so "1234-05-06" comes before "1234-05-01".
	static Comparator<DocumentItem> byDateDesc = new Comparator<DocumentItem>() {
		@Override
		public int compare(DocumentItem f1, DocumentItem f2) {
			return f2.getDate().compareTo(f1.getDate());
		}
	};

	static Comparator<DocumentItem> byName = new Comparator<DocumentItem>() {
		@Override
		public int compare(DocumentItem f1, DocumentItem f2) {
			// "New Document(" is 13 characters long, so substring(13, length - 1) leaves only the
			// digits. For "New Document(2)" and "New Document(10)" the result is 2 - 10 < 0, so
			// (2) comes first, while plain text order would put (10) first. At most five digits
			// each, so the subtraction cannot overflow.
			if (f1.getName().matches("New Document\\(\\d{1,5}\\)")
					&& f2.getName().matches("New Document\\(\\d{1,5}\\)")) {
				return Integer.parseInt(f1.getName().substring(13,
						f1.getName().length() - 1))
						- Integer.parseInt(f2.getName().substring(13,
								f2.getName().length() - 1));
			}
			// Case-insensitive text order is used whenever either name does not match the numbered
			// pattern. For example, "abc" sorts before "Abd".
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	};

	// A page name is 18 digits plus ".jpg", 22 characters in all. length - 7 to length - 4 picks
	// the last three digits before the extension, so "...007.jpg" sorts before "...012.jpg". The
	// digit strings have equal width, so text order equals numeric order. Temp PDF names have the
	// same length, so the comparator also orders them.
	static Comparator<String> fileNameComparator = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			return s1.substring(s1.length() - 7, s1.length() - 4).compareTo(
					s2.substring(s2.length() - 7, s2.length() - 4));
		}
	};

	private Thread workerThread;

	// Worker threads post here so that adapters, dialogs and the chooser are touched only on the
	// UI thread. Message codes: 0 means deletion finished, 1 means redraw the current view, 3
	// means the share PDFs are ready (arg1 is the number of documents that failed).
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// The delete thread removed the folders; the items leave documents here, on the UI
				// thread that the adapters read from, before the selection and the UI are reset.
				documents.removeAll(selectedDocs);
				selectedDocs.clear();

				if (viewType == viewTypeGrid) {
					gridAdapter.notifyDataSetChanged();
				} else {
					listAdapter.notifyDataSetChanged();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				exitSelectionMode();
				break;

			case 1:
				if (viewType == viewTypeGrid) {
					showGridView();
				} else {
					showListView();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				break;

			// xuat pdf ra shared
			case 3:

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// The finished share thread and the old popup are no longer referenced. The next
				// share or menu tap creates new ones.
				workerThread = null;
				popupMenu = null;

				// arg1 counts documents that produced no PDF. Any failure shows the error text,
				// otherwise the success text. The chooser opens in both cases with whatever URIs
				// were gathered.
				Toast.makeText(context,
						msg.arg1 > 0 ? "Error convert file to PDF!" : getString(R.string.convert_success),
						Toast.LENGTH_LONG).show();

				// ACTION_SEND_MULTIPLE carries the whole URI list in EXTRA_STREAM. The
				// read-permission flag lets the chosen app open the FileProvider URIs.
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_STREAM, shareUris);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setType("application/pdf");
				intent.putExtra(Intent.EXTRA_TEXT, "I am using "
						+ getString(R.string.app_name));

				startActivity(Intent.createChooser(intent, "Export"));
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	public ImageView listMenuButton;
	public RelativeLayout mainLayout;

	// folder name filter
	public class NameContainsFilter implements FilenameFilter {
		private String keyword;

		public NameContainsFilter(String keyword) {
			this.keyword = keyword.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.toLowerCase().contains(keyword);
		}
	}

	// Restores the normal toolbar and hides the keyboard, then rescans every folder from disk.
	// Once enterSearchMode has attached its watcher, setText("") also fires it and refilters with
	// "". The full rescan below then rebuilds documents again. Only the visible adapter is
	// notified; the view itself is not rebuilt.
	public void exitSearchMode() {

		headerText.setVisibility(View.VISIBLE);
		logoView.setVisibility(View.VISIBLE);
		listMenuButton.setVisibility(View.VISIBLE);
		pdfButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);
		searchText.setText("");
		searchLayout.setVisibility(View.GONE);

		// The keyboard is hidden through the focused view's window token, so this is skipped when
		// no view has focus.
		if (((Activity) context).getCurrentFocus() != null) {
			((InputMethodManager) ((Activity) context)
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(((Activity) context)
							.getCurrentFocus().getWindowToken(), 0);
		}

		// A subfolder becomes a document only if it holds at least one file that matches the page
		// pattern. Other files in the folder are ignored. Empty folders are skipped.
		documents.clear();
		File[] folders = new File(AppHelper.DOCUMENTS_DIR).listFiles();

		if (folders != null) {

			for (int i = 0; i < folders.length; ++i) {
				String[] fileNames = folders[i].list();
				ArrayList<String> images = new ArrayList<String>();

				if (fileNames.length > 0) {

					for (int j = 0; j < fileNames.length; ++j) {

						if (fileNames[j].matches("[0-9]{18}.jpg")) {
							images.add(fileNames[j]);
						}
					}

					if (images.size() > 0) {
						Collections.sort(images, fileNameComparator);
						// The item gets the folder name and a date taken from the first eight
						// digits of the first page in fileNameComparator order. For example,
						// "12345678..." becomes "1234-56-78". It also gets the page count, that
						// page's file name and false for selected.
						documents.add(new DocumentItem(folders[i].getName(),
								images.get(0).substring(0, 4) + "-"
										+ images.get(0).substring(4, 6) + "-"
										+ images.get(0).substring(6, 8), images
										.size(), images.get(0), false));
					}
				}
			}
		}

		// The sort follows the current sortType, so the reloaded list keeps the order the user
		// chose.
		if (sortType == 0) {
			Collections.sort(documents, byDateDesc);
		} else {
			Collections.sort(documents, byName);
		}

		if (viewType == viewTypeGrid) {
			gridAdapter.notifyDataSetChanged();
		} else {
			listAdapter.notifyDataSetChanged();
		}

		searchMode = false;
	}

	
	// filter file image
	public void filterDocuments(String keyword) {

		documents.clear();
		folders = new File(AppHelper.DOCUMENTS_DIR)
				.listFiles(new NameContainsFilter(keyword));

		// listFiles returns null if DOCUMENTS_DIR cannot be listed; then nothing matches.
		for (int i = 0; folders != null && i < folders.length; ++i) {
			fileNames = folders[i].list();
			ArrayList<String> images = new ArrayList<String>();

			if (fileNames.length > 0) {

				for (int j = 0; j < fileNames.length; ++j) {

					if (fileNames[j].matches("[0-9]{18}.jpg")) {
						images.add(fileNames[j]);
					}
				}

				if (images.size() > 0) {
					Collections.sort(images, fileNameComparator);
					documents.add(new DocumentItem(folders[i].getName(), images
							.get(0).substring(0, 4)
							+ "-"
							+ images.get(0).substring(4, 6)
							+ "-"
							+ images.get(0).substring(6, 8), images.size(),
							images.get(0), false));
				}
			}
		}

		if (sortType == 0) {
			Collections.sort(documents, byDateDesc);
		} else {
			Collections.sort(documents, byName);
		}

		if (viewType == viewTypeGrid) {
			gridAdapter.notifyDataSetChanged();
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	// Builds the menu popup but does not show it. The main_setlist case in onClick calls
	// showAsDropDown on popupMenu right after this, so this method must run first. Any earlier
	// popup reference is replaced on each call.
	public void showMainMenu() {

		if (popupMenu != null) {
			popupMenu = null;
		}

		View popupView = getLayoutInflater().inflate(
				R.layout.main_menu_popup, null, false);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The popup is half the screen width and as tall as its content. Passing true makes it
		// focusable, so it receives the back key.
		popupMenu = new PopupWindow(popupView, metrics.widthPixels / 2,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A touch on the popup's root view closes it. Returning false leaves the event to normal
		// handling.
		popupView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
					popupMenu = null;
				}
				return false;
			}
		});
		LinearLayout layout = (LinearLayout) popupView
				.findViewById(R.id.main_pop_linear);
		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK)
					popupMenu.dismiss();
				return false;
			}
		});
		TextView viewAsText = (TextView) popupView
				.findViewById(R.id.mainviewas);
		viewAsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		TextView sortByText = (TextView) popupView
				.findViewById(R.id.mainviewsort);
		sortByText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		TextView gridText = (TextView) popupView
				.findViewById(R.id.mainviewgrid);
		gridText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing the current view only closes the menu. Otherwise the content is rebuilt
				// as a grid and "list_type" is saved, so the next load opens the same view.
				if (viewType == viewTypeGrid) {
					popupMenu.dismiss();
					popupMenu = null;
				} else {
					viewType = viewTypeGrid;
					showGridView();
					preferences.putInt("list_type", viewTypeGrid);
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});

		TextView listText = (TextView) popupView
				.findViewById(R.id.mainviewlist);
		listText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewType == viewTypeList) {
					popupMenu.dismiss();
					popupMenu = null;
				} else {
					viewType = viewTypeList;
					showListView();
					preferences.putInt("list_type", viewTypeList);
					popupMenu.dismiss();
					popupMenu = null;
				}
			}
		});

		TextView dateOrderText = (TextView) popupView
				.findViewById(R.id.mainorder1);
		dateOrderText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sorts the shared list in place and notifies the visible adapter. It saves 0 so
				// loadDocuments restores date order next time.
				sortType = 0;
				Collections.sort(documents, byDateDesc);

				if (viewType == viewTypeGrid) {
					gridAdapter.notifyDataSetChanged();
				} else {
					listAdapter.notifyDataSetChanged();
				}

				preferences.putInt("sort_type", 0);
				popupMenu.dismiss();
				popupMenu = null;
			}
		});

		TextView nameOrderText = (TextView) popupView
				.findViewById(R.id.mainorder2);
		nameOrderText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sortType = 1;
				Collections.sort(documents, byName);

				if (viewType == viewTypeGrid) {
					gridAdapter.notifyDataSetChanged();
				} else {
					listAdapter.notifyDataSetChanged();
				}

				preferences.putInt("sort_type", 1);
				popupMenu.dismiss();
				popupMenu = null;
			}
		});

		TextView settingsText = (TextView) popupView.findViewById(R.id.mainset);
		settingsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,
						SettingsActivity.class));
				popupMenu.dismiss();
				popupMenu = null;
			}
		});

		TextView aboutButton = (TextView) popupView
				.findViewById(R.id.about_btn);
		aboutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening a market: URI throws when no app can handle it. The https store page is
				// then tried, and a second failure is ignored.
				String appPackageName = context.getPackageName();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appPackageName)));
				} catch (Exception e) {
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)));
					} catch (Exception e2) {
					}
				}
			}
		});

		TextView moreAppButton = (TextView) popupView
				.findViewById(R.id.more_app_btn);
		moreAppButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String appPackageName = context.getPackageName();
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://search?q=pub:"
							+ AppHelper.PUBLISHER_NAME));
					startActivity(marketIntent);
				} catch (Exception e) {
					try {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri
								.parse("https://play.google.com/store/search?q=pub:"
										+ AppHelper.PUBLISHER_NAME));
						startActivity(marketIntent);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		});
		
		TextView buyProButton = (TextView) popupView
				.findViewById(R.id.buy_pro_btn);
		buyProButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyPro();
			}
		});
	}

	// Keeps the dialog in the dialog field, so the Later button and onDestroy can dismiss it
	// through that field.
	private void BuyPro() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.buy_pro));
		builder.setMessage(getString(R.string.buy_pro_content));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=com.example.pdfscannerpro"));
						startActivity(intent);
					}
				});
		builder.setNegativeButton(getString(R.string.later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MainActivity.this.dialog.dismiss();
					}
				});

		dialog = builder.create();
		dialog.show();
	}

	// Replaces the content with a new two-column grid and a new adapter over documents. Unlike
	// showListView, this keeps selectedDocs as it is.
	public void showGridView() {

		contentLayout.removeAllViews();

		View docsView = inflater.inflate(R.layout.list_gridview, null);
		contentLayout.addView(docsView);

		final GridView grid = (GridView) docsView
				.findViewById(R.id.main_grid);
		grid.setBackgroundResource(R.drawable.main_bg);
		grid.setNumColumns(2);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridAdapter = new FolderGridAdapter(context, documents);
		grid.setAdapter(gridAdapter);

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In selection mode a tap toggles the item. Removing the last selected item leaves
				// selection mode; otherwise the header count is refreshed.
				if (selectMode) {
					if (searchMode) {
						exitSearchMode();
					}
					if (documents.get(position).isSelected()) {
						documents.get(position).setSelected(false);
						gridAdapter.notifyDataSetChanged();

						selectedDocs.remove(documents.get(position));

						if (selectedDocs.isEmpty()) {
							exitSelectionMode();
							selectMode = false;
						} else {
							enterSelectionMode();
						}
					} else {
						documents.get(position).setSelected(true);
						gridAdapter.notifyDataSetChanged();

						selectedDocs.add(documents.get(position));
						enterSelectionMode();
					}
					// The edit button stays visible only with exactly one selection, because
					// renaming works on a single document.
					if (!selectedDocs.isEmpty()) {
						if (selectedDocs.size() <= 1) {
							editButton.setVisibility(View.VISIBLE);
						} else {
							editButton.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					// Outside selection mode a tap opens the document in EditPDFActivity. The
					// MyApplication statics and the "folder_path" preference are set first.
					// reservedHeight is twice the menu button height, so a 48 px button gives 96.
					Intent intent = new Intent(context,
							EditPDFActivity.class);

					MyApplication.reservedHeight = listMenuButton
							.getHeight() * 2;
					MyApplication.defaultFolderName = documents
							.get(position).getName();
					preferences.putString("folder_path",
							documents.get(position).getName());
					MyApplication.currentDocumentIndex = position;
					MyApplication.newDocument = false;

					startActivity(intent);
				}
			}
		});

		// A long press turns on selection mode and toggles the pressed item. Returning true
		// consumes the press, so no normal click follows it.
		grid.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (searchMode) {
					// exitSearchMode reloads the whole list, so the pressed document moves: find it
					// again by name.
					String name = documents.get(position).getName();
					exitSearchMode();
					for (position = 0; !documents.get(position).getName().equals(name); ++position) {
					}
				}
				selectMode = true;
				if (documents.get(position).isSelected()) {
					documents.get(position).setSelected(false);
					gridAdapter.notifyDataSetChanged();

					selectedDocs.remove(documents.get(position));

					if (selectedDocs.isEmpty()) {
						exitSelectionMode();
						selectMode = false;
					} else {
						enterSelectionMode();
					}
				} else {
					documents.get(position).setSelected(true);
					gridAdapter.notifyDataSetChanged();

					selectedDocs.add(documents.get(position));
					enterSelectionMode();
				}
				if (!selectedDocs.isEmpty()) {
					if (selectedDocs.size() <= 1) {
						editButton.setVisibility(View.VISIBLE);
					} else {
						editButton.setVisibility(View.INVISIBLE);
					}
				}
				return true;
			}
		});
	}

	// Builds the list form of the content with a new adapter. It empties selectedDocs and hides
	// the main_layout view inside the inflated layout.
	public void showListView() {

		contentLayout.removeAllViews();
		selectedDocs.clear();

		View docsView = inflater.inflate(
				R.layout.list_listview, null);
		contentLayout.addView(docsView);

		ListView listView = (ListView) docsView
				.findViewById(R.id.main_list);
		docsView.findViewById(R.id.main_layout).setVisibility(
				View.GONE);
		listView.setBackgroundResource(R.drawable.main_bg);

		listAdapter = new FolderListAdapter(context, documents);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (selectMode) {
					if (searchMode) {
						exitSearchMode();
					}
					if (documents.get(position).isSelected()) {
						documents.get(position).setSelected(false);
						listAdapter.notifyDataSetChanged();

						selectedDocs.remove(documents.get(position));

						if (selectedDocs.isEmpty()) {
							exitSelectionMode();
							selectMode = false;
						} else {
							enterSelectionMode();
						}
					} else {
						documents.get(position).setSelected(true);
						listAdapter.notifyDataSetChanged();

						selectedDocs.add(documents.get(position));
						enterSelectionMode();
					}
					if (!selectedDocs.isEmpty()) {
						if (selectedDocs.size() <= 1) {
							editButton.setVisibility(View.VISIBLE);
						} else {
							editButton.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					Intent intent = new Intent(context,
							EditPDFActivity.class);

					MyApplication.reservedHeight = listMenuButton
							.getHeight() * 2;
					MyApplication.defaultFolderName = documents
							.get(position).getName();
					preferences.putString("folder_path",
							documents.get(position).getName());
					MyApplication.currentDocumentIndex = position;
					MyApplication.newDocument = false;

					startActivity(intent);
				}
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (searchMode) {
					// exitSearchMode reloads the whole list, so the pressed document moves: find it
					// again by name.
					String name = documents.get(position).getName();
					exitSearchMode();
					for (position = 0; !documents.get(position).getName().equals(name); ++position) {
					}
				}
				selectMode = true;
				if (documents.get(position).isSelected()) {
					documents.get(position).setSelected(false);
					listAdapter.notifyDataSetChanged();

					selectedDocs.remove(documents.get(position));

					if (selectedDocs.isEmpty()) {
						exitSelectionMode();
						selectMode = false;
					} else {
						enterSelectionMode();
					}
				} else {
					documents.get(position).setSelected(true);
					listAdapter.notifyDataSetChanged();

					selectedDocs.add(documents.get(position));
					enterSelectionMode();
				}
				if (!selectedDocs.isEmpty()) {
					if (selectedDocs.size() <= 1) {
						editButton.setVisibility(View.VISIBLE);
					} else {
						editButton.setVisibility(View.INVISIBLE);
					}
				}
				return true;
			}
		});
	}

	// Performs the full load at startup. It reads the view type and sort order, defaulting to grid
	// and to date, then scans, sorts and builds the matching view. It needs preferences from
	// initState and inflater from findViews.
	public void loadDocuments() {
		documents.clear();
		viewType = preferences.getInt("list_type", viewTypeGrid);
		sortType = preferences.getInt("sort_type", 0);
		folders = (new File(AppHelper.DOCUMENTS_DIR))
				.listFiles();

		if (folders != null) {

			for (int i = 0; i < folders.length; ++i) {
				fileNames = folders[i].list();
				ArrayList<String> images = new ArrayList<String>();

				if (fileNames.length > 0) {

					for (int j = 0; j < fileNames.length; ++j) {

						if (fileNames[j].matches("[0-9]{18}.jpg")) {
							images.add(fileNames[j]);
						}
					}

					if (images.size() > 0) {
						Collections.sort(images, fileNameComparator);
						documents.add(new DocumentItem(folders[i].getName(),
								images.get(0).substring(0, 4) + "-"
										+ images.get(0).substring(4, 6) + "-"
										+ images.get(0).substring(6, 8), images
										.size(), images.get(0), false));
					}
				}
			}
		}

		if (sortType == 0) {
			Collections.sort(documents, byDateDesc);
		} else {
			Collections.sort(documents, byName);
		}

		if (viewType == viewTypeGrid) {
			showGridView();
		} else {
			showListView();
		}
	}

	// tao thu muc trong sdcard
	public void createDirectories() {

		File file = new File(AppHelper.APP_DIR);

		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(AppHelper.DOCUMENTS_DIR);

		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(AppHelper.TEMP_DIR);

		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public boolean searchMode = false;

	// Swaps the toolbar for the search field, focuses the field and toggles the soft keyboard. The
	// watcher runs after each edit. It shows the clear button only for non-empty text and
	// refilters, so typing "a" then "ab" filters twice.
	public void enterSearchMode() {
		searchMode = true;

		logoView.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
		listMenuButton.setVisibility(View.GONE);
		pdfButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);

		searchText.requestFocus();

		((InputMethodManager) searchText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				0, InputMethodManager.HIDE_NOT_ALWAYS);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {

				if (editable.toString().equals("")) {
					clearSearchButton.setVisibility(View.INVISIBLE);
				} else {
					clearSearchButton.setVisibility(View.VISIBLE);
				}

				filterDocuments(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	// selectionActive decides what the back key does. selectMode, below, decides what an item tap
	// does. exitSelectionMode clears both.
	public boolean selectionActive;

	// Called after each toggle, so the count text stays current; three picks show "3". The camera
	// and gallery bar is hidden while actions are shown.
	public void enterSelectionMode() {
		selectionActive = true;

		logoView.setVisibility(View.GONE);
		listMenuButton.setVisibility(View.GONE);
		pdfButton.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
		selectionBackButton.setVisibility(View.VISIBLE);
		selectCountText.setVisibility(View.VISIBLE);
		selectCountText.setText(selectedDocs.size() + "");
		cameraGalleryLayout.setVisibility(View.GONE);

		editButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		selectLine.setVisibility(View.VISIBLE);
		selectLine2.setVisibility(View.VISIBLE);
	}

	boolean selectMode = false;

	// Clears the selected flag of each picked item by finding it in documents, empties
	// selectedDocs and restores the normal toolbar. With nothing selected, the loop does nothing.
	public void exitSelectionMode() {

		selectionActive = false;
		selectMode = false;

		for (int i = 0; i < selectedDocs.size(); ++i) {
			documents.get(documents.indexOf(selectedDocs.get(i)))
					.setSelected(false);

			if (viewType == viewTypeGrid) {
				gridAdapter.notifyDataSetChanged();
			} else {
				listAdapter.notifyDataSetChanged();
			}
		}

		selectedDocs.clear();

		logoView.setVisibility(View.VISIBLE);
		listMenuButton.setVisibility(View.VISIBLE);
		pdfButton.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		headerText.setVisibility(View.VISIBLE);
		selectionBackButton.setVisibility(View.GONE);
		selectCountText.setText("");
		selectCountText.setVisibility(View.GONE);
		selectLine.setVisibility(View.GONE);
		selectLine2.setVisibility(View.GONE);
		cameraGalleryLayout.setVisibility(View.VISIBLE);

		editButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
	}

	// lua chon anh tu thu vien
	public static int PICK_REQUEST_CODE = 101;
	Uri pickedUri;

	// Any returned Intent with data is handled as a picked image. The previous shared bitmap is
	// recycled first so its pixel memory is freed before the new one loads.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			pickedUri = data.getData();

			if (MyApplication.sourceBitmap != null) {
				if (!MyApplication.sourceBitmap.isRecycled())
					MyApplication.sourceBitmap.recycle();
				MyApplication.sourceBitmap = null;
			}

			MyApplication.sourceBitmap = BitmapUtils
					.loadBitmapFromUri(context, data.getData());

			try {
				// The rotation is applied only to landscape bitmaps. For example, a 4000×3000
				// image with orientation 90 becomes 3000×4000, while portrait bitmaps stay as they
				// are. Any exception is logged, and DetectPDFActivity is then not started.
				float rotation = getImageOrientation(pickedUri);

				if (MyApplication.sourceBitmap.getWidth() > MyApplication.sourceBitmap
						.getHeight()) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					MyApplication.sourceBitmap = Bitmap.createBitmap(
							MyApplication.sourceBitmap, 0, 0,
							MyApplication.sourceBitmap.getWidth(),
							MyApplication.sourceBitmap.getHeight(), matrix,
							true);
				}

				startActivity(new Intent(context,
						DetectPDFActivity.class));
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	// Handles every button bound in bindClickListeners by view id. The camera and gallery cases
	// set saveToFolder to false before starting.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMainCamera:
			MyApplication.saveToFolder = false;
			startActivity(new Intent(context,
					CameraPreviewActivity.class));
			break;

		case R.id.ivMainGallery:
			MyApplication.saveToFolder = false;

			try {
				// ACTION_PICK is tried first. If no app handles it, startActivityForResult throws
				// and ACTION_GET_CONTENT is tried instead.
				Intent intentForGallery = new Intent(Intent.ACTION_PICK);
				intentForGallery.setType("image/*");
				startActivityForResult(intentForGallery, PICK_REQUEST_CODE);
			} catch (Exception e) {
				try {
					Intent intentForGallery = new Intent(
							Intent.ACTION_GET_CONTENT);
					intentForGallery.setType("image/*");
					startActivityForResult(intentForGallery, PICK_REQUEST_CODE);
				} catch (Exception e2) {
					Crashlytics.logException(e2);
					e2.printStackTrace();
				}
			}

			break;

		case R.id.ivPdf:
			startActivity(new Intent(MainActivity.this, ListPdfActivity.class));
			break;

		case R.id.main_setlist:
			showMainMenu();
			popupMenu.showAsDropDown(v, 0, 0);
			break;

		case R.id.main_search:
			enterSearchMode();
			break;

		case R.id.mainback:
			exitSearchMode();
			break;

		case R.id.search_text_delete:
			searchText.setText("");
			break;

		case R.id.mainback2:
			exitSelectionMode();
			break;
		case R.id.maindelete:
			showDeleteDialog();
			break;
		case R.id.mainedit:
			showRenameDialog();
			break;
		case R.id.mainshare:
			shareAsPdf();
			break;
		}
	}

	// Returns the orientation in degrees from the MediaStore ORIENTATION column. It returns 0 when
	// the query gives no cursor or not exactly one row, and the cursor is closed on both paths.
	protected int getImageOrientation(Uri imageUri) {
		
		int rotate = 0;
		Cursor cursor = getContentResolver().query(imageUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			rotate = cursor.getInt(0);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return rotate;
	}
	RelativeLayout cameraGalleryLayout;
	ImageView cameraButton, galleryButton;
	// Same store search as the menu item: the market: URI first, then the https page. It takes a
	// View so it can serve as a click handler.
	public void MoreApp(View v) {
		try{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://search?q=pub:" + AppHelper.PUBLISHER_NAME));
			startActivity(marketIntent);
		}catch (Exception e){
			try{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("https://play.google.com/store/search?q=pub:" + AppHelper.PUBLISHER_NAME));
				startActivity(marketIntent);
			}catch (Exception e2){
				e2.printStackTrace();
			}
		}
	}
	
	public void BuyPro(View v) {
		BuyPro();
	}
	
	// The permission request does not block, so initialize runs at once either way. If both
	// permissions are granted later, onRequestPermissionsResult runs initialize again, which
	// rebuilds the lists and the view.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		context = this;
		
		AppHelper.attachBannerAd(this);
				
		AppInitializer.setup(this);

		if (!hasPermissions()){
            requestPermissionsCompat();
        }
        initialize();
	}

	// Dismisses the dialog kept in the field so its window does not outlive the activity.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// The back key ends search first, then selection. Otherwise a first press shows a toast and
	// records the time. A second press within 2500 ms finishes the activity; one at +1000 ms
	// exits, and one at +3000 ms only toasts again. Other keys go to the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchMode){
				exitSearchMode();
			} else if (selectionActive) {
				exitSelectionMode();
			} else {
				if (System.currentTimeMillis() - lastBackPressTime > 2500) {
					Toast.makeText(this, getString(R.string.press_again_to_exit),
							Toast.LENGTH_LONG).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					finish();
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// Needs exactly one selected document, which the edit button's visibility ensures. The field
	// starts with the current name and selects all of it on focus.
	private void showRenameDialog() {

		if (selectedDocs.size() > 1) {
			Toast.makeText(context, getString(R.string.only_one_rename),
					Toast.LENGTH_LONG).show();
		} else {
			final View dialogView = inflater.inflate(R.layout.rename2,
					null);
			((EditText) dialogView.findViewById(R.id.rename_edittext))
					.setSelectAllOnFocus(true);
			((EditText) dialogView.findViewById(R.id.rename_edittext))
					.setText(selectedDocs.get(0).getName());
			dialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.rename))
					.setView(dialogView)
					.setPositiveButton(getString(R.string.save),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									EditText folderNameEdit = (EditText) dialogView
											.findViewById(R.id.rename_edittext);
									// An unchanged name just closes the dialog. A name whose
									// folder already exists only shows a toast, so nothing is
									// overwritten.
									if (folderNameEdit
											.getText()
											.toString()
											.equals(selectedDocs.get(0).getName())) {
										if (dialogInterface != null) {
											dialogInterface.dismiss();
										}
									} else if ((new File(
											AppHelper.DOCUMENTS_DIR
													+ folderNameEdit.getText()
															.toString()))
											.exists()) {
										Toast.makeText(context,
												getString(R.string.file_exists),
												Toast.LENGTH_LONG).show();
									} else {
										File file = new File(
												AppHelper.DOCUMENTS_DIR
														+ selectedDocs.get(0)
																.getName());
										// If renaming the folder on disk fails, the toast shows
										// and the method returns before the list entry changes.
										if (file.exists() && !file.renameTo(new File(
													AppHelper.DOCUMENTS_DIR
															+ folderNameEdit
																	.getText()
																	.toString()))) {
											Toast.makeText(context, "The document could not be renamed.",
													Toast.LENGTH_LONG).show();
											return;
										}

										// The in-memory item is renamed even when the folder was
										// missing on disk, so the list shows the new name either
										// way; a folder that fails to rename keeps its old name.
										documents
												.get(documents
														.indexOf(selectedDocs
																.get(0)))
												.setName(folderNameEdit.getText()
														.toString());

										if (viewType == viewTypeGrid) {
											gridAdapter.notifyDataSetChanged();
										} else {
											listAdapter.notifyDataSetChanged();
										}

										if (dialogInterface != null) {
											dialogInterface.dismiss();
										}

										Toast.makeText(context,
												getString(R.string.save_success),
												Toast.LENGTH_LONG).show();
									}
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									if (dialogInterface != null) {
										dialogInterface.dismiss();
									}
								}
							}).create();

			dialog.show();

			// The keyboard is toggled 100 ms after show() on a timer thread, giving the dialog
			// time to appear first.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer runs this once; cancelling it ends its thread.
					timer.cancel();
					((InputMethodManager) dialog.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInput(
									0,
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 100);
		}
	}

	// Converts each selected document to one PDF in APP_DIR and then shares all of them. The
	// progress dialog can be cancelled, but the worker keeps running and still posts message 3 at
	// the end.
	private void shareAsPdf() {

		progressDialog = ProgressDialog.show(context, null,
				getString(R.string.converting_pdf));
		progressDialog.setCancelable(true);

		shareUris = new ArrayList<Uri>();
		// The worker reads a copy: once the progress is cancelled, the selection can change.
		final List<DocumentItem> docs = new ArrayList<DocumentItem>(selectedDocs);

		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {

				shareUris.clear();

				if (docs.size() > 0) {
					for (DocumentItem documentItem : docs) {
						// TEMP_DIR is emptied before each document. The merge step takes every
						// file in TEMP_DIR, so only this document's pages end up in its PDF.
						File[] tempFiles = new File(AppHelper.TEMP_DIR).listFiles();
						if (tempFiles != null) {
							for (File file : tempFiles) {
								file.delete();
							}
						}
						String folder = AppHelper.DOCUMENTS_DIR + documentItem.getName();

						folderFile = new File(folder);
						String fileNames[] = (new File(folder)).list();
						List<String> files = new ArrayList<String>();

						for (int i = 0; i < fileNames.length; ++i) {
							if (fileNames[i].matches("[0-9]{18}.jpg")) {
								files.add(fileNames[i]);
							}
						}

						Collections.sort(files, fileNameComparator);
						try {
							for (int i = 0; i < files.size(); ++i) {
								Rectangle rectPageSize;
								// The character at index 14 of the page name picks the page size:
								// 0 Letter, 1 A4, 2 Legal, 3 A3, 4 A5, 5 a 241×156 point
								// rectangle, and A4 for any other digit.
								switch (Integer
										.parseInt(files.get(i).substring(14, 15))) {
								case 0:
									rectPageSize = PageSize.LETTER;
									break;
								case 1:
									rectPageSize = PageSize.A4;
									break;
								case 2:
									rectPageSize = PageSize.LEGAL;
									break;
								case 3:
									rectPageSize = PageSize.A3;
									break;
								case 4:
									rectPageSize = PageSize.A5;
									break;
								case 5:
									rectPageSize = new Rectangle(241, 156);
									break;
								default:
									rectPageSize = PageSize.A4;
									break;
								}

								// Each page becomes its own one-page PDF in TEMP_DIR. "<18
								// digits>.jpg" becomes "<18 digits>.pdf", which keeps the name
								// length that fileNameComparator relies on.
								Document pdfDocument = new Document(rectPageSize);
								String imagePath = folder + "/" + files.get(i);
								String imageName = files.get(i);
								String pdfPath = AppHelper.TEMP_DIR + imageName.substring(0, imageName.length() - 4) + ".pdf";

								// The page is decoded and written back as JPEG at quality 100 into
								// memory for the PDF image. The bitmap is recycled right away to
								// free its pixels before the next page.
								Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
								bitmap.recycle();

								Image pdfImage = Image.getInstance(stream.toByteArray());
								PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfPath));

								if (pdfImage != null) {
									// The image keeps its aspect ratio and fits inside the page
									// size minus the four margins, for example within A4's 595×842
									// points less margins.
									pdfImage.scaleToFit(
											pdfDocument.getPageSize().getWidth() - pdfDocument.leftMargin() - pdfDocument.rightMargin(),
											pdfDocument.getPageSize().getHeight() - pdfDocument.topMargin() - pdfDocument.bottomMargin());
									pdfDocument.open();
									pdfDocument.add(pdfImage);
									pdfDocument.close();
								}
							}

							// The temp PDFs are sorted by their page digits, and PdfCopy appends
							// them into APP_DIR plus the document name plus ".pdf". Each reader is
							// closed after its pages are added.
							String tempNames[] = new File(AppHelper.TEMP_DIR).list();
							List<String> pdfNames = new ArrayList<String>();
							for (int i = 0; i < tempNames.length; ++i) {
								pdfNames.add(tempNames[i]);
							}
							Collections.sort(pdfNames, fileNameComparator);

							if (pdfNames.size() > 0) {
								Document document = new Document();
								PdfCopy copy = new PdfCopy(document,
										new FileOutputStream(AppHelper.APP_DIR + documentItem.getName() + ".pdf"));
								document.open();

								for (int i = 0; i < pdfNames.size(); ++i) {
									PdfReader reader = new PdfReader(AppHelper.TEMP_DIR + pdfNames.get(i));
									copy.addDocument(reader);
									reader.close();
								}
								copy.close();
								document.close();
							}

							// A URI is added only when the merged file exists. The authority is
							// the package name plus ".provider".
							File file = new File(AppHelper.APP_DIR + documentItem.getName() + ".pdf");
							if (file.exists()) {
								Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", file);
								shareUris.add(uri);
							}
						} catch (Exception e) {
							Crashlytics.logException(e);
							e.printStackTrace();
						}
					}

					// Posted once after all documents, even if some failed, so the progress dialog
					// always closes; arg1 counts the documents that could not be converted.
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = docs.size() - shareUris.size();
					handler.sendMessage(msg);
				}
			}
		});

		workerThread.start();
	}

	// The order matters. Folders must exist before scanning, views and inflater before building
	// content, and preferences and lists before loadDocuments. Any exception is logged and stops
	// the remaining steps.
	private void initialize() {
        try{
            createDirectories();
            findViews();
            initState();

            bindClickListeners();
            loadDocuments();

            MyApplication.refreshRequired = false;
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
	}
	
	// 2000 matches the code used by requestPermissionsCompat. grantResults follows that request
	// array's order, with camera at index 0 and storage at index 1.
	@Override
    public  void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2000:
                if (grantResults.length > 0) {
                    boolean camera = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean storage = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (camera && storage) {
                        Snackbar.make(mainLayout, "Permission Granted, Now you can access External Storage and Camera.", Snackbar.LENGTH_LONG).show();
                        initialize();
                    } else {
                        Snackbar.make(mainLayout, "Permission Denied, You cannot access External Storage and Camera.", Snackbar.LENGTH_LONG).show();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean showRationaleForCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                            boolean showRationaleForStorage = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            // A denied permission with no rationale to show means the system will
                            // not ask again. In that case the user is told to reinstall, and OK
                            // finishes the activity. Otherwise OK requests both permissions again.
                            if ((!showRationaleForCamera && !camera) || (!showRationaleForStorage && !storage)) {
                                showConfirmDialog("Please reinstall this app and allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            } else {
                                showConfirmDialog("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            2000);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }
	
	// OK runs the given listener, and Cancel always finishes the activity.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }
	
	// Acts only when MyApplication.refreshRequired is set. In search mode, exitSearchMode rescans
	// the disk; otherwise only the visible adapter is notified. The flag is then cleared so later
	// resumes skip this.
	@Override
    protected void onResume() {
        super.onResume();

        if (MyApplication.refreshRequired) {
            if (searchMode) {
                exitSearchMode();
                searchMode = false;
            }

            if (viewType == viewTypeGrid) {
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            } else {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

            MyApplication.refreshRequired = false;
        }
    }

    // Returns true only when both storage and camera are granted. Any exception during the check
    // counts as not granted.
    private boolean hasPermissions(){
        boolean camera = false;
        boolean storage = false;
        try{
            int sto = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cam = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

            camera = cam == PackageManager.PERMISSION_GRANTED;
            storage = sto == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return (camera && storage);
    }

    private void requestPermissionsCompat(){
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2000);
        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

	// Besides finding the views, this creates the inflater that showGridView, showListView and
	// showRenameDialog use, so it must run before loadDocuments.
	private void findViews() {
		headerText = (TextView) findViewById(R.id.tvHeader);
		inflater = LayoutInflater.from(context);
		deleteButton = (ImageView) findViewById(R.id.maindelete);
		shareButton = (ImageView) findViewById(R.id.mainshare);
		editButton = (ImageView) findViewById(R.id.mainedit);
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		selectLine = (LinearLayout) findViewById(R.id.selectline);
		selectLine2 = (LinearLayout) findViewById(R.id.selectline2);
		searchText = (EditText) findViewById(R.id.search_text);
		selectCountText = (TextView) findViewById(R.id.selecttext);
		clearSearchButton = (ImageView) findViewById(R.id.search_text_delete);
		searchLayout = (RelativeLayout) findViewById(R.id.search_relative);
		listMenuButton = (ImageView) findViewById(R.id.main_setlist);
		searchButton = (ImageView) findViewById(R.id.main_search);
		backButton = (ImageView) findViewById(R.id.mainback);
		logoView = (ImageView) findViewById(R.id.mainlogo);
		contentLayout = (LinearLayout) findViewById(R.id.main_linear);
		selectionBackButton = (ImageView) findViewById(R.id.mainback2);
		cameraGalleryLayout = (RelativeLayout) findViewById(R.id.rlCameraGallery);
		cameraButton = (ImageView) findViewById(R.id.ivMainCamera);
		galleryButton = (ImageView) findViewById(R.id.ivMainGallery);
		pdfButton = (ImageView) findViewById(R.id.ivPdf);
	}

	// Sends every header, selection and camera button to this activity's onClick.
	private void bindClickListeners() {
		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		listMenuButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		clearSearchButton.setOnClickListener(this);
		selectionBackButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		pdfButton.setOnClickListener(this);
	}

	private RelativeLayout searchLayout;
	private LayoutInflater inflater;
	private ImageView pdfButton;
	private ImageView backButton;

	// initialize can run twice, and a second run replaces both lists. loadDocuments then builds
	// new adapters on the new documents list.
	private void initState() {
		preferences = new PreferenceStore(this,
                SettingsConstants.PREF_NAME, MODE_PRIVATE);

		documents = new ArrayList<DocumentItem>();
		selectedDocs = new ArrayList<DocumentItem>();
	}

	// The positive slot carries the cancel label and only closes the dialog. The negative slot
	// carries the OK label and starts the deletion.
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete");
		builder.setMessage(getString(R.string.dialog_delete_titel));
		builder.setPositiveButton(R.string.cancel_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closed through the dialog field, which holds this dialog from
						// builder.create().
						if (MainActivity.this.dialog != null) {
							MainActivity.this.dialog.dismiss();
						}
					}
				});

		builder.setNegativeButton(R.string.ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							progressDialog = ProgressDialog.show(context, null,
									getString(R.string.deleting));

							// Folders are deleted off the UI thread. Message 0 then removes the
							// items from documents, clears the selection and refreshes the view
							// on the UI thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									for (int i = 0; i < selectedDocs.size(); ++i) {
										AppHelper.deleteRecursive(new File(
												AppHelper.DOCUMENTS_DIR
														+ selectedDocs.get(i)
																.getName()));
									}
									Message msg = new Message();
									msg.what = 0;
									handler.sendMessage(msg);
								}
							}).start();
						} catch (Exception e) {
							Crashlytics.logException(e);
							e.printStackTrace();
						}
						if (MainActivity.this.dialog != null) {
							MainActivity.this.dialog.dismiss();
						}
					}
				});

		dialog = builder.create();
		dialog.show();
	}
}
