package com.talterix.pdf_word_png_jpeg.customviews;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.talterix.pdf_word_png_jpeg.CameraPreviewActivity;
import com.talterix.pdf_word_png_jpeg.util.DebugLog;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Camera camera;
	Camera.Size previewSize;
	List<Camera.Size> previewSizes;
	List<Camera.Size> pictureSizes;
	Camera.Size pictureSize;
	int orientation = 0;
	int cameraId = 0;
	
	int maxPixelCount;
	int memoryClassMb;
	private Context context;
	private final String logTag = "Preview";
	
	List<Camera.Size> candidateSizes;
	
	Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
		public int compareSizes( Camera.Size lhs, Camera.Size rhs) {
			return lhs.width*lhs.height - rhs.width*rhs.height;
		}
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			return compareSizes(lhs, rhs);
		}
	};
	
	public CameraPreview(Context context) {
		
		// Capture the context
		super(context);
		this.context = context;

		// Create a SurfaceView, put it in a ViewGroup and assign it a SurfaceHolder
		this.surfaceView = new SurfaceView(context);
		addView(this.surfaceView);

		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getLargeMemoryClass() needs API level 11
			this.memoryClassMb = activityManager.getLargeMemoryClass();
		} else { 
			this.memoryClassMb = activityManager.getMemoryClass();
		}
		
		// Cap the picture pixel count by the memory class, with a hard upper limit.
		this.maxPixelCount = memoryClassMb * (300 *1000) / (1 * 8);
		
		if (this.maxPixelCount > 9000000) {
			this.maxPixelCount = 9000000;
		}

		try {
			candidateSizes = new ArrayList<Camera.Size>();
			// Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed
			this.surfaceHolder = this.surfaceView.getHolder();
			this.surfaceHolder.addCallback(this);
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Pick a square preview size whose height is closest to the target height,
	 * or else any size whose height is closest.
	 */
	private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
		// w and h come from the activity's static preview size; a zero h makes this ratio
		// infinite, though it is not used below.
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		// Try to find a square size closest in height
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			// A size is square only when width equals height exactly; among those the one closest
			// in height to the target wins, and on a tie the first one listed is kept.
			if (ratio == 1) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		// Cannot find a square size, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	private void updateSurfaceLayout(int w, int h) {

		int oldWidth = this.surfaceView.getWidth();
		int oldHeight = this.surfaceView.getHeight();

		// Both scales compare the current surface size to the preview size; the smaller one is
		// used so the surface fits inside its old bounds with the preview's aspect ratio.
		float xScale = (float)oldWidth / w; 
		float yScale = (float)oldHeight / h;

		ViewGroup.LayoutParams layoutParams = this.surfaceView.getLayoutParams();

		if( yScale > xScale) {
			layoutParams.width = ((int)(w * xScale));
			layoutParams.height = ((int)(h * xScale));

		} else { // Use the other scale
			layoutParams.height = ((int)(h * yScale));
			layoutParams.width = ((int)(w * yScale));
		}
		this.surfaceView.setLayoutParams(layoutParams);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		try{
			if (changed && getChildCount() > 0) {
				final View child = getChildAt(0);

				final int width = r - l;
				final int height = b - t;

				int previewWidth = width;
				int previewHeight = height;
				if (previewSize != null) {
					previewWidth = previewSize.width;
					previewHeight = previewSize.height;
				}
				// Center the child SurfaceView within the parent.
				if (width * previewHeight > height * previewWidth) {
					final int scaledChildWidth = previewWidth * height / previewHeight;
					child.layout((width - scaledChildWidth) / 2, 0,
							(width + scaledChildWidth) / 2, height);
				} else {
					final int scaledChildHeight = previewHeight * width / previewWidth;
					child.layout(0, (height - scaledChildHeight) / 2,
							width, (height + scaledChildHeight) / 2);
				}
			}
		}catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			final int width = CameraPreviewActivity.previewWidth;
			final int height = CameraPreviewActivity.previewHeight;
			setMeasuredDimension(width,height);
			if (previewSizes != null) {
				previewSize = chooseOptimalSize(previewSizes, width, height);
			}
		}catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Called when set up to use a camera
	 * 
	 * @param camera
	 */
	public void setCamera(Camera camera) {
		try{
			this.camera = camera;
			if (this.camera != null) {
				this.previewSizes = camera.getParameters().getSupportedPreviewSizes();
				this.pictureSizes = camera.getParameters().getSupportedPictureSizes();
				for (int n = 0; n < pictureSizes.size(); n++) {
					int w = pictureSizes.get(n).width;
					int h = pictureSizes.get(n).height;
					// w/h is integer division, so any size with width from h up to 2h - 1 counts
					// here, not only squares, as long as it fits the pixel cap and 4096 on each
					// side.
					if (w/h == 1 && (w*h <= this.maxPixelCount) && (w <= 4096 && h <= 4096) ){
						candidateSizes.add(pictureSizes.get(n));
					}
				}
				// Sorted by pixel count ascending, so the last item is the largest allowed size;
				// if no size qualifies, get throws and the catch below leaves pictureSize unset.
				Collections.sort(candidateSizes, sizeComparator);
				pictureSize = candidateSizes.get(candidateSizes.size() - 1);
				requestLayout();
			}
		}catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Callback used to signal the surface holder has changed
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			if (this.camera != null) {

				Camera.Parameters parameters = this.camera.getParameters();
				// previewSize is set only in onMeasure, so a measure pass with the camera's sizes
				// has to come before this; otherwise the null is caught and the preview does not
				// start.
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				parameters.setPictureSize(pictureSize.width, pictureSize.height);

				// Update the SurfaceView dimensions to reflect the camera aspect ratio
				updateSurfaceLayout(previewSize.width, previewSize.height);

				// Set the new display parameters
				try {
					// The display turns 90 degrees before the parameters are applied and the
					// preview starts.
					this.camera.setDisplayOrientation(90);
					this.camera.setParameters(parameters);
					this.camera.startPreview();
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		} catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the camera preview to the newly created surface.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (this.camera != null) {
				this.camera.setPreviewDisplay(holder);
			}
		} catch (IOException exception) {
			DebugLog.logErrorWithThrowable(logTag, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	/**
	 * Stops the camera preview when the surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (this.camera != null) {
				this.camera.stopPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
