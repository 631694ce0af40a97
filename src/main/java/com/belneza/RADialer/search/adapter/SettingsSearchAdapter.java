/*
 * Shows settings search matches as rows with a title and the setting's path in the app. The list
 * is held by reference and swapped through changeSettingsList, which triggers a redraw. A null
 * list becomes an empty one, so getCount and getItem never dereference null. getView reuses or
 * inflates a row whose widgets sit in a SettingHolder tag, and bindView fills it from the entry at
 * that position.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belneza.RADialer.R;
import com.belneza.RADialer.search.service.SettingsSearchManager;
import com.belneza.RADialer.ui.FontTextView;

import java.util.ArrayList;

public class SettingsSearchAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<SettingsSearchManager.SettingEntry> mSettings;

	public SettingsSearchAdapter(Activity activity, ArrayList<SettingsSearchManager.SettingEntry> settings) {
		super();
		mActivity = activity;
		if (settings == null)
			mSettings = new ArrayList<SettingsSearchManager.SettingEntry>();
		else
			mSettings = settings;
	}

	/**
	 * Replaces the list by reference without copying it, so later changes to the caller's list
	 * show on the next refresh.
	 */
	public void changeSettingsList(ArrayList<SettingsSearchManager.SettingEntry> settings) {
		if (settings == null)
			mSettings = new ArrayList<SettingsSearchManager.SettingEntry>();
		else
			mSettings = settings;

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSettings.size();
	}

	@Override
	public Object getItem(int position) {
		return mSettings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so callers must use position or getItem.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view is assumed to come from newView, since bindView casts its tag to
		// SettingHolder.
		View v = (view != null) ? view : newView(parent);
		bindView(v, position);
		return v;
	}

	private View newView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_search_item_view, parent, false);
		SettingHolder settingHolder = new SettingHolder();
		settingHolder.settingTitleTv = (FontTextView) view.findViewById(R.id.setting_title);
		settingHolder.settingPathTv = (FontTextView) view.findViewById(R.id.setting_path);
		view.setTag(settingHolder);
		return view;
	}

	private void bindView(View view, int position) {
		SettingHolder settingHolder = (SettingHolder) view.getTag();
		SettingsSearchManager.SettingEntry entry = mSettings.get(position);
		settingHolder.settingTitleTv.setText(entry.getTitle());
		settingHolder.settingPathTv.setText(entry.getPathInApp());
	}

	public static class SettingHolder {
		public FontTextView settingTitleTv;
		public FontTextView settingPathTv;
	}
}
