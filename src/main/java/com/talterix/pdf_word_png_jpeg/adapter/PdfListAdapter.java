/*
 * Lists PDF files with their name, short file size and page count, and gives each row delete,
 * share and view buttons. All rows share three click listeners. getView stores the row index as
 * each button's tag, and each listener parses it back to pick the File from the list. Viewing and
 * sharing hand a FileProvider content URI with read permission to other apps. Deleting asks for
 * confirmation in an AlertDialog before removing the file and its row.
 */
package com.talterix.pdf_word_png_jpeg.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.pdf_word_png_jpeg.R;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PdfListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<File> files;
	/**
	 * The most recent delete confirmation, dismissed by either of its buttons.
	 */
	private AlertDialog deleteDialog;

	public PdfListAdapter(Context context, ArrayList<File> files) {

		this.files = files;
		this.context = context;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// First use inflates the row and caches its six views in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.raw_pdf, parent, false);

			holder.nameText = (TextView) convertView.findViewById(R.id.tvPdfname);
			holder.pageCountText = (TextView) convertView.findViewById(R.id.tvNoOfPage);
			holder.sizeText = (TextView) convertView.findViewById(R.id.tvPdfSize);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.imgDeletePdf);
			holder.shareButton = (ImageView) convertView.findViewById(R.id.imgSharepdf);
			holder.viewButton = (ImageView) convertView.findViewById(R.id.imgPdfView);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		holder.nameText.setText(files.get(position).getName());

		// The listeners are shared, and only the tags below tell them which row was clicked, so
		// the tags are reset on every bind of a recycled row.
		holder.deleteButton.setOnClickListener(deleteListener);
		holder.shareButton.setOnClickListener(shareListener);
		holder.viewButton.setOnClickListener(viewListener);

		holder.deleteButton.setTag(Integer.valueOf(position));
		holder.shareButton.setTag(Integer.valueOf(position));
		holder.viewButton.setTag(Integer.valueOf(position));

		// Formatter.formatShortFileSize turns the byte length into a short, locale-aware string
		// with a unit.
		holder.sizeText.setText(Formatter.formatShortFileSize(context, files.get(position).length()));
		try {
			// iText opens the whole PDF on every bind to count its pages; a file it cannot parse
			// leaves the page label blank.
			PdfReader reader = new PdfReader(files.get(position).getAbsolutePath());
			int pageCount = reader.getNumberOfPages();

			// Two spaces separate the count and the label, e.g. "12  Page"; the label is the same
			// for any count.
			holder.pageCountText.setText(pageCount + "  " + "Page");

		} catch (Exception e) {

			com.crashlytics.android.Crashlytics.logException(e);
			holder.pageCountText.setText("");
			e.printStackTrace();
		}

		return convertView;
	}

	View.OnClickListener deleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				// The tag is the Integer set in getView, read back through toString.
				final int position = Integer.parseInt(v.getTag().toString());

				// The index and file are captured when the dialog opens; the list must not change
				// before confirmation, or position removes a different row.
				final File file = files.get(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Delete");

				builder.setMessage(context.getString(R.string.dialog_delete_titel) + "\n" + file.getName() + " - " + Formatter.formatShortFileSize(context, file.length()));
				// The positive slot carries the cancel label and only closes the dialog; deletion
				// sits on the negative slot below.
				builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (deleteDialog != null) {
							deleteDialog.dismiss();
						}
					}
				});

				builder.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {

							if (file.delete()) {
								Toast.makeText(context, "File was deleted.", Toast.LENGTH_LONG).show();

							} else {
								Toast.makeText(context, "File was not deleted.", Toast.LENGTH_LONG).show();

							}

							// Removing the row shifts every later index, and notifyDataSetChanged
							// rebinds the rows so their button tags match the new positions.
							files.remove(position);
							notifyDataSetChanged();

						} catch (Exception e) {
							com.crashlytics.android.Crashlytics.logException(e);
							e.printStackTrace();
						}
						if (deleteDialog != null) {
							deleteDialog.dismiss();
						}
					}
				});
				deleteDialog = builder.create();
				deleteDialog.show();

			} catch (Exception e) {
				com.crashlytics.android.Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener viewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// FLAG_ACTIVITY_NEW_TASK allows starting the viewer from a context that is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				File file = files.get(Integer.parseInt(v.getTag().toString()));

				// The authority is the application package name plus ".provider", which must match
				// the FileProvider declared for the app; a file outside its configured paths makes
				// getUriForFile throw.
				Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
				intent.setDataAndType(uri, "application/pdf");

				// Grants the receiving viewer read access to the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				context.startActivity(intent);

			} catch (Exception e) {
				// Any failure lands here and shows the same toast, whether no app handles
				// application/pdf or the URI cannot be built.
				com.crashlytics.android.Crashlytics.logException(e);
				Toast.makeText(context, "Please install PDF Reader application!", Toast.LENGTH_SHORT).show();
			}

		}
	};

	View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				final File file = files.get(Integer.parseInt(v.getTag().toString()));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				// Uses the same provider authority as the view action.
				Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The MIME type is chosen by extension; the list holds only PDFs, which take the
				// last branch.
				if (file.getName().endsWith(".gz")) {
					shareIntent.setType("application/x-gzip");
				} else if (file.getName().endsWith(".txt")) {
					shareIntent.setType("text/plain");
				} else {
					shareIntent.setType("application/pdf");
				}

				// The file name goes in both the subject and the text body, for apps that read
				// only one of them.
				shareIntent.putExtra(Intent.EXTRA_TEXT, file.getName());

				// The chooser lets the user pick the target app.
				context.startActivity(Intent.createChooser(shareIntent, "Share"));

			} catch (Exception e) {
				com.crashlytics.android.Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Caches a row's views; the three buttons also carry the row index in their tags.
	 */
	private static class ViewHolder {
		TextView nameText, pageCountText, sizeText;
		ImageView deleteButton, shareButton, viewButton;
	}

}
