/*
 * Feeds a list view of buddies from one of two sources: a list of PeUIBuddy shown by name only, or
 * a list of PeApiBuddy whose rows also carry a check mark. getCount, getItem and getView use
 * uiPeBuddiesList whenever it is set and fall back to peApiBuddiesList otherwise. Check marks are
 * kept as a set of buddy URIs rather than positions. They therefore survive a change of list and
 * can be handed from an old adapter to a new one.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BuddiesAdapter extends BaseAdapter {

	Context context;
	List<PeApiBuddy> peApiBuddiesList;
	List<PeUIBuddy> uiPeBuddiesList;
	/**
	 * URIs of checked PeApiBuddy rows; a URI stays here even if its buddy leaves the list.
	 */
	HashSet<String> mSelectedUris;

	private BuddiesAdapter(Context _context) {
		this.context = _context;
		mSelectedUris = new HashSet<String>();
	}

	public static BuddiesAdapter getAdapterWithUIPeBuddiesList(
			Context _context,
			List<PeUIBuddy> _uiPeBuddiesList) {

		BuddiesAdapter result = new BuddiesAdapter(_context);
		result.setUIPeBuddiesList(_uiPeBuddiesList);
		return result;
	}

	private void setUIPeBuddiesList(List<PeUIBuddy> _uiPeBuddiesList) {
		this.uiPeBuddiesList = _uiPeBuddiesList;
		this.peApiBuddiesList = null;
	}

	public static BuddiesAdapter getAdapterWithPeApiBuddyList(Context _context,
			List<PeApiBuddy> _peApiBuddiesList, BuddiesAdapter oldInstance) {

		BuddiesAdapter result = new BuddiesAdapter(_context);
		result.setPeApiBuddiesList(_peApiBuddiesList);
		// The old adapter's set is passed by reference, so both adapters now share and change the
		// same selections.
		if (oldInstance != null)
			result.setSelections(oldInstance.getSelections());
		return result;
	}

	private void setPeApiBuddiesList(List<PeApiBuddy> _peApiBuddiesList) {
		this.uiPeBuddiesList = null;
		this.peApiBuddiesList = _peApiBuddiesList;
	}

	public void Init(List<PeApiBuddy> _peApiBuddiesList) {
		this.uiPeBuddiesList = null;
		this.peApiBuddiesList = _peApiBuddiesList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewBuddyListItem holderView;

		// Recycled rows keep their NewBuddyListItem in the tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mLayoutInflater.inflate(
					R.layout.new_buddies_list_item, null);
			holderView = new NewBuddyListItem();
			holderView.cbChooseUIPeBuddy = (CheckedTextView) convertView
					.findViewById(R.id.cb_choose_buddy);
			holderView.tvDisplayName = (TextView) convertView
					.findViewById(R.id.tv_display_name_buddy);
			convertView.setTag(holderView);
		} else {
			holderView = (NewBuddyListItem) convertView.getTag();
		}
		if (uiPeBuddiesList != null) {
			PeUIBuddy peUIBuddy = uiPeBuddiesList.get(position);
			// A blank or whitespace-only display name falls back to the buddy's URI.
			String displayName = peUIBuddy.getDisplayName().trim();
			if (!TextUtils.isEmpty(displayName)) {
				holderView.tvDisplayName.setText(displayName);
			} else {
				holderView.tvDisplayName.setText(peUIBuddy.getUri());
			}
		} else {
			PeApiBuddy apiBuddy = peApiBuddiesList.get(position);
			String displayName = apiBuddy.getDisplayName().trim();
			if (!TextUtils.isEmpty(displayName)) {
				holderView.tvDisplayName.setText(displayName);
			} else {
				holderView.tvDisplayName.setText(apiBuddy.getUri());
			}
			// Only PeApiBuddy rows set the check mark, from whether the buddy's URI is in the
			// selection set.
			holderView.cbChooseUIPeBuddy.setChecked(isItemSelected(position));
		}
		return convertView;
	}

	@Override
	public int getCount() {
		if (uiPeBuddiesList == null) {
			if (peApiBuddiesList == null) {
				return 0;
			} else {
				return peApiBuddiesList.size();
			}
		} else {
			return uiPeBuddiesList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		Object object = null;

		// A position outside the active list, or having no list at all, gives null instead of
		// throwing.
		if (uiPeBuddiesList == null) {
			if (peApiBuddiesList != null) {
				if (position >= 0 && position < peApiBuddiesList.size()) {
					object = (Object) peApiBuddiesList.get(position);
				}
			}
		} else {
			if (position >= 0 && position < uiPeBuddiesList.size()) {
				object = (Object) uiPeBuddiesList.get(position);
			}
		}
		return object;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public class NewBuddyListItem {
		public TextView tvDisplayName;
		public CheckedTextView cbChooseUIPeBuddy;
	}

	public HashSet<String> getSelections() {
		return mSelectedUris;
	}

	public void setSelections(HashSet<String> hashSet) {
		this.mSelectedUris = hashSet;
	}

	public void setItemSelected(Integer position, boolean selected) {
		// The position must point into a PeApiBuddy list, because the item is cast to PeApiBuddy
		// and its URI is read.
		PeApiBuddy buddy = (PeApiBuddy) getItem(position);
		if (selected)
			mSelectedUris.add(buddy.getUri());
		else
			mSelectedUris.remove(buddy.getUri());
	}

	public boolean isItemSelected(Integer position) {
		PeApiBuddy buddy = (PeApiBuddy) getItem(position);
		return mSelectedUris.contains(buddy.getUri());
	}

	public void changeBuddyList(List<PeApiBuddy> buddies) {
		if(buddies == null){
			// A null list becomes an empty one so getCount returns zero. uiPeBuddiesList is left
			// as is and still takes precedence if it is set.
			peApiBuddiesList = new ArrayList<PeApiBuddy>();
		}else{
			peApiBuddiesList = buddies;
		}
		this.notifyDataSetChanged();
	}

}
