/*
 * Straightens a page image and applies a color, grayscale or adaptive-threshold look to it before
 * it is saved. The corners arrive as the "data" int array extra. processImage writes
 * MyApplication.sourceBitmap to a cache file and has LibImgFun.Transfer write the corrected page
 * to tempImagePath. Every effect then runs on its own worker thread: it decodes that file again,
 * replaces sourceBitmap, builds a scaled previewBitmap through _previewMatrix and posts a message
 * to the handler. The handler closes the dialog, clears busy and shows the preview. Saving either
 * passes both bitmaps through MyApplication to SavePhotoActivity, or writes a numbered JPEG into
 * MyApplication.folderPath and reopens EditPDFActivity.
 */
package com.talterix.pdf_word_png_jpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appxy.tools.LibImgFun;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.extension.GPUImageFastAdaptiveThresholdFilter;
import jp.co.cyberagent.android.gpuimage.extension.GPUImageWrapper;

@SuppressLint({"SimpleDateFormat", "HandlerLeak"})
public class EffectPDFActivity extends Activity implements View.OnClickListener {
    // Full-size result of the latest effect, replaced by each worker. saveImage writes it to disk
    // or hands it to SavePhotoActivity.
    Bitmap sourceBitmap;
    // Scaled copy of sourceBitmap made by updatePreview; it is the bitmap the handler puts into
    // previewView.
    Bitmap previewBitmap;
    ImageViewTouch previewView;
    ImageView btnSave;
    ImageView btnGray;
    ImageView btnColor;
    ImageView btnBw;
    private LinearLayout bwOptionsLayout;
    ImageView bwOption1;
    ImageView bwOption2;
    ImageView bwOption3;
    ImageView bwOption4;
    ImageView bwOption5;
    // Corner values from the "data" extra, passed unchanged to LibImgFun.Transfer.
    int[] corners;
    boolean saveToFolder;
    // Cache-dir JPEG named after the second initState ran. Transfer writes it once, and each later
    // effect decodes it again, so effects start from the corrected page rather than from one
    // another's output.
    String tempImagePath;
    // Set by writeTempFile to the temp file holding the original image. It stays null if that
    // write fails.
    String tempSourcePath;
    // Unselected icons for the five threshold options. The index matches _selectedIcons and
    // _selectedIndex, from 0 for bwOption1 to 4 for bwOption5.
    int[] _icons = {R.drawable.grayscal5, R.drawable.grayscal4, R.drawable.grayscal3, R.drawable.grayscal2,
            R.drawable.grayscal1};
    int[] _selectedIcons = {R.drawable.grayscal5_2, R.drawable.grayscal4_2, R.drawable.grayscal3_2, R.drawable.grayscal2_2,
            R.drawable.grayscal1_2};
    // Index 2 is bwOption3, the option tied to BLURSIZE_BASE, which is also the threshold
    // processImage applies in mode 1.
    int _selectedIndex = 2;
    // Preview area measured in processImage. It is read only there, to build _previewMatrix.
    int _viewWidth;
    int _viewHeight;
    // Read from the "process" preference, default 1: 1 means adaptive threshold, above 1
    // grayscale, and 0 or below leaves the corrected colors as they are.
    int _processMode;
    ProgressDialog _progressDialog;
    // Option view currently showing its selected icon. Before another option is chosen, it is
    // reset to _icons[_selectedIndex].
    ImageView _selectedOption;
    // Scale-only matrix built in processImage and reused by every later updatePreview call, so all
    // previews share one fit.
    Matrix _previewMatrix;
    Context _context;
    // Last worker started. The handler and the Back key clear this reference.
    Thread workerThread;
    // Registered in onCreate and unregistered in onDestroy; a matching broadcast closes this
    // screen.
    FinishReceiver finishReceiver;
    IntentFilter filter;
    private PreferenceStore prefStore;
    // Orders file names by the three-digit sequence number before ".jpg"
    Comparator<String> fileNameComparator = new Comparator<String>() {

        // Takes the three characters before ".jpg", so a name ending "…005.jpg" gives "005". Plain
        // string order equals numeric order only because the sequence is always zero-padded to
        // three digits.
        public int compareFileNames(String file1, String file2) {
            String left = file1.substring(file1.length() - 7, file1.length() - 4);
            String right = file2.substring(file2.length() - 7, file2.length() - 4);
            return left.compareTo(right);
        }

        @Override
        public int compare(String file1, String file2) {
            return compareFileNames(file1, file2);
        }
    };
    // Created while the activity is constructed, so it runs on the main thread and may touch
    // views. Message 0 follows processImage; 1 follows color, gray, threshold or a failed save; 2
    // follows a successful folder save.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clearing busy here, on the main thread, is what lets the buttons start another
                // worker.
                case 0: {
                    if (_progressDialog != null) {
                        _progressDialog.dismiss();
                    }

                    busy = false;
                    workerThread = null;

                    // If the worker failed before updatePreview produced a new bitmap, the
                    // previous preview is shown again.
                    previewView.setImageBitmap(previewBitmap);
                }
                break;

                // Does the same as case 0; it is kept separate for the effect and save-failure
                // paths.
                case 1: {
                    if (_progressDialog != null) {
                        _progressDialog.dismiss();
                    }

                    busy = false;
                    workerThread = null;

                    previewView.setImageBitmap(previewBitmap);
                }
                break;

                // Only a successful folder save sends this message, so the page list is refreshed
                // and the editor reopened.
                case 2: {
                    if (_progressDialog != null) {
                        _progressDialog.dismiss();
                    }
                    busy = false;
                    workerThread = null;

                    // 打开EditPDFActivity。
                    MyApplication.pageAdded = true;
                    MyApplication.refreshRequired = true;

                    // Stores false under a key that is itself the folder path saved as
                    // "folder_path", or the text "null" when that key is absent.
                    prefStore.putBoolean(prefStore.getString("folder_path", "null"), false);

                    Intent intent = new Intent(_context, EditPDFActivity.class);
                    // With CLEAR_TOP, if EditPDFActivity is already in the task, the activities
                    // above it, this one included, are finished.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            }
            super.handleMessage(msg);

        }
    };
    boolean busy = false;
    boolean bwPanelVisible = true;

    // Must run after bindViews, because every field used here is only assigned there.
    private void bindClickListeners() {
        this.btnBw.setOnClickListener(this);
        this.btnGray.setOnClickListener(this);
        this.btnColor.setOnClickListener(this);
        this.btnSave.setOnClickListener(this);
        this.bwOption1.setOnClickListener(this);
        this.bwOption2.setOnClickListener(this);
        this.bwOption3.setOnClickListener(this);
        this.bwOption4.setOnClickListener(this);
        this.bwOption5.setOnClickListener(this);

    }

    // The five option views are found inside bwOptionsLayout, so the layout must hold them under
    // that container.
    private void bindViews() {
        this.previewView = (ImageViewTouch) findViewById(R.id.ivProcessImage);
        this.btnSave = (ImageView) findViewById(R.id.ivSave);
        this.btnGray = (ImageView) findViewById(R.id.ivProcessGray);
        this.btnColor = (ImageView) findViewById(R.id.ivProcessColor);
        this.btnBw = (ImageView) findViewById(R.id.ivProcessBw);
        this.bwOptionsLayout = (LinearLayout) findViewById(R.id.llForBwEffects);
        this.bwOption1 = (ImageView) bwOptionsLayout.findViewById(R.id.ivBw1);
        this.bwOption2 = (ImageView) bwOptionsLayout.findViewById(R.id.ivBw2);
        this.bwOption3 = (ImageView) bwOptionsLayout.findViewById(R.id.ivBw3);
        this.bwOption4 = (ImageView) bwOptionsLayout.findViewById(R.id.ivBw4);
        this.bwOption5 = (ImageView) bwOptionsLayout.findViewById(R.id.ivBw5);
    }

    // The intent must carry extras with a "data" array; without extras, getExtras() returns null
    // and the call fails. tempImagePath is fixed here for the life of the screen.
    private void initState() {
        finishReceiver = new FinishReceiver();
        filter = new IntentFilter("");
        prefStore = new PreferenceStore(this, SettingsConstants.PREF_NAME, Context.MODE_PRIVATE);
        _processMode = prefStore.getInt("process", 1);
        corners = getIntent().getExtras().getIntArray("data");
        saveToFolder = MyApplication.saveToFolder;
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = dateFormat.format(stamp);
        tempImagePath = this.getExternalCacheDir() + "/" + date + ".jpg";
    }

    // Color means the corrected page with no filter: it decodes tempImagePath, rebuilds the
    // preview and sends message 1. It collapses the threshold panel and unmarks the selected
    // option, but keeps _selectedIndex.
    private void runColorProcess() {
        if (!busy) {

            btnBw.setImageResource(R.drawable.bw);
            _selectedOption.setImageResource(_icons[_selectedIndex]);
            bwOptionsLayout.setVisibility(View.GONE);
            bwPanelVisible = false;

            _progressDialog = ProgressDialog.show(_context, null, getString(R.string.processing));

            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    busy = true;

                    sourceBitmap = BitmapFactory.decodeFile(tempImagePath);
                    updatePreview();

                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });

            workerThread.start();
        }
    }

    // Grayscale works on a fresh decode of tempImagePath. The decoded input is freed only after
    // updatePreview has read sourceBitmap.
    private void runGrayProcess() {
        if (!busy) {

            btnBw.setImageResource(R.drawable.bw);
            _selectedOption.setImageResource(_icons[_selectedIndex]);
            bwOptionsLayout.setVisibility(View.GONE);
            bwPanelVisible = false;

            _progressDialog = ProgressDialog.show(_context, null, getString(R.string.processing));

            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        busy = true;

                        Bitmap bitmap = BitmapFactory.decodeFile(tempImagePath);
                        sourceBitmap = GPUImageWrapper.processGrayscale(_context, bitmap);

                        updatePreview();

                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        com.crashlytics.android.Crashlytics.logException(e);
                        e.printStackTrace();
                        // Sending message 1 even on failure keeps the progress dialog from staying
                        // open.
                        handler.sendEmptyMessage(1);
                    }
                }
            });

            workerThread.start();
        }
    }

    // Does nothing while a worker is running. Without folder mode, the bitmaps travel through
    // MyApplication's static fields to SavePhotoActivity; in folder mode, sourceBitmap is written
    // as the next page file.
    private void saveImage() {
        if (!busy) {

            if (!MyApplication.saveToFolder) {
                // SavePhotoActivity reads these shared fields, so they must be set before it
                // starts.
                MyApplication.previewBitmap = previewBitmap;
                MyApplication.processedBitmap = sourceBitmap;

                startActivity(new Intent(_context, SavePhotoActivity.class));
            } else {
                _progressDialog = ProgressDialog.show(_context, null, getString(R.string.saving));

                workerThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // A page name is 14 timestamp digits, then MyApplication.pageSizeIndex,
                        // then a three-digit sequence. That makes 18 digits when the index is a
                        // single digit, which is what the pattern below selects.
                        String folderPath = MyApplication.folderPath;
                        String imgName = "";
                        // A folder with no numbered page gets the first page name of a new
                        // document.
                        String finalImgName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Timestamp(System.currentTimeMillis()))
                                + MyApplication.pageSizeIndex + "000.jpg";
                        int nextNumber = 0;
                        File folder = new File(folderPath);
                        String[] fileNames = folder.list();
                        ArrayList<String> pageNames = new ArrayList<String>();
                        for (String file : fileNames) {
                            // In the pattern the dot is a regex wildcard, so any single character
                            // may stand before "jpg".
                            if (file.matches("[0-9]{18}.jpg")) {
                                pageNames.add(file);
                            }
                        }
                        // A new name is only built when at least one matching file exists.
                        if (fileNames.length > 0 && pageNames.size() > 0) {
                            // The sort only looks at the last three digits, so after it the last
                            // element holds the highest sequence and the first the lowest.
                            Collections.sort(pageNames, fileNameComparator); // 排序。

                            imgName = pageNames.get(pageNames.size() - 1);
                            // Characters 15 to 17 are the sequence; character 14 is the page-size
                            // digit. A last page ending "004" gives nextNumber 5.
                            nextNumber = Integer.parseInt(imgName.substring(15, 18)) + 1;

                            // The 14-digit prefix is taken from the first page, so the new page
                            // joins that document's prefix rather than a new timestamp.
                            imgName = pageNames.get(0);

                            // Pads to three digits: 5 becomes "005", 42 becomes "042", and 100 is
                            // written as is.
                            if (nextNumber >= 10) {
                                if (nextNumber < 100) {
                                    finalImgName = imgName.substring(0, 14) + MyApplication.pageSizeIndex + "0"
                                            + nextNumber + ".jpg";
                                } else {
                                    finalImgName = imgName.substring(0, 14) + MyApplication.pageSizeIndex + nextNumber
                                            + ".jpg";
                                }
                            } else {
                                finalImgName = imgName.substring(0, 14) + MyApplication.pageSizeIndex + "00" + nextNumber
                                        + ".jpg";
                            }
                        }

                        // Written at JPEG quality 100 into the folder, so the new name must not
                        // collide with an existing page.
                        File imgFile = new File(folderPath + "/" + finalImgName);

                        try {
                            OutputStream os;
                            os = new BufferedOutputStream(new FileOutputStream(imgFile));
                            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.flush();
                            os.close();

                            Thread.sleep(1000);
                            Message msg = new Message();
                            msg.what = 2;

                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            com.crashlytics.android.Crashlytics.logException(e);
                            e.printStackTrace();
                            // A failed write sends message 1, so the dialog closes and the screen
                            // stays open without reopening the editor.
                            handler.sendEmptyMessage(1);
                        }
                    }
                });

                workerThread.start();
            }
        }
    }

    // Finishes the outer activity instance whenever a broadcast matching filter arrives.
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            EffectPDFActivity.this.finish();
        }

    }

    // First pass over the page, started from onCreate once the preview is laid out. It writes the
    // original to a temp file, has Transfer produce the corrected page and decodes it. It then
    // builds _previewMatrix and applies the effect chosen by _processMode, and sends message 0
    // whether it succeeds or fails.
    public void processImage() {
        if (!busy) {
            _progressDialog = ProgressDialog.show(_context, null, getString(R.string.processing));

            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        busy = true;
                        // Sets tempSourcePath, which Transfer reads next.
                        writeTempFile();
                        try {
                            // A failure here is only logged. Decoding still goes on from whatever
                            // tempImagePath holds, and a null bitmap then fails at getWidth and is
                            // caught by the outer handler, which closes the dialog.
                            LibImgFun.Transfer(tempSourcePath, corners, tempImagePath, MyApplication.rotationAngle);
                        } catch (Exception e) {
                            com.crashlytics.android.Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                        sourceBitmap = BitmapFactory.decodeFile(tempImagePath);
                        // Twenty-four pixels of width are held back from the measured view width.
                        _viewWidth = previewView.getMeasuredWidth() - 24;
                        _viewHeight = previewView.getMeasuredHeight();

                        // Finds the largest scale that fits both sides. For 2000x1000 in a
                        // 1056x1200 area: 1056/2000 = 0.528, and the height becomes 528, which
                        // fits. For 1000x3000: 1200/3000 = 0.4, and the width becomes 400, which
                        // fits.
                        float scale;

                        if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
                            scale = (float) _viewWidth / sourceBitmap.getWidth();

                            if (sourceBitmap.getHeight() * scale > _viewHeight) {
                                scale = (float) _viewHeight / sourceBitmap.getHeight();
                            }

                            _previewMatrix = new Matrix();
                            _previewMatrix.postScale(scale, scale);
                        } else {
                            scale = (float) _viewHeight / sourceBitmap.getHeight();

                            if (sourceBitmap.getWidth() * scale > _viewWidth) {
                                scale = (float) _viewWidth / sourceBitmap.getWidth();
                            }

                            _previewMatrix = new Matrix();
                            _previewMatrix.postScale(scale, scale);
                        }

                        // Mode 0 or below matches neither branch and keeps the corrected colors.
                        if (_processMode > 1) {
                            sourceBitmap = GPUImageWrapper.processGrayscale(_context, sourceBitmap);
                        } else if (_processMode == 1) {
                            // Uses BLURSIZE_BASE, the same blur the middle option applies, so the
                            // preselected bwOption3 matches this first result.
                            GPUImageFastAdaptiveThresholdFilter thresholdFilter = new GPUImageFastAdaptiveThresholdFilter(
                                    GPUImageWrapper.eBlurSize.BLURSIZE_BASE.getValue());
                            GPUImage gpuImage = new GPUImage(_context);

                            gpuImage.setFilter(thresholdFilter);
                            sourceBitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                        }

                        updatePreview();

                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        com.crashlytics.android.Crashlytics.logException(e);
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }
            });
            workerThread.start();
        }
    }

    // Does not check busy itself; each caller in onClick checks it first. It frees the previous
    // result bitmaps, including those shared through MyApplication, then thresholds a fresh decode
    // of tempImagePath with the given blur size and sends message 1.
    public void applyThreshold(final GPUImageWrapper.eBlurSize blurSize) {
        // Both ImageLoader caches are emptied before new bitmaps are made.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        _progressDialog = ProgressDialog.show(_context, null, getString(R.string.processing));

        workerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    busy = true;
                    if (sourceBitmap != null) {
                        if (!sourceBitmap.isRecycled()) {
                            sourceBitmap.recycle();
                        }
                        sourceBitmap = null;
                    }
                    if (MyApplication.processedBitmap != null) {
                        if (!MyApplication.processedBitmap.isRecycled()) {
                            MyApplication.processedBitmap.recycle();
                        }

                        MyApplication.processedBitmap = null;
                    }

                    if (MyApplication.previewBitmap != null) {
                        // The shared preview is also the one still shown, until message 1.
                        if (MyApplication.previewBitmap != previewBitmap && !MyApplication.previewBitmap.isRecycled()) {
                            MyApplication.previewBitmap.recycle();
                        }
                        MyApplication.previewBitmap = null;
                    }

                    // Decoding again means thresholds never stack: switching options always starts
                    // from the corrected page.
                    Bitmap decoded = BitmapFactory.decodeFile(tempImagePath);
                    sourceBitmap = GPUImageWrapper.processFastAdaptiveThreshold(_context, blurSize, decoded);
                    // The decoded input is freed only once the filtered result has been assigned.
                    if (decoded != null && !decoded.isRecycled()) {
                        decoded.recycle();
                    }
                    updatePreview();

                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        });
        workerThread.start();
    }

    // Called from worker threads after sourceBitmap is replaced. It makes a filtered, scaled copy
    // through _previewMatrix. If sourceBitmap is null or the copy fails, previewBitmap keeps its
    // old value.
    public void updatePreview() {
        try {
            if (sourceBitmap != null) {
                previewBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        _previewMatrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // createTempFile adds a unique part to the timestamp prefix, so two calls in the same second
    // do not overwrite each other. Failures are only logged and leave tempSourcePath as it was.
    public void writeTempFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = dateFormat.format(new Timestamp(System.currentTimeMillis()));

        File tempDirectory = this.getExternalCacheDir();
        File tempFile;
        try {
            tempFile = File.createTempFile(date, ".temp", tempDirectory);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile));
            // Needs MyApplication.sourceBitmap to be set before this screen starts.
            MyApplication.sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
            tempSourcePath = tempFile.getPath();
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    // Each branch has its own catch, so a failure in one action is logged without ending the app.
    // The threshold options follow one pattern: unmark the old option, mark the new one, record
    // its index and run applyThreshold. The blur sizes are BLURSIZE_2, BLURSIZE_1, BLURSIZE_BASE,
    // BLURSIZE_1M and BLURSIZE_2M for options one to five.
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivProcessBw:
                try {
                    if (!busy) {
                        // Closing the panel only hides it and keeps the current image. Opening it
                        // also selects the middle option and reruns the BASE threshold.
                        if (bwPanelVisible) {
                            bwOptionsLayout.setVisibility(View.GONE);
                            btnBw.setImageResource(R.drawable.bw);
                            bwPanelVisible = false;
                        } else {
                            bwOptionsLayout.setVisibility(View.VISIBLE);
                            btnBw.setImageResource(R.drawable.bw);
                            bwPanelVisible = true;

                            _selectedOption.setImageResource(_icons[_selectedIndex]);
                            bwOption3.setImageResource(_selectedIcons[2]);
                            _selectedOption = bwOption3;
                            _selectedIndex = 2;
                            applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_BASE);
                        }
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivProcessGray:
                try {
                    runGrayProcess();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivProcessColor:
                try {
                    runColorProcess();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivSave:
                try {
                    saveImage();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivBw1:
                try {
                    if (!busy) {
                        _selectedOption.setImageResource(_icons[_selectedIndex]);
                        bwOption1.setImageResource(_selectedIcons[0]);
                        _selectedOption = bwOption1;
                        _selectedIndex = 0;
                        applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_2);
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivBw2:
                try {
                    if (!busy) {
                        _selectedOption.setImageResource(_icons[_selectedIndex]);
                        bwOption2.setImageResource(_selectedIcons[1]);
                        _selectedOption = bwOption2;
                        _selectedIndex = 1;
                        applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_1);
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivBw3:
                try {
                    if (!busy) {
                        _selectedOption.setImageResource(_icons[_selectedIndex]);
                        bwOption3.setImageResource(_selectedIcons[2]);
                        _selectedOption = bwOption3;
                        _selectedIndex = 2;
                        applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_BASE);
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivBw4:
                try {
                    if (!busy) {
                        _selectedOption.setImageResource(_icons[_selectedIndex]);
                        bwOption4.setImageResource(_selectedIcons[3]);
                        _selectedOption = bwOption4;
                        _selectedIndex = 3;
                        applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_1M);
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            case R.id.ivBw5:
                try {
                    if (!busy) {
                        _selectedOption.setImageResource(_icons[_selectedIndex]);
                        bwOption5.setImageResource(_selectedIcons[4]);
                        _selectedOption = bwOption5;
                        _selectedIndex = 4;
                        applyThreshold(GPUImageWrapper.eBlurSize.BLURSIZE_2M);
                    }
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    // Order matters: views are bound before listeners are attached, and initState creates
    // finishReceiver and filter before they are registered.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_effectdocument);
        _context = this;
        AppHelper.attachBannerAd(this);
        bindViews();
        initState();
        bindClickListeners();
        registerReceiver(finishReceiver, filter);

        previewView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);

        // In any mode other than 1, the threshold panel starts hidden and the middle option is
        // shown unselected.
        if (_processMode == 1) {
            _selectedOption = bwOption3;
            bwOption3.setImageResource(_selectedIcons[2]);
        } else {
            _selectedOption = bwOption3;
            bwOption3.setImageResource(_selectedIcons[2]);
            btnBw.setImageResource(R.drawable.bw);
            _selectedOption.setImageResource(_icons[_selectedIndex]);
            bwOptionsLayout.setVisibility(View.GONE);
            bwPanelVisible = false;
        }

        // Processing reads the preview's size, so it begins once the preview has been laid out.
        previewView.post(new Runnable() {
            @Override
            public void run() {
                processImage();
            }
        });

    }

    // unregisterReceiver throws if the receiver was never registered, so the call is wrapped and
    // only logged. Both bitmaps are then recycled and the fields cleared.
    @Override
    protected void onDestroy() {
        try {
            if (finishReceiver != null) {
                unregisterReceiver(finishReceiver);
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the worker reference and closes the screen; onDestroy frees both bitmaps
        // once the screen is gone. The key is consumed so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            workerThread = null;
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Clears ImageLoader's memory cache each time the screen comes back to the front, before the
    // default resume handling runs.
    @Override
    protected void onResume() {
        ImageLoader.getInstance().clearMemoryCache();
        super.onResume();
    }
}
