package com.belneza.RADialer.ui.DrapNDrop;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose rows can be moved by drag and drop, with the same listeners and
 * gestures as DragNDropListView. A drag does not start by itself: the owner calls enableDragMode
 * while the finger is still down (typically from onItemLongClick), and the row under the finger
 * is picked up. Positions given to the listeners are flat list positions (group and child rows
 * together, as shown).
 */
public class DragNDropExpandableListView extends ExpandableListView {

	private final DragNDropListView.DragController mController =
			new DragNDropListView.DragController(this, null);

	public DragNDropExpandableListView(Context context) {
		super(context);
	}

	public DragNDropExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragNDropExpandableListView(Context context, AttributeSet attrs, int defStyle) {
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

	/**
	 * @return whether setLimitTopAndBottom has been called
	 */
	public boolean isLimitTopAndBottomSet() {
		return mController.isLimitTopAndBottomSet();
	}

	/**
	 * Keeps the dragged row between top and bottom, in this view's coordinates. Until this is
	 * called the limits are the list's own bounds.
	 */
	public void setLimitTopAndBottom(int top, int bottom) {
		mController.setLimitTopAndBottom(top, bottom);
	}

	/**
	 * Starts dragging the row under the finger of the current touch. Does nothing when no finger
	 * is down or no row is under it.
	 */
	public void enableDragMode() {
		if (mController.startDrag()) {
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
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
}
