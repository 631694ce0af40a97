/*
 * Shows two video-call switches and keeps them in step with the native configuration store.
 * onCreateContentView copies the thumbnail and client video-call values from configMgr into the
 * switches, and onSharedPreferenceChanged writes user changes back as 1 or 0. The thumbnail switch
 * is enabled only while the video value is nonzero. onPageSelected and onScreenSlidingCompleted
 * each back out of the screen when their server-side video check fails, and the change listener is
 * attached only between onPageSelected and onPageDeselected.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belneza.RADialer.R;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import android.preference.SwitchPreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsVideoScreen extends RADialerSettingScreenAbstract implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Fetched lazily in onPageSelected and then reused; it stays null until the page is first
	 * selected with video allowed, which is why onPageDeselected checks it.
	 */
	private SharedPreferences mSharedPreferences;

	public SettingsVideoScreen(int mTitle, SlidingBaseActivity mContext) {
		super(SettingsVideoScreen.class, mTitle, mContext);
		setRetainInstance(true);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}

	@Override
	public void setContentMenu() {
		super.setContentMenu();
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.title_screen_video);
	}

	@Override
	protected int loadContentViewFromXml() {
		return R.layout.settings_video;
	}

	@Override
	protected void onCreateContentView(final PreferenceManager pref) {
		final SwitchPreference ps_thumbnail = (SwitchPreference) pref.findPreference("vc_thumbnail");
		ps_thumbnail.setSummaryOn(R.string.nw_setting_on);
		ps_thumbnail.setSummaryOff(R.string.nw_setting_off);
		final int temp = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED);
		ps_thumbnail.setChecked(temp != 0);

		final SwitchPreference ps_video = (SwitchPreference) pref.findPreference("vc_video");
		ps_video.setSummaryOn(R.string.nw_setting_on);
		ps_video.setSummaryOff(R.string.nw_setting_off);
		final int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL);
		// A stored value sets the switch; an unset one (-1) leaves the preference as it is.
		if (val >= 0)
			ps_video.setChecked(val != 0);
		// Only 0 disables the thumbnail switch, so an unset value also enables it: with val -1 the
		// video switch is left untouched and the thumbnail switch stays enabled.
		ps_thumbnail.setEnabled(val != 0);
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		final long isVideoEnabled = configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
				configParams.RA_I_COMM_SERV_ENABLE_VIDEO_CALL);
		// Exactly 0 means the server disallows video calls; the screen backs out without
		// registering, so no change listener is attached.
		if (isVideoEnabled == 0) {
			backToPreviousScreen();
		} else {
			if (mSharedPreferences == null) {
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			}
			mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		if (mSharedPreferences != null) {
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Linear scan that returns the first index whose entry equals element, or -1 when none does;
	 * e.g. {"a","b"} with "b" gives 1.
	 */
	public int findIndex(String[] elements, String element) {
		int i = 0;
		for (i = 0; i < elements.length; ++i) {
			if (elements[i].equals(element)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onScreenSlidingCompleted() {
		final boolean isServerAvailableForVideo = configMgr.isServerAvailableForVideo();
		if (!isServerAvailableForVideo) {
			backToPreviousScreen();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys other than the two switch keys are ignored; the getBoolean defaults apply only when
		// the key has no stored value.
		if (key.equals("vc_thumbnail")) {
			final boolean b = sharedPreferences.getBoolean(key, true);
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
					configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED, b ? 1L : 0L);
		} else if (key.equals("vc_video")) {
			final int b = sharedPreferences.getBoolean(key, false) ? 1 : 0;
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
					configParams.RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL, b);
			final SwitchPreference ps_preference = (SwitchPreference) getPreferenceManager()
					.findPreference("vc_thumbnail");
			// Applies the same rule as onCreateContentView: the thumbnail switch is usable only
			// while video calling is on.
			ps_preference.setEnabled(b != 0);
		}
	}
}
