/*
 * Draws a closed outline through four corner points in order, and a filled circle on each. The
 * fields hold the caller's Point objects, and draw reads them afresh each time. A caller therefore
 * moves a corner, or replaces it with a setter, and then redraws. Line width and handle size are
 * set once from the screen density.
 */
package com.talterix.pdf_word_png_jpeg.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * The crop quad drawn over the page preview: its four sides and a handle on each corner. Corner
 * 1 is top-left, 2 top-right, 3 bottom-right and 4 bottom-left.
 */
public class CropGridDrawable {
	private Point corner1, corner2, corner3, corner4;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float handleRadius;

	public CropGridDrawable(Context context, Point corner1, Point corner2, Point corner3, Point corner4) {
		this.corner1 = corner1;
		this.corner2 = corner2;
		this.corner3 = corner3;
		this.corner4 = corner4;
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are in dp: at density 2 the handles have a 20-pixel radius and the lines are 4
		// pixels wide.
		handleRadius = 10 * density;
		linePaint.setColor(Color.rgb(0, 200, 255));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		// Same hue as the lines with alpha 200 of 255, filled by Paint's default style, so the
		// page shows faintly through the handles.
		handlePaint.setColor(Color.argb(200, 0, 200, 255));
	}

	public Point getCorner1() {
		return corner1;
	}

	public void setCorner1(Point corner1) {
		this.corner1 = corner1;
	}

	public Point getCorner2() {
		return corner2;
	}

	public void setCorner2(Point corner2) {
		this.corner2 = corner2;
	}

	public Point getCorner3() {
		return corner3;
	}

	public void setCorner3(Point corner3) {
		this.corner3 = corner3;
	}

	public Point getCorner4() {
		return corner4;
	}

	public void setCorner4(Point corner4) {
		this.corner4 = corner4;
	}

	public void draw(Canvas canvas) {
		// Built anew on each draw, so corner changes between draws always show.
		Path path = new Path();
		path.moveTo(corner1.x, corner1.y);
		path.lineTo(corner2.x, corner2.y);
		path.lineTo(corner3.x, corner3.y);
		path.lineTo(corner4.x, corner4.y);
		// Adds the fourth side, from corner 4 back to corner 1.
		path.close();
		canvas.drawPath(path, linePaint);
		for (Point corner : new Point[] {corner1, corner2, corner3, corner4}) {
			canvas.drawCircle(corner.x, corner.y, handleRadius, handlePaint);
		}
	}
}
