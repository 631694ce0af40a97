package com.belneza.RADialer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that can keep the title of the current section pinned at its top. The header view is
 * a R.layout.contact_list_section row; it exists only while the list's adapter is a
 * PinnedHeaderAdapter, which decides for each first visible row whether the header shows and
 * fills it. The owner calls configureHeaderView from its scroll listener.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Adapter side of the pinned header.
	 */
	public interface PinnedHeaderAdapter {
		/** No pinned header for this position. */
		int PINNED_HEADER_GONE = 0;
		/** The header sits at the top of the list, fully opaque. */
		int PINNED_HEADER_VISIBLE = 1;
		/**
		 * The position is the last row of its section: the header moves up with that row's bottom
		 * edge and fades as it goes.
		 */
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * @param position the first visible list position
		 * @return one of the PINNED_HEADER_* states
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the section of the given position. alpha is 255 when the header is
		 * fully shown and lower while it is pushed out.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int MAX_ALPHA = 255;

	private PinnedHeaderAdapter mPinnedAdapter;
	private View mHeaderView;
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof PinnedHeaderAdapter) {
			mPinnedAdapter = (PinnedHeaderAdapter) adapter;
			if (mHeaderView == null) {
				mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_section,
						this, false);
			}
		} else {
			mPinnedAdapter = null;
		}
		mHeaderVisible = false;
		requestLayout();
	}

	/**
	 * Updates the pinned header for the given first visible position: hides it, shows it at the
	 * top, or moves it up with the bottom of the first visible row and fades it.
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mPinnedAdapter == null) {
			return;
		}
		if (getCount() == 0) {
			mHeaderVisible = false;
			return;
		}

		switch (mPinnedAdapter.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mPinnedAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			placeHeader(0);
			mHeaderVisible = true;
			break;

		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			View firstRow = getChildAt(0);
			int rowBottom = firstRow != null ? firstRow.getBottom() : 0;
			int top = 0;
			int alpha = MAX_ALPHA;
			// For example, a 40 px header over a row ending at 30 px starts at -10 px with alpha
			// 255 * 30 / 40 = 191.
			if (mHeaderHeight > 0 && rowBottom < mHeaderHeight) {
				top = rowBottom - mHeaderHeight;
				alpha = MAX_ALPHA * Math.max(0, rowBottom) / mHeaderHeight;
			}
			mPinnedAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			placeHeader(top);
			mHeaderVisible = true;
			break;

		default:
			mHeaderVisible = false;
			break;
		}
		invalidate();
	}

	private void placeHeader(int top) {
		if (mHeaderView.getTop() != top || mHeaderView.getWidth() != mHeaderWidth) {
			mHeaderView.layout(0, top, mHeaderWidth, top + mHeaderHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * The header is not a child of the list; it is drawn over the rows.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible && mHeaderView != null) {
			int saveCount = canvas.save();
			canvas.translate(mHeaderView.getLeft(), mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}
}
