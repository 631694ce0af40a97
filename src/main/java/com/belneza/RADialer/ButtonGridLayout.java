package com.belneza.RADialer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the twelve dialpad keys as a grid of 3 columns and 4 rows, in child order: 1 2 3 / 4 5
 * 6 / 7 8 9 / * 0 #. All cells have the same size. Until setDialpadButtonSize fixes that size, a
 * cell is a third of the available width and as tall as the tallest key.
 */
public class ButtonGridLayout extends ViewGroup {

	private static final int COLUMNS = 3;
	private static final int ROWS = 4;

	/**
	 * Height of a key as a fraction of its width, as numerator and denominator. With a 1080 px
	 * wide screen a key is 360 x 300 px and the keypad 1200 px high.
	 */
	private static final int HEIGHT_RATIO_NUM = 5;
	private static final int HEIGHT_RATIO_DEN = 6;

	/** Fixed cell size from setDialpadButtonSize; 0 while the size follows the measure specs. */
	private int mButtonWidth;
	private int mButtonHeight;

	/** Cell size of the last measure pass, used by onLayout. */
	private int mCellWidth;
	private int mCellHeight;

	public ButtonGridLayout(Context context) {
		super(context);
	}

	public ButtonGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sizes every key for a screen of the given width (the shorter screen side): each key gets a
	 * third of the width left after the horizontal padding, and 5/6 of that as height.
	 *
	 * @param width the width in pixels the keypad may use
	 * @return the height in pixels of the whole keypad, padding included
	 */
	public int setDialpadButtonSize(int width) {
		int usable = width - getPaddingLeft() - getPaddingRight();
		mButtonWidth = Math.max(0, usable / COLUMNS);
		mButtonHeight = mButtonWidth * HEIGHT_RATIO_NUM / HEIGHT_RATIO_DEN;
		requestLayout();
		return ROWS * mButtonHeight + getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int count = Math.min(getChildCount(), COLUMNS * ROWS);

		int cellWidth;
		int cellHeight;
		if (mButtonWidth > 0) {
			cellWidth = mButtonWidth;
			cellHeight = mButtonHeight;
		} else {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			cellHeight = 0;
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				// No width to share: the widest key decides.
				cellWidth = 0;
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child.getVisibility() == GONE) {
						continue;
					}
					child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
				}
			} else {
				cellWidth = Math.max(0, (widthSize - horizontalPadding) / COLUMNS);
			}
			int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				child.measure(cellWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
			}
		}

		int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(cellWidthSpec, cellHeightSpec);
			}
		}
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;

		setMeasuredDimension(resolveSize(COLUMNS * cellWidth + horizontalPadding, widthMeasureSpec),
				resolveSize(ROWS * cellHeight + verticalPadding, heightMeasureSpec));
	}

	/**
	 * The grid is centred horizontally when the view is wider than the three columns. A GONE key
	 * leaves its cell empty, so the other keys keep their places.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int gridWidth = COLUMNS * mCellWidth;
		int innerWidth = (r - l) - getPaddingLeft() - getPaddingRight();
		int left = getPaddingLeft() + Math.max(0, (innerWidth - gridWidth) / 2);
		int top = getPaddingTop();
		int count = Math.min(getChildCount(), COLUMNS * ROWS);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childLeft = left + (i % COLUMNS) * mCellWidth;
			int childTop = top + (i / COLUMNS) * mCellHeight;
			child.layout(childLeft, childTop, childLeft + mCellWidth, childTop + mCellHeight);
		}
	}
}
