/*
 * Runs a full-screen camera screen that captures a photo, or takes one picked from the gallery,
 * turns it so it is at least as tall as wide, stores it in MyApplication.sourceBitmap and opens
 * DetectPDFActivity to work on it. onCreate wires the views, reads the saved flash mode and
 * registers a receiver that closes the screen. onResume opens the shared static camera, hands it
 * to the CameraPreview view and sets auto focus, and onPause releases it again, so the camera is
 * held only while the screen is in front. The flash button cycles a mode kept in preferences under
 * "flash", which takePicture applies to the camera just before each shot.
 */
package com.talterix.pdf_word_png_jpeg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talterix.pdf_word_png_jpeg.customviews.CameraPreview;
import com.talterix.pdf_word_png_jpeg.model.MyApplication;
import com.talterix.pdf_word_png_jpeg.model.PreferenceStore;
import com.talterix.pdf_word_png_jpeg.util.AppHelper;
import com.talterix.pdf_word_png_jpeg.util.BitmapUtils;
import com.talterix.pdf_word_png_jpeg.util.DebugLog;
import com.talterix.pdf_word_png_jpeg.util.SettingsConstants;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;

/**
 * Camera capture screen. It passes the captured or picked image to DetectPDFActivity through
 * MyApplication.sourceBitmap rather than through the Intent, so that field must be set before the
 * activity is started.
 */
public class CameraPreviewActivity extends Activity implements View.OnClickListener {
    private CameraPreview cameraPreviewView;
    private ImageView flashButton, galleryButton, takePictureButton;
    /**
     * Static, so it is shared across instances; onResume opens it and onPause releases and nulls
     * it, and the capture and focus paths check it for null before use.
     */
    private static Camera camera = null;
    private PreferenceStore preferenceStore;
    private FrameLayout previewLayout;
    /**
     * Set true in onResume when the camera lists FOCUS_MODE_AUTO; takePicture then focuses before
     * shooting instead of shooting at once.
     */
    boolean autoFocusSupported = false;
    /**
     * Starts true and is cleared in onCreate when the device reports no camera flash; while false,
     * the flash button is hidden and takePicture sets no flash mode on the camera.
     */
    private boolean flashSupported = true;
    /**
     * Holds the Uri of the last image picked from the gallery, set in onActivityResult.
     */
    static public Uri selectedImageUri = null;
    /**
     * Flash mode code: takePicture maps 1 to on, 2 to off and 3 to auto, and the flash button
     * cycles 3 to 1 to 2 and back to 3.
     */
    int flashMode = 2;
    private Context context;
    /**
     * Preview size in pixels, set by setupLayout from the screen size minus room for the controls.
     */
    public static int previewWidth;
    public static int previewHeight;
    List<String> supportedFocusModes;
    FinishReceiver receiver;
    IntentFilter intentFilter;
    /**
     * Raw-image callback passed to takePicture; it ignores its data, and only the JPEG callback
     * below does any work.
     */
    Camera.PictureCallback emptyPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    /**
     * JPEG callback: receives the compressed photo bytes, builds the upright bitmap and opens
     * DetectPDFActivity.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Any earlier bitmap is recycled and dropped first, so two full images are not
                // held in memory at once.
                if (MyApplication.sourceBitmap != null) {
                    if (!MyApplication.sourceBitmap.isRecycled()) {
                        MyApplication.sourceBitmap.recycle();
                    }
                    MyApplication.sourceBitmap = null;
                }
                MyApplication.sourceBitmap = BitmapUtils.decodeSampled(data);
                Matrix m = new Matrix();
                // The decoded frame is first turned by 90 degrees; createBitmap with the filter
                // flag set smooths the rotated pixels.
                m.postRotate(90);
                MyApplication.sourceBitmap = Bitmap.createBitmap(MyApplication.sourceBitmap, 0, 0, MyApplication.sourceBitmap.getWidth(), MyApplication.sourceBitmap.getHeight(), m, true);

                // If the image is wider than tall after the first turn, the frame was already
                // upright and the turn is undone. For example, a 3000x4000 decode becomes
                // 4000x3000 after the first turn and 3000x4000 again after the second. The result
                // is always at least as tall as it is wide.
                if (MyApplication.sourceBitmap.getWidth() > MyApplication.sourceBitmap.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    MyApplication.sourceBitmap = Bitmap.createBitmap(MyApplication.sourceBitmap, 0, 0, MyApplication.sourceBitmap.getWidth(), MyApplication.sourceBitmap.getHeight(), matrix, true);
                }


                // DetectPDFActivity reads the bitmap from MyApplication, so it is started only
                // when one exists; any failure is logged to Crashlytics and the screen stays on
                // the preview.
                if (MyApplication.sourceBitmap != null) {
                    startActivity(new Intent(context, DetectPDFActivity.class));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);

                e.printStackTrace();
            }
        }
    };


    /**
     * Attaches this activity as click handler for the three buttons and makes a tap on the preview
     * start an auto focus pass whose result is ignored, so the user can refocus before shooting.
     */
    private void setListeners() {
        takePictureButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        cameraPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (camera != null) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);

                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * method to find out views
     */
    private void findViews() {
        flashButton = ((ImageView) findViewById(R.id.ivFlashLight));
        galleryButton = ((ImageView) findViewById(R.id.ivTakePhotosGallery));
        takePictureButton = (ImageView) findViewById(R.id.ivTakepicture);
        previewLayout = (FrameLayout) findViewById(R.id.flPreviewlayout);
        // The preview view is built in code rather than taken from the layout; onCreate adds it to
        // previewLayout and onResume gives it the camera.
        cameraPreviewView = new CameraPreview(this);

    }

    /**
     * Sizes the preview, creates the finish receiver and its filter, opens the preference store
     * and shows the flash icon for the saved mode; findViews must have run first, since
     * flashButton gets its image here.
     */
    private void setupLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels kept for the button bar: taken from the width in landscape and from the height in
        // portrait, so a 1080x1920 portrait screen gives a 1080x1820 preview.
        int controlsHeight = 100;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewWidth = metrics.widthPixels - controlsHeight;
            previewHeight = metrics.heightPixels;
        } else {
            previewWidth = metrics.widthPixels;
            previewHeight = metrics.heightPixels - controlsHeight;
        }
        receiver = new FinishReceiver();
        intentFilter = new IntentFilter("");
        preferenceStore = new PreferenceStore(this, SettingsConstants.PREF_NAME, MODE_PRIVATE);
        // With no saved value the mode reads as 3 here.
        flashMode = preferenceStore.getInt("flash", 3);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        // Rotation 0 or 180 selects the _horizontal icon set, rotation 90 or 270 the other set.
        boolean isDefaultPortrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;

        // A value outside 1 to 3 leaves the icon from the layout unchanged.
        switch (flashMode) {
            case 1: {
                if (isDefaultPortrait) {
                    flashButton.setImageResource(R.drawable.flash_selector_horizontal);
                } else {
                    flashButton.setImageResource(R.drawable.flash_selector);
                }
            }
            break;
            case 2: {
                if (isDefaultPortrait) {
                    flashButton.setImageResource(R.drawable.flash_selector2_horizontal);
                } else {
                    flashButton.setImageResource(R.drawable.flash_selector2);
                }
            }
            break;
            case 3: {
                if (isDefaultPortrait) {
                    flashButton.setImageResource(R.drawable.flash_selector3_horizontal);
                } else {
                    flashButton.setImageResource(R.drawable.flash_selector3);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Applies the flash mode, then shoots either at once or after a successful focus; the image
     * arrives later in pictureCallback, not as a return value.
     */
    public void takePicture() {
        try {
            if (camera != null) {
                // Flash is set just before each shot, so a mode changed with the button takes
                // effect on the next capture.
                if (flashSupported) {
                    switch (flashMode) {
                        case 2: {
                            Camera.Parameters params = camera.getParameters();
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(params);
                        }
                        break;
                        case 1: {
                            Camera.Parameters params = camera.getParameters();
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            camera.setParameters(params);
                        }
                        break;
                        case 3: {
                            Camera.Parameters params = camera.getParameters();
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            camera.setParameters(params);
                        }
                        break;
                        default:
                            break;
                    }
                }
                // Without auto focus the picture is taken right away.
                if (!autoFocusSupported) {
                    try {
                        camera.takePicture(null, emptyPictureCallback, pictureCallback);
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();

                    }
                } else {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // When focus fails, no picture is taken and nothing is shown; the user
                            // has to press the button again.
                            if (success) {
                                try {
                                    camera.takePicture(null, emptyPictureCallback, pictureCallback);
                                } catch (Exception e) {
                                    Crashlytics.logException(e);

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();

        }
    }

    /**
     * Handles the gallery pick started with request code 1 in onClick, and passes other codes to
     * the superclass; a pick that does not return RESULT_OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        switch (requestCode) {

            case 1: {

                if (resultCode == RESULT_OK) {
                    try {
                        selectedImageUri = imageReturnedIntent.getData();

                        // The old bitmap is freed before the new one is loaded, as in
                        // pictureCallback.
                        if (MyApplication.sourceBitmap != null) {
                            if (!MyApplication.sourceBitmap.isRecycled()) {
                                MyApplication.sourceBitmap.recycle();
                            }
                            MyApplication.sourceBitmap = null;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();
                    }
                    try {
                        MyApplication.sourceBitmap = BitmapUtils.loadBitmapFromUri(context, imageReturnedIntent.getData());

                        if (MyApplication.sourceBitmap != null) {
                            // Wide gallery images are turned 90 degrees so they are taller than
                            // wide like camera shots, e.g. 4000x3000 becomes 3000x4000; images
                            // that are already tall are kept as they are.
                            if (MyApplication.sourceBitmap.getWidth() > MyApplication.sourceBitmap.getHeight()) {
                                Matrix m = new Matrix();
                                m.postRotate(90);
                                MyApplication.sourceBitmap = Bitmap.createBitmap(MyApplication.sourceBitmap, 0, 0, MyApplication.sourceBitmap.getWidth(), MyApplication.sourceBitmap.getHeight(), m, true);
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();
                    }
                    try {
                        // Blocks the main thread for 300 ms before opening DetectPDFActivity, which
                        // only opens when the bitmap was loaded.
                        Thread.sleep(300);
                        if (MyApplication.sourceBitmap != null) {
                            startActivity(new Intent(context, DetectPDFActivity.class));
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();

                    }
                }
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                break;
        }
    }

    /**
     * Dispatches by view id: the gallery button opens an image picker, the flash button steps to
     * the next flash mode and saves it, and the shutter button calls takePicture.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTakePhotosGallery: {
                try {
                    // ACTION_PICK is tried first; if starting it throws, ACTION_GET_CONTENT with
                    // the same image type and request code is started instead, and a throw from
                    // that one is not caught here.
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);

                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
            }
            break;
            case R.id.ivFlashLight: {

                // While flash is unsupported the button is hidden and taps change nothing.
                if (flashSupported) {
                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay();

                    boolean isDefaultPortrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;

                    // Each case shows the icon of the next mode and saves that mode: 3 (auto) goes
                    // to 1 (on), 2 (off) to 3 (auto), and 1 (on) to 2 (off).
                    switch (flashMode) {
                        case 3: {
                            if (isDefaultPortrait) {
                                flashButton.setImageResource(R.drawable.flash_selector_horizontal);
                            } else {
                                flashButton.setImageResource(R.drawable.flash_selector);
                            }

                            preferenceStore.putInt("flash", 1);
                            flashMode = 1;

                        }
                        break;
                        case 2: {
                            if (isDefaultPortrait) {
                                flashButton.setImageResource(R.drawable.flash_selector3_horizontal);
                            } else {
                                flashButton.setImageResource(R.drawable.flash_selector3);
                            }
                            preferenceStore.putInt("flash", 3);
                            flashMode = 3;

                        }
                        break;
                        case 1: {
                            if (isDefaultPortrait) {
                                flashButton.setImageResource(R.drawable.flash_selector2_horizontal);
                            } else {
                                flashButton.setImageResource(R.drawable.flash_selector2);
                            }
                            preferenceStore.putInt("flash", 2);
                            flashMode = 2;

                        }
                        break;
                        default:
                            break;
                    }
                }
            }
            break;
            case R.id.ivTakepicture: {

                try {
                    takePicture();
                } catch (Exception e) {
                    Crashlytics.logException(e);

                    e.printStackTrace();
                }
            }
            break;

            default:
                break;
        }

    }

    /**
     * The window feature must be requested before setContentView; findViews must come before
     * setupLayout and setListeners, which use its views, and setupLayout before registerReceiver,
     * which uses the receiver and filter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        context = this;
        findViews();
        setupLayout();
        setListeners();
        registerReceiver(receiver, intentFilter);
        previewLayout.addView(cameraPreviewView);
        // This check runs after setupLayout, so the flash icon set there is hidden again when the
        // device has no flash.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setVisibility(View.GONE);
            flashSupported = false;
        }
        AppHelper.attachBannerAd(CameraPreviewActivity.this);
    }

    /**
     * Unregisters the finish receiver registered in onCreate; an exception from that is logged
     * rather than thrown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
        }

    }

    /**
     * Detaches the camera from the preview before releasing it and clears the static field, so the
     * camera is free while this screen is hidden and capture calls see null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (camera != null) {
                cameraPreviewView.setCamera(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
        }

    }

    /**
     * Opens the camera on each resume and hands it to the preview; any exception in this method,
     * such as when the camera cannot be opened, is logged to Crashlytics and the rest of the
     * method is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            cameraPreviewView.setCamera(camera);
            Camera.Parameters params = camera.getParameters();
            supportedFocusModes = params.getSupportedFocusModes();
            // When FOCUS_MODE_AUTO is listed, auto focus is turned on and the method returns at
            // once, so the flash icon refresh and cache cleanup below run only when the camera
            // lacks that mode.
            for (int i = 0; i < supportedFocusModes.size(); i++) {
                if (supportedFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    autoFocusSupported = true;
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(params);
                    return;
                }
            }
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();

            boolean isDefaultPortrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;
            // Here an absent saved value counts as 2; mode 1 has no branch below, so the icon set
            // earlier stays.
            flashMode = preferenceStore.getInt("flash", 2);

            if (flashMode == 2) {

                if (isDefaultPortrait) {
                    flashButton.setImageResource(R.drawable.flash_selector2_horizontal);
                } else {
                    flashButton.setImageResource(R.drawable.flash_selector2);
                }
            } else if (flashMode == 3) {
                if (isDefaultPortrait) {
                    flashButton.setImageResource(R.drawable.flash_selector3_horizontal);
                } else {
                    flashButton.setImageResource(R.drawable.flash_selector3);
                }
            }
            // A background thread deletes every entry in the app's external cache directory and
            // logs each result, keeping the UI thread free while files are removed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = getExternalCacheDir();
                        File[] children = dir.listFiles();
                        for (int i = 0; i < children.length; i++) {
                            if (AppHelper.deleteRecursive(children[i])) {
                                DebugLog.logInfo("File", "delete success");
                            } else {
                                DebugLog.logInfo("File", "delete failue");
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();

                    }

                }
            }).start();

        } catch (Exception e) {
            Crashlytics.logException(e);

            e.printStackTrace();
        }

    }

    /**
     * Closes this activity when a broadcast matching intentFilter arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
