package com.belneza.RADialer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter over a cursor whose consecutive rows can be folded into groups. Subclasses
 * declare the groups in addGroups by calling addGroup for each run of rows.
 * <p>
 * A row outside every group is a stand-alone list item. A group shows as one header item (bound
 * from its first row); when the group is expanded, the header is followed by one child item for
 * each of its rows, the first row included. Example: 5 rows with a group of size 3 starting at
 * row 1 give, collapsed, the list [row 0, header(row 1), row 4], and expanded, [row 0,
 * header(row 1), row 1, row 2, row 3, row 4].
 * <p>
 * View types: 0 stand-alone, 1 group header, 2 group child. The bind methods get the list
 * position of the item as their last argument. The adapter owns its cursor: changeCursor closes
 * the previous one.
 */
public abstract class GroupingListAdapter extends BaseAdapter {

	private static final int ITEM_TYPE_STANDALONE = 0;
	private static final int ITEM_TYPE_GROUP_HEADER = 1;
	private static final int ITEM_TYPE_IN_GROUP = 2;
	private static final int VIEW_TYPE_COUNT = 3;

	private static final int INITIAL_GROUP_CAPACITY = 16;

	private final Context mContext;
	private Cursor mCursor;
	private int mIdColumnIndex = -1;

	/**
	 * Groups sorted by first row: first row, size, expanded flag and the list position of the
	 * header, which computePositions keeps up to date.
	 */
	private int mGroupCount;
	private int[] mGroupStart = new int[INITIAL_GROUP_CAPACITY];
	private int[] mGroupSize = new int[INITIAL_GROUP_CAPACITY];
	private boolean[] mGroupExpanded = new boolean[INITIAL_GROUP_CAPACITY];
	private int[] mGroupListPosition = new int[INITIAL_GROUP_CAPACITY];

	private int mListCount;

	/** Result of the last locate call. */
	private int mFoundType;
	private int mFoundGroup;
	private int mFoundRow;

	private final ContentObserver mChangeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			regroup();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public GroupingListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Called when the content behind the cursor changes; subclasses usually start a new query and
	 * pass its result to changeCursor.
	 */
	protected abstract void onContentChanged();

	/**
	 * Declares the groups of a new cursor by calling addGroup, in increasing row order.
	 */
	protected abstract void addGroups(Cursor cursor);

	protected abstract View newStandAloneView(Context context, ViewGroup parent);

	protected abstract void bindStandAloneView(View view, Context context, Cursor cursor, int position);

	protected abstract View newGroupView(Context context, ViewGroup parent);

	protected abstract void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
			boolean expanded, int position);

	protected abstract View newChildView(Context context, ViewGroup parent);

	protected abstract void bindChildView(View view, Context context, Cursor cursor, int position);

	/**
	 * Replaces the cursor and closes the previous one; groups are rebuilt through addGroups before
	 * this returns. The same cursor again changes nothing. null empties the list.
	 */
	public void changeCursor(Cursor cursor) {
		if (cursor == mCursor) {
			return;
		}
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mChangeObserver);
			mCursor.unregisterDataSetObserver(mDataSetObserver);
			mCursor.close();
		}
		mCursor = cursor;
		if (cursor != null) {
			cursor.registerContentObserver(mChangeObserver);
			cursor.registerDataSetObserver(mDataSetObserver);
			mIdColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
			regroup();
			notifyDataSetChanged();
		} else {
			mIdColumnIndex = -1;
			regroup();
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Registers a group of size rows starting at cursor row cursorPosition; meant to be called from
	 * addGroups. Groups must not overlap.
	 */
	protected void addGroup(int cursorPosition, int size, boolean expanded) {
		if (mGroupCount == mGroupStart.length) {
			int capacity = mGroupCount * 2;
			mGroupStart = copyOf(mGroupStart, capacity);
			mGroupSize = copyOf(mGroupSize, capacity);
			mGroupListPosition = copyOf(mGroupListPosition, capacity);
			boolean[] expandedFlags = new boolean[capacity];
			System.arraycopy(mGroupExpanded, 0, expandedFlags, 0, mGroupCount);
			mGroupExpanded = expandedFlags;
		}
		// Groups normally arrive in order, so this usually appends.
		int index = mGroupCount;
		while (index > 0 && mGroupStart[index - 1] > cursorPosition) {
			mGroupStart[index] = mGroupStart[index - 1];
			mGroupSize[index] = mGroupSize[index - 1];
			mGroupExpanded[index] = mGroupExpanded[index - 1];
			index--;
		}
		mGroupStart[index] = cursorPosition;
		mGroupSize[index] = size;
		mGroupExpanded[index] = expanded;
		mGroupCount++;
	}

	private static int[] copyOf(int[] source, int capacity) {
		int[] copy = new int[capacity];
		System.arraycopy(source, 0, copy, 0, Math.min(source.length, capacity));
		return copy;
	}

	private void regroup() {
		mGroupCount = 0;
		if (mCursor != null && !mCursor.isClosed()) {
			addGroups(mCursor);
		}
		computePositions();
	}

	private void computePositions() {
		int rowCount = (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
		int listPosition = 0;
		int nextRow = 0;
		for (int g = 0; g < mGroupCount; g++) {
			// Stand-alone rows between the previous group and this one.
			listPosition += mGroupStart[g] - nextRow;
			mGroupListPosition[g] = listPosition;
			listPosition += 1 + (mGroupExpanded[g] ? mGroupSize[g] : 0);
			nextRow = mGroupStart[g] + mGroupSize[g];
		}
		mListCount = listPosition + Math.max(0, rowCount - nextRow);
	}

	/**
	 * Finds what is shown at a list position; the result goes to mFoundType, mFoundGroup (-1 for a
	 * stand-alone row) and mFoundRow.
	 *
	 * @return false when the position is outside the list
	 */
	private boolean locate(int position) {
		if (position < 0 || position >= mListCount) {
			return false;
		}
		// Last group whose header is at or before the position.
		int low = 0;
		int high = mGroupCount - 1;
		int group = -1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (mGroupListPosition[mid] <= position) {
				group = mid;
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		if (group < 0) {
			mFoundType = ITEM_TYPE_STANDALONE;
			mFoundGroup = -1;
			mFoundRow = position;
			return true;
		}
		int offset = position - mGroupListPosition[group];
		int shownChildren = mGroupExpanded[group] ? mGroupSize[group] : 0;
		if (offset == 0) {
			mFoundType = ITEM_TYPE_GROUP_HEADER;
			mFoundGroup = group;
			mFoundRow = mGroupStart[group];
		} else if (offset <= shownChildren) {
			mFoundType = ITEM_TYPE_IN_GROUP;
			mFoundGroup = group;
			mFoundRow = mGroupStart[group] + offset - 1;
		} else {
			mFoundType = ITEM_TYPE_STANDALONE;
			mFoundGroup = -1;
			mFoundRow = mGroupStart[group] + mGroupSize[group] + (offset - 1 - shownChildren);
		}
		return true;
	}

	@Override
	public int getCount() {
		return mListCount;
	}

	/**
	 * @return the cursor moved to the row shown at the position (a header shows its group's first
	 *         row), or null when there is no such row
	 */
	@Override
	public Object getItem(int position) {
		if (mCursor == null || mCursor.isClosed() || !locate(position)) {
			return null;
		}
		return mCursor.moveToPosition(mFoundRow) ? mCursor : null;
	}

	/**
	 * @return the _id of the row shown at the position (the row index when the cursor has no _id
	 *         column), or -1 when there is no such row
	 */
	@Override
	public long getItemId(int position) {
		if (getItem(position) == null) {
			return -1;
		}
		return mIdColumnIndex >= 0 ? mCursor.getLong(mIdColumnIndex) : mFoundRow;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	/**
	 * @return 0 for a stand-alone row, 1 for a group header, 2 for a group child
	 */
	@Override
	public int getItemViewType(int position) {
		return locate(position) ? mFoundType : AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	public boolean isGroupHeader(int position) {
		return locate(position) && mFoundType == ITEM_TYPE_GROUP_HEADER;
	}

	/**
	 * @return the number of rows of the group whose header or child is at the position, 0 for a
	 *         stand-alone row
	 */
	public int getGroupSize(int position) {
		return (locate(position) && mFoundGroup >= 0) ? mGroupSize[mFoundGroup] : 0;
	}

	/**
	 * @return whether the group whose header or child is at the position is expanded; false for a
	 *         stand-alone row
	 */
	public boolean isExpanded(int position) {
		return locate(position) && mFoundGroup >= 0 && mGroupExpanded[mFoundGroup];
	}

	/**
	 * @return the list position of the header of the group whose header or child is at the
	 *         position, or -1 for a stand-alone row
	 */
	public int getGroupHeaderPosition(int position) {
		return (locate(position) && mFoundGroup >= 0) ? mGroupListPosition[mFoundGroup] : -1;
	}

	/**
	 * Expands or collapses the group whose header is at the position; any other position is
	 * ignored. Positions after the group move by the group size.
	 */
	public void toggleGroup(int position) {
		if (!locate(position) || mFoundType != ITEM_TYPE_GROUP_HEADER) {
			return;
		}
		mGroupExpanded[mFoundGroup] = !mGroupExpanded[mFoundGroup];
		computePositions();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mCursor == null || mCursor.isClosed() || !locate(position)
				|| !mCursor.moveToPosition(mFoundRow)) {
			throw new IllegalStateException("GroupingListAdapter: no row for position " + position);
		}

		View view = convertView;
		switch (mFoundType) {
		case ITEM_TYPE_GROUP_HEADER:
			int group = mFoundGroup;
			if (view == null) {
				view = newGroupView(mContext, parent);
			}
			bindGroupView(view, mContext, mCursor, mGroupSize[group], mGroupExpanded[group], position);
			break;

		case ITEM_TYPE_IN_GROUP:
			if (view == null) {
				view = newChildView(mContext, parent);
			}
			bindChildView(view, mContext, mCursor, position);
			break;

		default:
			if (view == null) {
				view = newStandAloneView(mContext, parent);
			}
			bindStandAloneView(view, mContext, mCursor, position);
			break;
		}
		return view;
	}
}
