package com.belneza.RADialer.ui.DrapNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of a drag-and-drop list of sections. Each row shows the section title in the text view
 * mIds[0] of the layout mLayouts[0]. As a DropListener it moves a section to its drop position,
 * and as a RemoveListener it removes it; the list must be refreshed afterwards.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	protected LayoutInflater mInflater;
	protected int[] mLayouts;
	protected int[] mIds;
	protected ArrayList<SectionObject> mContent;

	/**
	 * For subclasses that call init themselves.
	 */
	public DragNDropAdapter() {
	}

	/**
	 * Rows use the platform's one-line list item.
	 */
	public DragNDropAdapter(Context context, ArrayList<SectionObject> content) {
		init(context, new int[] { android.R.layout.simple_list_item_1 },
				new int[] { android.R.id.text1 }, content);
	}

	/**
	 * @param layouts row layouts; the first one is used
	 * @param ids text view ids inside the row layouts, in the same order
	 * @param content the sections, kept (not copied) and reordered in place
	 */
	protected void init(Context context, int[] layouts, int[] ids, ArrayList<SectionObject> content) {
		mInflater = LayoutInflater.from(context);
		mLayouts = layouts;
		mIds = ids;
		mContent = content != null ? content : new ArrayList<SectionObject>();
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public SectionObject getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayouts[0], parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(mIds[0]);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(mContent.get(position).sectionTitle);
		return convertView;
	}

	/**
	 * Removes the section at the position; an out-of-range position is ignored.
	 */
	@Override
	public void onRemove(int which) {
		if (which < 0 || which >= mContent.size()) {
			return;
		}
		mContent.remove(which);
	}

	/**
	 * Moves the section at from to position to; the sections in between shift by one. For
	 * example, A B C D with onDrop(0, 2) gives B C A D. Out-of-range positions are ignored.
	 */
	@Override
	public void onDrop(int from, int to) {
		int size = mContent.size();
		if (from < 0 || from >= size || to < 0 || to >= size || from == to) {
			return;
		}
		SectionObject moved = mContent.remove(from);
		mContent.add(to, moved);
	}

	/**
	 * Row view cache kept in the row's tag.
	 */
	static class ViewHolder {
		public TextView text;
	}
}
