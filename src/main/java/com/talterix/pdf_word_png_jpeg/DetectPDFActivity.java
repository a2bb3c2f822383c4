/*
 * Lets the user pick the document corners in a shared source image, then hands the chosen
 * quadrilateral to the next screen. A background thread reads MyApplication.sourceBitmap, runs it
 * through GPU closing, sharpening and Canny edge filters, writes the result to a temporary JPEG
 * and asks LibImgFun for eight corner coordinates. A message to messageHandler then maps those
 * corners onto a preview that fits the layout and places a CropQuadView in it. The processing flag
 * links the worker, the UI handler, the buttons and bitmap release. Save divides the points by the
 * preview scale and passes them, along with rotation through MyApplication, to EffectPDFActivity.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.appxy.tools.LibImgFun;
import com.talterix.pdf_word_png_jpeg.adapter.PageSizeAdapter;
import com.talterix.pdf_word_png_jpeg.customviews.CropQuadView;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.BitmapUtils;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.extension.GPUImageWrapper;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat", "ClickableViewAccessibility" })
public class DetectPDFActivity extends Activity{
	private TextView pageSizeText;
	private ImageView saveButton, cancelButton, cropSelectorButton, rotateButton;
	private int[] pageSizeIcons;
	private String[] pageSizeNames;
	// Index into pageSizeIcons and pageSizeNames, read from preferences in initData with a default
	// of 1, which is "A4" in pageSizeNames.
	private int pageSizeIndex;

	// Both hold four x,y pairs in the order top-left, top-right, bottom-right, bottom-left:
	// detectedCorners in detection-image coordinates from the native call, cornerPoints in source
	// and then preview coordinates.
	private int[] detectedCorners, cornerPoints;
	private Point topLeft, topRight, bottomRight, bottomLeft;
	private HashMap<String, Object> currentItem;
	private ArrayList<HashMap<String, Object>> pageSizeItems;
	// Either a downscaled copy of the source or, when the source already fits the layout, the very
	// same object as MyApplication.sourceBitmap.
	private Bitmap previewBitmap;

	private LinearLayout imagePreview;
	// Total clockwise degrees applied by the rotate button in steps of 90; it may reach 360 before
	// the next press reduces it.
	private int rotation = 0;

	private FinishReceiver finishReceiver;
	private IntentFilter filter;	
	private PreferenceStore preferences;

	private AlertDialog pageSizeDialog;
	private ProgressDialog progressDialog;
	private Context context;
	private Thread worker;
	private String imagePath;

	private CropQuadView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_detectdoc);	

		context = this;
		// initData must run before registerReceiver and the setText call below, because it creates
		// finishReceiver, filter and pageSizeNames.
		findViews();
		initData();
		setListeners();

		registerReceiver(finishReceiver, filter);
		pageSizeText.setText(pageSizeNames[pageSizeIndex]); 
		startDetection();
		AppHelper.attachBannerAd(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(pageSizeDialog != null) {
				pageSizeDialog.dismiss();
				pageSizeDialog = null;
			}
			// The nested try means a failed unregister is logged without skipping the bitmap
			// release that follows.
			try {
				if(finishReceiver != null) {
					unregisterReceiver(finishReceiver);
				}
			} catch (Exception e) {
				com.crashlytics.android.Crashlytics.logException(e);
				e.printStackTrace();
			}
			// The shared source bitmap is released here and on back, and is set to null so later
			// readers can tell it is gone. While detection still reads it, it is kept.
			if(!processing && MyApplication.sourceBitmap != null && !MyApplication.sourceBitmap.isRecycled()){
				MyApplication.sourceBitmap.recycle();
				MyApplication.sourceBitmap = null;
			}
			if(previewBitmap != null && !previewBitmap.isRecycled()){
				previewBitmap.recycle();
				previewBitmap = null;
			}
		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back releases both bitmaps before finishing, the source only once detection no
			// longer reads it.
			if(!processing && MyApplication.sourceBitmap != null && !MyApplication.sourceBitmap.isRecycled()){
				MyApplication.sourceBitmap.recycle();
				MyApplication.sourceBitmap = null;
			}
			if(previewBitmap != null && !previewBitmap.isRecycled()){
				previewBitmap.recycle();
				previewBitmap = null;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Clears only the reference; a detection thread that is already running keeps going and
		// still posts its result.
		worker = null;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the loading dialog from outliving the window when the activity
		// stops before detection posts back.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void findViews() {
		imagePreview = (LinearLayout)findViewById(R.id.llImagePreview);
		pageSizeText = (TextView)findViewById(R.id.tvPageSize);
		cropSelectorButton = (ImageView)findViewById(R.id.ivCropSelectorFull);
		cancelButton = (ImageView)findViewById(R.id.ivCancel);
		rotateButton = (ImageView)findViewById(R.id.ivRotate);
		saveButton = (ImageView)findViewById(R.id.ivSave);
	}

	private void startDetection() {
		if(!processing) {
			progressDialog = ProgressDialog.show(context, null, getString(R.string.pd_loading_detect));
			// Detection runs off the UI thread; its only outputs are detectedCorners and the
			// message with what 0 sent to messageHandler.
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					processing = true;
					try {
						String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(System.currentTimeMillis()));
						File tempFile= File.createTempFile(timeStamp, ".temp", DetectPDFActivity.this.getExternalCacheDir());
						if(MyApplication.sourceBitmap == null){
							finish();
						}
						// Each filter step makes a new bitmap, so the previous one is recycled
						// right away, keeping only one intermediate alive at a time.
						Bitmap newImg = BitmapUtils.scaleToWidth(MyApplication.sourceBitmap);
						Bitmap finalImg = GPUImageWrapper.processRGBClosing(context, 4, newImg);
						newImg.recycle();
						newImg = finalImg;
						finalImg = GPUImageWrapper.processSharpen(context, 4.0f, newImg);
						newImg.recycle();
						newImg = finalImg;
						finalImg = GPUImageWrapper.processCannyEdgeDetection(context, newImg);
						newImg.recycle();
						// The native routine takes a file path, not a bitmap, so the edge image is
						// saved as a JPEG at quality 85 and the file is deleted after the call.
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
						finalImg.compress(Bitmap.CompressFormat.JPEG, 85, bos);
						bos.flush();
						bos.close();
						finalImg.recycle();
						Thread.sleep(2000);
						detectedCorners = LibImgFun.ImgFunInt(tempFile.getPath());
						tempFile.delete();
						// The source bitmap may have been recycled by back or destroy before this
						// worker set processing; only post to the UI if it still exists.
						if(MyApplication.sourceBitmap != null) {
							Message msg = new Message();
							msg.what = 0;
							messageHandler.sendMessage(msg);
						} else {
							finish();
						}
					} catch (Exception e) {
						com.crashlytics.android.Crashlytics.logException(e);
						e.printStackTrace();
						finish();
					}
				}
			});
			worker.start();
		}
	}

	private void initData() {
		finishReceiver = new FinishReceiver();
		filter = new IntentFilter("");
		pageSizeItems = new ArrayList<HashMap<String, Object>>();
		preferences = new PreferenceStore(this, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
		pageSizeIndex = preferences.getInt("pagesize", 1);
		pageSizeIcons = new int[] {R.drawable.size_letter, R.drawable.size_a4, R.drawable.size_legal, R.drawable.size_a3, R.drawable.size_a5, R.drawable.size_business};
		pageSizeNames = new String[] {"Letter", "A4", "Legal", "A3", "A5", "Business Card"};
		MyApplication.pageSizeIndex = pageSizeIndex;
		// Builds one row map per page size, with exactly one row marked selected when
		// pageSizeIndex is between 0 and 5.
		for(int i = 0; i < 6; i++) {
			currentItem = new HashMap<String, Object>();
			currentItem.put("image", pageSizeIcons[i]);
			currentItem.put("size", pageSizeNames[i]);
			if(i == MyApplication.pageSizeIndex) {
				currentItem.put("selected", true);
			} else {
				currentItem.put("selected", false);
			}
			pageSizeItems.add(currentItem);
		}
		cornerPoints = new int[8];
	}

	private void setListeners() {
		pageSizeText.setOnClickListener(clickListener);
		pageSizeText.setOnTouchListener(touchListener);
		cropSelectorButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		rotateButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
	}

	// Runs on the UI thread. It turns the detected corners into preview coordinates and sets the
	// scale field that Save later divides by.
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
				processing = false;
				// scale detected corners back to the source image width
				float realScale = MyApplication.sourceBitmap.getWidth()/(float)BitmapUtils.DETECT_WIDTH;
				// All eight values at zero are treated as no detection, and the full image outline
				// is used instead. Otherwise each value is multiplied by realScale; for example a
				// source 2000 wide with a detection width of 500 gives 4, so x 120 becomes 480.
				if(detectedCorners[0] == 0 && detectedCorners[1] == 0
						&& detectedCorners[2] == 0 && detectedCorners[3] == 0
						&& detectedCorners[4] == 0 && detectedCorners[5] == 0
						&& detectedCorners[6] == 0 && detectedCorners[7] == 0) {
					cornerPoints[0] = 0;
					cornerPoints[1] = 0;
					cornerPoints[2] = MyApplication.sourceBitmap.getWidth();
					cornerPoints[3] = 0;
					cornerPoints[4] = MyApplication.sourceBitmap.getWidth();
					cornerPoints[5] = MyApplication.sourceBitmap.getHeight();
					cornerPoints[6] = 0;
					cornerPoints[7] = MyApplication.sourceBitmap.getHeight();
				} else {
					for(int i = 0; i < 8; i++) {
						cornerPoints[i] = (int)(detectedCorners[i] * realScale);
					}
				}
				topLeft = new Point(cornerPoints[0], cornerPoints[1]);
				topRight = new Point(cornerPoints[2], cornerPoints[3]);
				bottomRight = new Point(cornerPoints[4], cornerPoints[5]);
				bottomLeft = new Point(cornerPoints[6], cornerPoints[7]);
				// When the source fits the layout it is shown as is, and scale keeps its current
				// value, 1.0 unless an earlier run changed it.
				if(MyApplication.sourceBitmap.getHeight() <= imagePreview.getMeasuredHeight() && MyApplication.sourceBitmap.getWidth() <= imagePreview.getMeasuredWidth()){
					previewBitmap = MyApplication.sourceBitmap;
				} else {
					// Fits by height first, then by width if that overflows. Example: layout
					// 1000x800, source 2000x1000 gives 0.8, but 2000*0.8=1600 exceeds 1000, so
					// scale becomes 0.5 and the preview is 1000x500.
					scale = (float)imagePreview.getMeasuredHeight()/MyApplication.sourceBitmap.getHeight();
					if(MyApplication.sourceBitmap.getWidth() * scale > imagePreview.getMeasuredWidth()){
						scale = (float)imagePreview.getMeasuredWidth()/MyApplication.sourceBitmap.getWidth();
					}
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					try {
						previewBitmap = Bitmap.createBitmap(MyApplication.sourceBitmap, 0, 0, MyApplication.sourceBitmap.getWidth(), MyApplication.sourceBitmap.getHeight(), matrix, true);
					} catch (Exception e) {
						com.crashlytics.android.Crashlytics.logException(e);
						e.printStackTrace();
					}
					// Corners are scaled by the same factor as the preview so they stay on the
					// same image features.
					for(int i = 0; i < 8; i++) {
						cornerPoints[i] = (int)(cornerPoints[i] * scale);
					}
					topLeft = new Point(cornerPoints[0], cornerPoints[1]);
					topRight = new Point(cornerPoints[2], cornerPoints[3]);
					bottomRight = new Point(cornerPoints[4], cornerPoints[5]);
					bottomLeft = new Point(cornerPoints[6], cornerPoints[7]);
				}
				try {
					cropView = new CropQuadView(context, previewBitmap, topLeft, topRight, bottomRight, bottomLeft);
				} catch (Exception e) {
					com.crashlytics.android.Crashlytics.logException(e);
					e.printStackTrace();
				}
				// Called for each detection result, so the crop view is created only after the
				// layout has been measured and the corners are known.
				imagePreview.addView(cropView);
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Set to true by the worker and back to false by messageHandler; while true, clicks are
	// ignored, startDetection does nothing and the source bitmap is not recycled.
	private boolean processing = false;

	// Tracks which of the crop view's two point operations the selector button applies next, and
	// which icon it shows.
	private boolean fitMode = false;
	View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressLint("InflateParams")
		public void onClick(View v) {
			// Every button depends on cropView or previewBitmap, which exist only after detection
			// has posted back.
			if(!processing) {
				switch (v.getId()) {
				case R.id.ivCropSelectorFull:
					if(fitMode) {
						cropSelectorButton.setImageResource(R.drawable.full_selector);
						cropView.restorePoints();
						fitMode = false;
					} else {
						cropSelectorButton.setImageResource(R.drawable.fit_selector);
						cropView.resetPoints();
						fitMode = true;
					}
					break;
				case R.id.tvPageSize:			
					View pageSizeView = getLayoutInflater().inflate(R.layout.pagesize2, null);
					pageSizeDialog = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.set_pagesize))
					.setView(pageSizeView)
					.setNegativeButton(getString(R.string.cancel), null)
					.create();
					pageSizeDialog.show();
					ListView pageSizeList = (ListView)pageSizeView.findViewById(R.id.pagesize_list);

					final PageSizeAdapter adapter = new PageSizeAdapter(context, pageSizeItems);
					pageSizeList.setAdapter(adapter);
					// Selection updates the label and MyApplication.pageSizeIndex, clears the flag
					// on all six rows, marks the chosen row and closes the dialog.
					pageSizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							pageSizeText.setText(pageSizeNames[position]);
							MyApplication.pageSizeIndex = position;
							for(int i = 0; i < 6; i++) {
								pageSizeItems.get(i).put("selected", false);
							}
							pageSizeItems.get(position).put("selected", true);
							adapter.notifyDataSetChanged();
							if(pageSizeDialog != null) {
								pageSizeDialog.dismiss();
							}
						}
					});
					break;
				case R.id.ivCancel:
					finish();
					break;
				case R.id.ivRotate:
					// Reduces 360 back to 0 so the 0/180 test below sees the current orientation.
					rotation = rotation%360;
					// Factor that makes the preview height fit the layout width once the view is
					// turned sideways; for example width 1000 and preview height 1250 give 0.8.
					float ivScale = (float)imagePreview.getMeasuredWidth()/previewBitmap.getHeight();
					// From 90 or 270 the turn returns to upright, so the scale goes from ivScale
					// back to 1; from 0 or 180 it goes from 1 to ivScale.
					if(rotation != 0 && rotation != 180){
						ObjectAnimator animRotation = ObjectAnimator.ofFloat(cropView, "rotation", rotation, rotation+90);
						ObjectAnimator scaleX = ObjectAnimator.ofFloat(cropView, "scaleX", ivScale, 1.0f);
						ObjectAnimator scaleY = ObjectAnimator.ofFloat(cropView, "scaleY", ivScale, 1.0f);

						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.play(animRotation).with(scaleX).with(scaleY);
						animatorSet.start();
					} else {
						ObjectAnimator animRotation = ObjectAnimator.ofFloat(cropView, "rotation", rotation, rotation+90);
						ObjectAnimator scaleX = ObjectAnimator.ofFloat(cropView, "scaleX", 1.0f, ivScale);
						ObjectAnimator scaleY = ObjectAnimator.ofFloat(cropView, "scaleY", 1.0f, ivScale);

						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.play(animRotation).with(scaleX).with(scaleY);
						animatorSet.start();
					}
					rotation = rotation+90;
					break;
				case R.id.ivSave:
					// Points come from the crop view in preview coordinates; dividing by scale
					// maps them back to the source, for example 250 at scale 0.5 becomes 500.
					int[] data = cropView.getPoint();
					for(int i = 0; i < data.length; i++){
						data[i] = (int)(data[i]/scale);
					}
					Intent intent = new Intent(context, EffectPDFActivity.class);
					intent.putExtra("path", imagePath);
					intent.putExtra("data", data);
					// The modulo maps the 360 reached after four presses back to 0 for the next
					// screen.
					MyApplication.rotationAngle = rotation%360;
					startActivity(intent);
					break;
				}
			}

		}
	};

	// Preview-to-source ratio set in messageHandler and divided out on Save; it stays 1.0 when the
	// source is shown unscaled.
	private float scale = 1.0f;

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(getResources().getColor(R.color.press_color));
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			// Returning false lets the click listener still receive the tap after the press
			// highlight is drawn.
			return false;
		}
	};

	// Closes this screen on any broadcast that matches filter.
	public class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
}
