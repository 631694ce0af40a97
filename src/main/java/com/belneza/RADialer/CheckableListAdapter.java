package com.belneza.RADialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List of labelled icons (R.layout.chm_item_layout rows) where at most one row shows a check mark.
 * Item ids are the row positions.
 */
public class CheckableListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final String[] mNames;
	private final int[] mImages;
	private int mCheckedPosition;

	/**
	 * @param names one label per row
	 * @param checkedPosition the row showing the check mark, or -1 for none
	 * @param images one drawable id per row, in the same order as names; a missing entry or an id
	 *            of 0 or less leaves the icon empty
	 */
	public CheckableListAdapter(Context context, String[] names, int checkedPosition, int[] images) {
		mInflater = LayoutInflater.from(context);
		mNames = names != null ? names : new String[0];
		mImages = images != null ? images : new int[0];
		mCheckedPosition = checkedPosition;
	}

	/**
	 * Only stores the row; call notifyDataSetChanged to move the check mark on screen. -1 (or any
	 * position outside the list) leaves every row unchecked.
	 */
	public void setItemChecked(int position) {
		mCheckedPosition = position;
	}

	/**
	 * Replaces the label of one row; like setItemChecked it needs notifyDataSetChanged to show.
	 * A position outside the list is ignored.
	 */
	public void setItem(int position, String name) {
		if (position >= 0 && position < mNames.length) {
			mNames[position] = name;
		}
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chm_item_layout, parent, false);
			holder = new RowHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.chm_icon);
			holder.name = (TextView) convertView.findViewById(R.id.chm_name);
			holder.check = convertView.findViewById(R.id.chm_check);
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		holder.name.setText(mNames[position]);
		if (position < mImages.length && mImages[position] > 0) {
			holder.icon.setImageResource(mImages[position]);
		} else {
			holder.icon.setImageDrawable(null);
		}
		// Recycled rows keep the previous row's state, so both cases are set.
		holder.check.setVisibility(position == mCheckedPosition ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class RowHolder {
		ImageView icon;
		TextView name;
		View check;
	}
}
