package com.belneza.RADialer.ui.DrapNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be moved by drag and drop. A long press on a row picks it up: the
 * DragListener gets onStartDrag with the row's view, and a copy of the row then follows the
 * finger over the list, staying inside the list. Releasing reports onStopDrag and then
 * onDrop(from, to), where to is the row under the finger (the first or last visible row when the
 * finger is above or below the rows). Releasing with the finger left or right of the list removes
 * the row instead: RemoveListener.onRemove(from). The listeners change the data; the list only
 * reports positions.
 */
public class DragNDropListView extends ListView {

	private final Runnable mStartDragAction = new Runnable() {
		@Override
		public void run() {
			if (mController.startDrag()) {
				cancelListTouch();
			}
		}
	};

	private final DragController mController = new DragController(this, mStartDragAction);

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDropListener(DropListener listener) {
		mController.mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mController.mRemoveListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mController.mDragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mController.onInterceptTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mController.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mController.drawDragImage(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		mController.cancelDrag();
		super.onDetachedFromWindow();
	}

	/**
	 * Ends the list's own handling of the gesture that turned into a drag, so the row loses its
	 * pressed state and no click or scroll follows.
	 */
	private void cancelListTouch() {
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * The drag state and touch handling shared by DragNDropListView and
	 * DragNDropExpandableListView. The host list forwards its touch events and draws the dragged
	 * row's image after its children.
	 */
	static final class DragController {

		DropListener mDropListener;
		RemoveListener mRemoveListener;
		DragListener mDragListener;

		private final ListView mList;
		/** Run after a long press without moving; null when the host starts drags itself. */
		private final Runnable mLongPressAction;
		private final int mTouchSlop;

		private boolean mLimitsSet;
		private int mLimitTop;
		private int mLimitBottom;

		private boolean mTouchDown;
		private int mDownX;
		private int mDownY;
		private int mLastX;
		private int mLastY;

		private boolean mDragging;
		private int mDragPosition;
		private View mDragItem;
		private Bitmap mDragBitmap;
		private int mDragOffsetY;
		private int mDragLeft;
		private int mDragY;

		DragController(ListView list, Runnable longPressAction) {
			mList = list;
			mLongPressAction = longPressAction;
			mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
		}

		boolean isLimitTopAndBottomSet() {
			return mLimitsSet;
		}

		/**
		 * Keeps the dragged image between top and bottom (list coordinates) instead of the list's
		 * own bounds, and drops on the row nearest to that band.
		 */
		void setLimitTopAndBottom(int top, int bottom) {
			mLimitTop = top;
			mLimitBottom = bottom;
			mLimitsSet = true;
		}

		boolean onInterceptTouchEvent(MotionEvent ev) {
			if (mDragging) {
				return onTouchEvent(ev);
			}
			track(ev);
			return false;
		}

		/**
		 * @return true when the event belongs to a drag and the list must not handle it
		 */
		boolean onTouchEvent(MotionEvent ev) {
			if (!mDragging) {
				track(ev);
				return false;
			}
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mLastX = x;
				mLastY = y;
				moveDrag(x, y);
				break;
			case MotionEvent.ACTION_UP:
				mTouchDown = false;
				drop(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouchDown = false;
				stopDrag();
				break;
			default:
				// Extra pointers do not take part in the drag.
				break;
			}
			return true;
		}

		private void track(MotionEvent ev) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTouchDown = true;
				mDownX = mLastX = (int) ev.getX();
				mDownY = mLastY = (int) ev.getY();
				if (mLongPressAction != null) {
					mList.removeCallbacks(mLongPressAction);
					mList.postDelayed(mLongPressAction, ViewConfiguration.getLongPressTimeout());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mLastX = (int) ev.getX();
				mLastY = (int) ev.getY();
				if (mLongPressAction != null && (Math.abs(mLastX - mDownX) > mTouchSlop
						|| Math.abs(mLastY - mDownY) > mTouchSlop)) {
					mList.removeCallbacks(mLongPressAction);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouchDown = false;
				if (mLongPressAction != null) {
					mList.removeCallbacks(mLongPressAction);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Picks up the row under the finger of the gesture in progress.
		 *
		 * @return false when no finger is down, the list is disabled or no row is under the finger
		 */
		boolean startDrag() {
			if (mDragging || !mTouchDown || !mList.isEnabled()) {
				return false;
			}
			int position = mList.pointToPosition(mLastX, mLastY);
			if (position == AdapterView.INVALID_POSITION) {
				return false;
			}
			View item = mList.getChildAt(position - mList.getFirstVisiblePosition());
			if (item == null) {
				return false;
			}

			ViewParent parent = mList.getParent();
			if (parent != null) {
				// Keeps a pager or sliding menu around the list from taking the gesture.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			mDragging = true;
			mDragPosition = position;
			mDragItem = item;
			mDragOffsetY = mLastY - item.getTop();
			mDragLeft = item.getLeft();
			mDragY = mLastY;
			if (mDragListener != null) {
				mDragListener.onStartDrag(item);
			}
			// Taken after onStartDrag so the image shows the row as the listener styled it; draw
			// ignores the row's own visibility.
			mDragBitmap = createImage(item);
			mList.invalidate();
			return true;
		}

		private static Bitmap createImage(View item) {
			int width = item.getWidth();
			int height = item.getHeight();
			if (width <= 0 || height <= 0) {
				return null;
			}
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(image));
			return image;
		}

		private void moveDrag(int x, int y) {
			mDragY = y;
			if (mDragListener != null) {
				mDragListener.onDrag(x, y, mList);
			}
			mList.invalidate();
		}

		private void drop(int x, int y) {
			int from = mDragPosition;
			boolean remove = x < 0 || x >= mList.getWidth();
			int to = remove ? from : positionAt(y);
			stopDrag();
			if (remove) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemove(from);
				}
			} else if (to != AdapterView.INVALID_POSITION && mDropListener != null) {
				mDropListener.onDrop(from, to);
			}
		}

		/**
		 * The visible row whose bottom is below y, or the last visible row when y is below all
		 * rows.
		 */
		private int positionAt(int y) {
			int count = mList.getChildCount();
			if (count == 0) {
				return AdapterView.INVALID_POSITION;
			}
			int first = mList.getFirstVisiblePosition();
			int clampedY = Math.max(lowerBound(), Math.min(y, upperBound() - 1));
			int position = first + count - 1;
			for (int i = 0; i < count; i++) {
				if (clampedY < mList.getChildAt(i).getBottom()) {
					position = first + i;
					break;
				}
			}
			return Math.min(position, mList.getCount() - 1);
		}

		private int lowerBound() {
			return mLimitsSet ? mLimitTop : 0;
		}

		private int upperBound() {
			return mLimitsSet ? mLimitBottom : mList.getHeight();
		}

		private void stopDrag() {
			if (!mDragging) {
				return;
			}
			mDragging = false;
			View item = mDragItem;
			mDragItem = null;
			if (mDragBitmap != null) {
				mDragBitmap.recycle();
				mDragBitmap = null;
			}
			if (mDragListener != null) {
				mDragListener.onStopDrag(item);
			}
			mList.invalidate();
		}

		/**
		 * Ends a drag without a drop, e.g. when the list leaves the window.
		 */
		void cancelDrag() {
			mTouchDown = false;
			if (mLongPressAction != null) {
				mList.removeCallbacks(mLongPressAction);
			}
			stopDrag();
		}

		void drawDragImage(Canvas canvas) {
			if (!mDragging || mDragBitmap == null) {
				return;
			}
			int top = mDragY - mDragOffsetY;
			int maxTop = upperBound() - mDragBitmap.getHeight();
			if (top > maxTop) {
				top = maxTop;
			}
			if (top < lowerBound()) {
				top = lowerBound();
			}
			canvas.drawBitmap(mDragBitmap, mDragLeft, top, null);
		}
	}
}
