/*
 * Shows a bitmap at its own pixel size with a CropGridDrawable quadrilateral drawn over it, and
 * lets one finger drag the quad's corner nearest to the touch. The constructor keeps the four
 * starting points and builds the drawable from them. ACTION_DOWN picks a corner with
 * findNearestCorner, and each single-pointer ACTION_MOVE shifts that corner by the finger's
 * movement while keeping it inside the bitmap. getPoint reads the current corners back, and
 * resetPoints and restorePoints replace all four at once and redraw.
 */
package com.talterix.pdf_word_png_jpeg.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.talterix.pdf_word_png_jpeg.util.CropGridDrawable;
import com.crashlytics.android.Crashlytics;

@SuppressLint("ClickableViewAccessibility")
public class CropQuadView extends View {

	protected Context context;
	private Bitmap bitmap;

	/**
	 * Code of the corner being dragged. fallbackCornerCode and noCornerCode match no case in the
	 * move switch, so while either is set a drag moves nothing.
	 */
	public int activeCorner;
	private float lastTouchX = 0;
	private float lastTouchY = 0;

	/**
	 * Each event with two or more pointers steps idle to stateOneFinger and then to
	 * stateMultiFinger, and any single-pointer event returns to idle; corners move only while
	 * idle.
	 */
	private final int stateIdle = 1;
	private final int stateOneFinger = 2;
	private final int stateMultiFinger = 3;

	private int pointerState = stateIdle;

	/**
	 * These codes are not the drawable's corner numbers: cropQuad's corner3 is bottom-right but
	 * takes code 4, and corner4 is bottom-left with code 3.
	 */
	private final int cornerTopLeftCode = 1;
	private final int cornerTopRightCode = 2;
	private final int cornerBottomRightCode = 4;
	private final int cornerBottomLeftCode = 3;
	private final int fallbackCornerCode = 6;
	private final int noCornerCode = 7;
	protected CropGridDrawable cropQuad;
	protected float scale = 0;
	public CropQuadView(Context context, Bitmap bitmap, Point topLeftPoint,
			Point topRightPoint, Point bottomRightPoint, Point bottomLeftPoint) {

		super(context);
		this.activeCorner = noCornerCode;
		attachContext(context);
		this.bitmap = bitmap;
		this.topLeftPoint = topLeftPoint;
		this.bottomRightPoint = bottomRightPoint;
		this.topRightPoint = topRightPoint;
		this.bottomLeftPoint = bottomLeftPoint;

		this.cropQuad = new CropGridDrawable(this.context, topLeftPoint,
				topRightPoint, bottomRightPoint, bottomLeftPoint);
		this.invalidate();
	}

	/**
	 * Starting corners, kept so restorePoints can bring the quad back to them after edits or a
	 * reset.
	 */
	public Point topLeftPoint, bottomRightPoint, topRightPoint, bottomLeftPoint;

	private void attachContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns the code of the corner strictly closest to (x, y); any tie for the smallest distance
	 * gives fallbackCornerCode. Because distances are truncated to whole pixels, near ties count
	 * too: with the top corners at (0,0) and (100,0), the bottom ones farther away and a touch at
	 * (50,10), both distances are 50.99, both become 50, and no corner is picked.
	 */
	public int findNearestCorner(int x, int y) {

		Point p = new Point(x, y);

		int distance1 = this.distance(p, this.cropQuad.getCorner1());
		int distance2 = this.distance(p, this.cropQuad.getCorner2());
		int distance3 = this.distance(p, this.cropQuad.getCorner3());
		int distance4 = this.distance(p, this.cropQuad.getCorner4());

		if (distance1 < distance2 && distance1 < distance3
				&& distance1 < distance4) {
			return cornerTopLeftCode;
		} else if (distance2 < distance1 && distance2 < distance3
				&& distance2 < distance4) {
			return cornerTopRightCode;
		} else if (distance3 < distance2 && distance3 < distance1
				&& distance3 < distance4) {
			return cornerBottomRightCode;
		} else if (distance4 < distance2 && distance4 < distance3
				&& distance4 < distance1) {
			return cornerBottomLeftCode;
		} else {
			return fallbackCornerCode;
		}
	}

	/**
	 * Euclidean distance rounded down, e.g. (0,0) to (3,5) is sqrt(34) ≈ 5.83, returned as 5.
	 */
	public int distance(Point p1, Point p2) {
		int distanceX = Math.abs(p1.x - p2.x);
		int distanceY = Math.abs(p1.y - p2.y);
		return (int) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
	}

	/**
	 * Corners go to the bitmap's edges clockwise from the origin, selecting the whole image.
	 */
	public void resetPoints() {
		this.cropQuad.setCorner1(new Point(0, 0));
		this.cropQuad.setCorner2(new Point(bitmap.getWidth(), 0));
		this.cropQuad.setCorner3(new Point(bitmap.getWidth(), bitmap.getHeight()));
		this.cropQuad.setCorner4(new Point(0, bitmap.getHeight()));
		this.invalidate();
	}

	public void restorePoints() {

		this.cropQuad.setCorner1(this.topLeftPoint);
		this.cropQuad.setCorner2(this.topRightPoint);
		this.cropQuad.setCorner3(this.bottomRightPoint);
		this.cropQuad.setCorner4(this.bottomLeftPoint);
		this.invalidate();
	}

	/**
	 * Eight ints as x,y pairs in the order top-left, top-right, bottom-right, bottom-left (corner1
	 * to corner4).
	 */
	public int[] getPoint() {
		int[] myPoint = new int[8];
		myPoint[0] = this.cropQuad.getCorner1().x;
		myPoint[1] = this.cropQuad.getCorner1().y;
		myPoint[2] = this.cropQuad.getCorner2().x;
		myPoint[3] = this.cropQuad.getCorner2().y;
		myPoint[4] = this.cropQuad.getCorner3().x;
		myPoint[5] = this.cropQuad.getCorner3().y;
		myPoint[6] = this.cropQuad.getCorner4().x;
		myPoint[7] = this.cropQuad.getCorner4().y;
		return myPoint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (this.bitmap != null) {
				canvas.drawBitmap(this.bitmap, 0, 0, null);
				this.cropQuad.draw(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * The view always takes the bitmap's size, matching the unscaled drawing at the origin in
	 * onDraw, so touch coordinates equal bitmap pixel coordinates.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
		}catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getPointerCount() > 1) {
			if (pointerState == stateIdle) {
				pointerState = stateOneFinger;
			} else if (pointerState == stateOneFinger) {
				pointerState = stateMultiFinger;
			}
		} else {
			// Leaving multi-touch rebases the last touch point on the remaining finger, so the
			// next move does not add the jump between fingers to a corner.
			if (pointerState == stateOneFinger
					|| pointerState == stateMultiFinger) {

				lastTouchX = event.getX();
				lastTouchY = event.getY();
			}
			pointerState = stateIdle;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {

			lastTouchX = event.getX();
			lastTouchY = event.getY();

			this.activeCorner = this.findNearestCorner(((int) lastTouchX),
					((int) lastTouchY));
			break;
		}

		// After a second finger lifts, the finger still down moves nothing until a new ACTION_DOWN
		// picks a corner.
		case MotionEvent.ACTION_POINTER_UP: {
			this.activeCorner = noCornerCode;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// pointerState is idle exactly when this event has a single pointer.
			if (pointerState != stateMultiFinger && pointerState == stateIdle) {

				int offsetX = (int) (event.getX() - lastTouchX);
				int offsetY = (int) (event.getY() - lastTouchY);

				lastTouchX = event.getX();
				lastTouchY = event.getY();

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if (offsetX == 0 && offsetY == 0) {
					break;
				}

				switch (this.activeCorner) {
				case cornerTopLeftCode:
					int corner1_x = this.cropQuad.getCorner1().x + offsetX;
					int corner1_y = this.cropQuad.getCorner1().y + offsetY;

					// Each axis is kept strictly inside the bitmap, 0 and the width or height
					// excluded; an axis out of range keeps its old value. With width 500, a corner
					// at (10,200) moved by (-15,5) gives x = -5, which fails, so the corner
					// becomes (10,205); if both axes fail it stays put.
					if (corner1_x > 0 && corner1_x < width && corner1_y > 0
							&& corner1_y < height) {

						this.cropQuad.setCorner1(new Point(corner1_x,
								corner1_y));
					} else if (corner1_x > 0 && corner1_x < width) {

						this.cropQuad
								.setCorner1(new Point(corner1_x,
										this.cropQuad.getCorner1().y));
					} else if (corner1_y > 0 && corner1_y < height) {

						this.cropQuad
								.setCorner1(new Point(
										this.cropQuad.getCorner1().x, corner1_y));
					}
					break;
				case cornerTopRightCode:
					int corner2_x = this.cropQuad.getCorner2().x + offsetX;
					int corner2_y = this.cropQuad.getCorner2().y + offsetY;

					if (corner2_x > 0 && corner2_x < width && corner2_y > 0
							&& corner2_y < height) {

						this.cropQuad.setCorner2(new Point(corner2_x,
								corner2_y));
					} else if (corner2_x > 0 && corner2_x < width) {

						this.cropQuad
								.setCorner2(new Point(corner2_x,
										this.cropQuad.getCorner2().y));
					} else if (corner2_y > 0 && corner2_y < height) {

						this.cropQuad
								.setCorner2(new Point(
										this.cropQuad.getCorner2().x, corner2_y));
					}
					break;
				case cornerBottomLeftCode:
					int corner4_x = this.cropQuad.getCorner4().x + offsetX;
					int corner4_y = this.cropQuad.getCorner4().y + offsetY;

					if (corner4_x > 0 && corner4_x < width && corner4_y > 0
							&& corner4_y < height) {

						this.cropQuad.setCorner4(new Point(corner4_x,
								corner4_y));
					} else if (corner4_x > 0 && corner4_x < width) {

						this.cropQuad
								.setCorner4(new Point(corner4_x,
										this.cropQuad.getCorner4().y));
					} else if (corner4_y > 0 && corner4_y < height) {

						this.cropQuad
								.setCorner4(new Point(
										this.cropQuad.getCorner4().x, corner4_y));
					}
					break;
				case cornerBottomRightCode:
					int corner3_x = this.cropQuad.getCorner3().x + offsetX;
					int corner3_y = this.cropQuad.getCorner3().y + offsetY;

					if (corner3_x > 0 && corner3_x < width && corner3_y > 0
							&& corner3_y < height) {

						this.cropQuad.setCorner3(new Point(corner3_x,
								corner3_y));
					} else if (corner3_x > 0 && corner3_x < width) {

						this.cropQuad
								.setCorner3(new Point(corner3_x,
										this.cropQuad.getCorner3().y));
					} else if (corner3_y > 0 && corner3_y < height) {

						this.cropQuad
								.setCorner3(new Point(
										this.cropQuad.getCorner3().x, corner3_y));
					}
					break;
				}

				this.invalidate();
			}
			break;

		}

		}

		// Consuming every event, ACTION_DOWN included, keeps the following move and up events
		// coming to this view.
		return true;
	}

}
