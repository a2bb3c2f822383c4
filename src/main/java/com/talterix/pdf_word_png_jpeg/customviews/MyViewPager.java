package com.talterix.pdf_word_png_jpeg.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class MyViewPager extends ViewPager {

	private float lastTouchX;
	private ImageViewTouch imageViewTouch;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewPager(Context context) {
		super(context);
	}

	/**
	 * Lets the pager take a horizontal swipe only when the image cannot scroll any further in that
	 * direction. An image that is not zoomed in cannot scroll at all.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN records the start X and falls through to the default case so the pager still
			// sees the gesture begin.
			lastTouchX = event.getX();
			// purposely omitted break here
		default: // for all other motion events
			result = super.onInterceptTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE: // motion towards right edge
			if (event.getX() >= lastTouchX) {
				// setImage has to be called before the first move event, since imageViewTouch is
				// read here with no null check.
				if(!imageViewTouch.canScroll() || !(imageViewTouch.canScroll(1))) {
					result = super.onInterceptTouchEvent(event);
				}
			} else { // motion towards the left edge
				if(!imageViewTouch.canScroll() || !(imageViewTouch.canScroll(-1))) {
					result = super.onInterceptTouchEvent(event);
				}
			}
			break;
		}
		return result;
	}
	
	public void setImage(ImageViewTouch imageViewTouch) {
		this.imageViewTouch = imageViewTouch;
	}
	
}
