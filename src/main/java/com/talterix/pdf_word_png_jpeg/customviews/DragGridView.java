/*
 * A GridView whose cells can be long-pressed on their photo and dragged to a new slot. ACTION_DOWN
 * records the touched position and finger offsets and gives the cell's photo a long-click
 * listener, which snapshots the cell into a floating window image, hides the cell and tells the
 * DragDropAdapter to hide the dragged item. Moves reposition that image, scroll near the screen
 * edges and, while no slide runs, call reorderItems, which slides the cells in between one slot
 * each and, when the last slide ends, has the adapter move the item. ACTION_UP removes the image
 * and lets the adapter show and rebind the items.
 */
package com.talterix.pdf_word_png_jpeg.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;

import com.talterix.pdf_word_png_jpeg.R;
import com.talterix.pdf_word_png_jpeg.adapter.DragDropAdapter;
import com.crashlytics.android.Crashlytics;

@SuppressLint("ClickableViewAccessibility")
public class DragGridView extends GridView {

	/**
	 * Adapter position of the dragged item; set to targetPosition only when the last slide of a
	 * reorder ends.
	 */
	private int dragStartPosition;
	private int targetPosition;
	private int currentPosition;
	private int nextPosition;
	/**
	 * reorderItems works out row changes from this count, so it has to equal the number of columns
	 * the grid lays out.
	 */
	private int columnCount = 3;
	
	/**
	 * Set on each long click to three quarters and one quarter of the display height.
	 */
	private int bottomScrollThreshold;
	private int topScrollThreshold;
	/**
	 * toString of the slide that reaches targetPosition; only the listener whose animation gives
	 * the same string applies the move.
	 */
	private String pendingAnimationId;
	/**
	 * True from the start of any slide until the final one ends, keeping reorderItems from
	 * starting a new batch in between.
	 */
	private boolean animating = false;
	
	private ImageView dragImageView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	private int itemTouchOffsetY;
	private int itemTouchOffsetX;
	/**
	 * Difference between screen and view coordinates at the down event, added to view coordinates
	 * to place the floating window; the item offsets keep the grab point under the finger.
	 */
	private int rawOffsetY;
	private int rawOffsetX;
	Context context;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	/**
	 * Measures with no size limits, lays the view out at the origin at that size and returns its
	 * drawing cache; the caller enables the cache first.
	 */
	public static Bitmap createViewBitmap(View v) {

		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

		v.buildDrawingCache();
		return v.getDrawingCache();
	}

	/**
	 * Any earlier image is removed first, so at most one exists. It starts 50 pixels above where
	 * moveDragImage later puts it, and FLAG_NOT_TOUCHABLE lets touches pass through it to the
	 * grid.
	 */
	private void showDragImage(Bitmap bitmap, int x, int y) {
		try {
			removeDragImage();
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

			layoutParams.x = x - itemTouchOffsetX;
			layoutParams.y = y - itemTouchOffsetY + rawOffsetY - 50;

			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;

			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = 0;

			ImageView v = new ImageView(getContext());
			v.setImageBitmap(bitmap);
			windowManager = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			windowManager.addView(v, layoutParams);
			dragImageView = v;

			windowManager.updateViewLayout(dragImageView, layoutParams);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	private void beginDrag() {
		((DragDropAdapter) getAdapter()).setShowDraggedItem(false);
	}

	/**
	 * Offsets are multiples of the animated view's own size, so toX = -1 slides a cell one cell
	 * left; fillAfter holds it there after the 300 ms run.
	 */
	public Animation createSlideAnimation(float toX, float toY) {

		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, toX,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, toY);
		animation.setFillAfter(true);
		animation.setDuration(300);

		return animation;
	}

	public void removeDragImage() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

	/**
	 * Each call restarts from dragStartPosition, so the slides span the item's slot to the finger.
	 * With three columns, an item at 1 and a finger over 4 give delta = 3: cell 2 slides one cell
	 * left, cell 3 two cells right and a row up, cell 4 one cell left, and when cell 4's slide
	 * ends the adapter moves item 1 to 4.
	 */
	public void reorderItems(int x, int y) {
		int newPos = pointToPosition(x, y);
		if (newPos != INVALID_POSITION && newPos != currentPosition) {
			targetPosition = newPos;
		}

		if (currentPosition != dragStartPosition) {
			currentPosition = dragStartPosition;
		}

		int delta = targetPosition - currentPosition;

		if (currentPosition != dragStartPosition) {
			if (currentPosition == targetPosition) {
				delta = 0;
			}
		}

		if (delta != 0) {
			final int count = Math.abs(delta);
			for (int n = 0; n < count; n++) {
				float toX = 0.0f;
				float toY = 0.0f;

				if (delta > 0) {
					nextPosition = currentPosition + 1;
					// With 3 columns, moving forward from 2 to 3 crosses a row, so toX = 2 and
					// toY = -1: the cell at 3 slides two cells right and one row up onto slot 2.
					toX = (currentPosition / columnCount) == (nextPosition / columnCount) ? -1
							: columnCount - 1;
					toY = (currentPosition / columnCount) == (nextPosition / columnCount) ? 0
							: -1;
				} else {
					// From 3 to 2 with three columns, toX = -2 and toY = 1: cell 2 slides two
					// cells left and one row down onto slot 3.
					nextPosition = currentPosition - 1;
					toX = (currentPosition / columnCount) == (nextPosition / columnCount) ? 1
							: -(columnCount - 1);
					toY = (currentPosition / columnCount) == (nextPosition / columnCount) ? 0
							: 1;
				}

				// Cells are found by a tag equal to their adapter position, so the adapter has to
				// tag each item view this way. A cell scrolled off screen has no view and no slide.
				ViewGroup nextView = (ViewGroup) findViewWithTag(nextPosition);

				Animation animation = createSlideAnimation(toX, toY);
				if (nextView != null) {
					nextView.startAnimation(animation);
				}
				currentPosition = nextPosition;

				if (currentPosition == targetPosition) {
					pendingAnimationId = animation.toString();
				}

				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						animating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (animation.toString().equalsIgnoreCase(
								pendingAnimationId)) {
							((DragDropAdapter) getAdapter()).moveItem(
									dragStartPosition, targetPosition);
							dragStartPosition = targetPosition;
							animating = false;
						}
					}
				});
			}

		}
	}

	boolean dragging = false;

	/**
	 * y is in this view's coordinates; past either limit the grid scrolls 20 pixels toward the
	 * first or the last items.
	 */
	public void autoScroll(int x, int y) {
		if (y < topScrollThreshold) {
			smoothScrollBy(-20, 0);
		} else if (y > bottomScrollThreshold) {
			smoothScrollBy(20, 0);
		}
	}

	public void moveDragImage(int x, int y) {

		if (dragImageView != null) {

			// Half transparent while moving, and without the 50-pixel lift used when it first
			// appears.
			layoutParams.alpha = 0.5f;
			layoutParams.y = y - itemTouchOffsetY + rawOffsetY;
			layoutParams.x = x - itemTouchOffsetX + rawOffsetX;

			windowManager.updateViewLayout(dragImageView, layoutParams);
		}

		autoScroll(x, y);

	}

	public void endDrag(int x, int y) {
		DragDropAdapter dragAdapter = (DragDropAdapter) getAdapter();
		dragAdapter.setShowDraggedItem(true);
		dragAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean interceptFlag = false;
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			currentPosition = targetPosition = dragStartPosition = pointToPosition(
					x, y);

			if (currentPosition == INVALID_POSITION) {
				interceptFlag = super.onInterceptTouchEvent(ev);
			} else {
				// Children are indexed from the first visible position, so the adapter position is
				// shifted to find the cell's view.
				final ViewGroup item = (ViewGroup) getChildAt(currentPosition
						- getFirstVisiblePosition());

				itemTouchOffsetY = y - item.getTop();
				itemTouchOffsetX = x - item.getLeft();

				rawOffsetY = (int) (ev.getRawY() - y);
				rawOffsetX = (int) (ev.getRawX() - x);

				ImageView photoView = (ImageView) item
						.findViewById(R.id.listphoto_photo);
				if (photoView != null) {
					photoView.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							DisplayMetrics metrics = new DisplayMetrics();
							((Activity) context).getWindowManager()
									.getDefaultDisplay().getMetrics(metrics);
							topScrollThreshold = metrics.heightPixels / 4;
							bottomScrollThreshold = metrics.heightPixels * 3 / 4;

							item.destroyDrawingCache();
							item.setDrawingCacheEnabled(true);

							Bitmap bitmap = createViewBitmap(item);
							showDragImage(bitmap, x, y);
							dragging = true;
							beginDrag();
							item.setVisibility(View.INVISIBLE);  
							animating = false;
							return false;
						}
					});

					interceptFlag = super.onInterceptTouchEvent(ev);
				} else {
					interceptFlag = super.onInterceptTouchEvent(ev);
				}
			}

		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (dragImageView != null && currentPosition != INVALID_POSITION
					&& dragging) {
				removeDragImage();
				endDrag(x, y);
				dragging = false;
				interceptFlag = super.onInterceptTouchEvent(ev);
			} else {
				interceptFlag = super.onInterceptTouchEvent(ev);
			}

		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// While an image is shown the move is handled here and interceptFlag stays false, so
			// the grid does not take the gesture from its child.
			if (dragImageView != null && currentPosition != INVALID_POSITION) {
				moveDragImage(x, y);

				if (!animating) {
					reorderItems(x, y);
				}
			} else {
				interceptFlag = super.onInterceptTouchEvent(ev);
			}

		} else {
			interceptFlag = super.onInterceptTouchEvent(ev);
		}

		return interceptFlag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragImageView != null && currentPosition != INVALID_POSITION) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int x = (int) event.getX();
				int y = (int) event.getY();
				removeDragImage();
				endDrag(x, y);
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				int x2 = (int) event.getX();
				int y2 = (int) event.getY();
				moveDragImage(x2, y2);
				if (!animating) {
					reorderItems(x2, y2);
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
