/*
 * Settings screen with one two-state preference, keyed enable_all_helpscreens, that turns all help
 * overlays on or off. onCreateContentView sets the switch's summaries and takes its initial state
 * from getShowAllHelpOverlays. While the screen is resumed, it listens to the default shared
 * preferences and copies each change of that key into setShowAllHelpOverlays. The listener is
 * registered in onResume and removed in onPause, so only changes made while the screen is in front
 * are copied.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.belneza.RADialer.R;
import android.preference.TwoStatePreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class HelpScreenSettingsScreen extends RADialerSettingScreenAbstract implements SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceClickListener {
    private SharedPreferences mSharedPreferences;
    public HelpScreenSettingsScreen(int title, SlidingBaseActivity context) {
        super(HelpScreenSettingsScreen.class, title, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onResume registers the listener on it.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if(key.equals("enable_all_helpscreens")){
            // Falls back to false if the key has no stored value.
            boolean result = sharedPreferences.getBoolean(key, false);
            setShowAllHelpOverlays(result);
        }
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Returning false leaves the click to the preference's default handling.
        return false;
    }

    @Override
    protected void onCreateContentView(PreferenceManager pref) {
       // The preference under this key must be a TwoStatePreference, such as a switch or checkbox,
       // or the cast throws ClassCastException.
       TwoStatePreference cb = (TwoStatePreference)pref.findPreference("enable_all_helpscreens");
       cb.setSummaryOn(R.string.settings_enabled);
       cb.setSummaryOff(R.string.settings_disabled);
       // The initial state comes from the overlay setting, not from the stored preference value.
       cb.setChecked(getShowAllHelpOverlays());

    }
    

    @Override
    public void loadHeader() {
        createHeader(R.layout.screen_header_no_right_icon);
    }
    
    @Override
    public void setContentMenu() {
        super.setContentMenu();
        
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(R.string.title_helpscreen_settings);

    }

    @Override
    protected int loadContentViewFromXml() {

        return R.layout.helpscreen_settings;
    }

    @Override
    public void onScreenSlidingCompleted() {
        
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the screen is in front; paired with the unregister call in
        // onPause.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
}
