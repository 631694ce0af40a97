/*
 * Builds a searchable index of settings titles by parsing the app's preference XML resources, then
 * filters that index against a query on a background task. The first doSearch call runs
 * initFromXmlLayout, which loads comparison strings and calls addSettingTitleFromXmlLayout once
 * per settings screen. Each call appends a SettingEntry (screen key, preference key, title,
 * breadcrumb path) to allSettings. Each doSearch cancels any running SettingsQueryTask and starts
 * a new one, whose doInBackground calls filterSettings. That method matches titles
 * case-insensitively and drops entries on screens that the current presence, video and server
 * configuration hides, and onPostExecute hands the result to the observer as a
 * SettingsSearchResultSet.
 */
package com.belneza.RADialer.search.service;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsSearchManager implements SearchableService {

    /**
     * Attribute names read from each preference element; no other attributes are examined.
     */
    private static final String SETTING_TITLE = "title";
    private static final String SETTING_ENTRY_KEY = "key";

    /**
     * Screen keys stored as a SettingEntry's entry key, and, for rows that link to another screen,
     * found as its setting key; filterSettings compares against them to decide which entries are
     * visible.
     */
    public static final String COMMON_SETTING_SCREEN = "common_setting_screen";
    public static final String PREFERENCES_SETTING_SCREEN = "preference_setting_screen";
    public static final String PRESENCE_PREFERENCE_SCREEN = "presence_preference_screen";
    public static final String CALL_SETTING_SCREEN = "call_setting_screen";
    public static final String NETWORK_SETTING_SCREEN = "network_setting_screen";
    public static final String VOICEMAIL_SETTING_SCREEN = "voicemail_setting_screen";
    public static final String CALENDAR_SETTING_SCREEN = "advanced_settings_calendar_key";
    public static final String VIDEO_SETTING_SCREEN = "video_setting_key";
    public static final String BELNEZA_PREFERENCE_SCREEN = "belneza_preference_screen";
    public static final String ADVANCED_SETTING_SCREEN = "advanced_setting_screen";
    public static final String GENERAL_SETTING_SCREEN = "general_setting_screen";
    public static final String SETUP_SETTING_SCREEN = "setup_setting_screen";
    public static final String PROVISION_SETTING_SCREEN = "setting_provisioning";
    public static final String CUSTOMIZE_SETTING_SCREEN = "setting_customize_tab_bar";
    public static final String TROUBLESETTING_SCREEN = "setting_trouble_shooting";
    public static final String WEBRTC_DEVICE_TESTING_SCREEN = "title_audio_settings";

    /**
     * Titles of the provisioning and tab-bar customisation items, loaded in initFromXmlLayout
     * before any layout is parsed; an entry whose title equals one of them is filed under
     * PROVISION_SETTING_SCREEN or CUSTOMIZE_SETTING_SCREEN instead of its screen's key.
     */
    private static String mProvisionMenuStr = "";
    private static String mCustomizeTabbarStr = "";

    /**
     * Titles of the four presence items on the common screen; filterSettings keeps those entries
     * only when presence is set to show there.
     */
    private String mCommonSettingPresenceGroupTitle;
    private String mCommonSettingPresenceAvailableTitle;
    private String mCommonSettingPresenceLocationTitle;
    private String mCommonSettingPresenceNoteTitle;

    /**
     * For isServerCosmo() servers, entries titled mCallHandlingModeTitle are retitled with
     * mAvailabilityStateTitle before matching.
     */
    private String mCallHandlingModeTitle;
    private String mAvailabilityStateTitle;

    private static final String SEPARATE_TOKEN = " > ";

    private static SettingsSearchManager theInstance;

    /**
     * RegisterService.getService() must already return a service with a UI engine, because the
     * presence engine is captured once here and read by every later filterSettings call.
     */
    private SettingsSearchManager() {
        mPeUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
    }

    /**
     * Lazily creates the single instance; synchronized so two first calls cannot build two
     * instances.
     */
    public synchronized static SettingsSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new SettingsSearchManager();
        }

        return theInstance;
    }

    /**
     * One searchable setting: entryKey names the screen it is filed under, settingKey is the
     * element's key attribute ("" when it has none), and pathInApp is the breadcrumb shown for it.
     */
    public static final class SettingEntry {
        private String entryKey;
        private String title;
        private String settingKey;
        private String pathInApp;

        public SettingEntry(String key, String settingKey, String title, String pathInApp) {
            this.entryKey = key;
            this.settingKey = settingKey;
            this.title = title;
            this.pathInApp = pathInApp;
        }

        public String getEntryKey() {
            return this.entryKey;
        }

        public String getSettingKey() {
            return this.settingKey;
        }

        public void setSettingKey(String settingKey) {
            this.settingKey = settingKey;
        }

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPathInApp() {
            return this.pathInApp;
        }
    }

    /**
     * Carries the matched entries directly in mSettings; the base class is given null and
     * populateObject returns null, so callers read results through getSettings.
     */
    public static final class SettingsSearchResultSet extends SearchResultSet<SettingEntry> {

        private static final String[] DISPLAY_NAMES = new String[] {
                "_id", "displayName", "settings"
        };

        private ArrayList<SettingEntry> mSettings;

        public SettingsSearchResultSet(ArrayList<SettingEntry> settings, int selected) {
            super(null, selected);
            this.mSettings = settings;
        }

        public ArrayList<SettingEntry> getSettings() {
            return this.mSettings;
        }

        @Override
        protected SettingEntry populateObject() {
            return null;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }
    }

    /**
     * Inner class so doInBackground can call the manager's filterSettings and read its allSettings
     * list off the main thread.
     */
    private final class SettingsQueryTask extends SearchTask {

        public SettingsQueryTask(Context context, SearchResultObserver listener, long reqId) {
            super(SearchableService.SearchType.SETTINGS_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {

            // A task cancelled before it started produces no result.
            if (isCancelled()) {
                return null;
            }

            String searchStr = null;
            if (params != null && params.length > 0) {
                searchStr = params[0];
            }

            // A null or empty query gives an empty list rather than every setting.
            ArrayList<SettingEntry> settings = new ArrayList<SettingEntry>();
            if (searchStr != null && searchStr.length() > 0) {
                settings = filterSettings(searchStr);
            }

            return doInBackgroundFinished(new SettingsSearchResultSet(settings, 1 ));
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {

            // Passes no error, since filtering has no failure path here.
            if (mListener != null ) {
                mListener.onSearchComplete(mSearchType, mReqId, (SearchResultSet<?>)result, null);
            }
        }
    }

    /**
     * Set only at the end of initFromXmlLayout, so the index is built at most once per instance;
     * allSettings is only ever appended to.
     */
    private boolean isInitialized = false;
    private PresenceUIEngine mPeUIEngine;

    /**
     * Walks one XML resource event by event and, for every start tag that has a title attribute,
     * appends a SettingEntry filed under key with the breadcrumb inAppPath.
     */
    private void addSettingTitleFromXmlLayout(Context context, int layoutResId, String key, String inAppPath)
    {
        Resources res = context.getResources();
        // Stays END_DOCUMENT if the initial advance fails, so the while loop is skipped and
        // nothing is added.
        int eventType = XmlPullParser.END_DOCUMENT;

        XmlResourceParser myXml = res.getXml(layoutResId);

        try {
        try {

            // The parser starts at START_DOCUMENT; these three advances move past it, so the root
            // start tag and the two events after it are never read as entries.
            myXml.next ();
            myXml.next ();
            myXml.next ();

            eventType = myXml.getEventType ();

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {

            // Retrieve each setting's title and put it into array
            if (eventType == XmlPullParser.START_TAG) {

                // Starts from the screen key for each tag, so a provisioning or tab-bar override
                // affects only this element.
                String tmpKey = key;
                AttributeSet attSet = Xml.asAttributeSet (myXml);
                int attCount = attSet.getAttributeCount ();

                SettingEntry entry = null;
                String settingKey = "";
                // Title and key may appear in either order. If key comes first, it is kept in
                // settingKey, and the title then builds the entry with it and stops the loop. If
                // title comes first, the entry gets "" and the later key is set into it. A tag
                // with a key but no title adds nothing.
                for ( int i = 0; i < attCount; ++i ) {
                    String attrName = attSet.getAttributeName (i);

                    if ( attrName.equals(SETTING_TITLE) ) {
                        String settingTitle = attSet.getAttributeValue (i);

                        // A value containing @ is taken as a resource reference and replaced by
                        // the string it points to; without a resource id the raw value is kept.
                        if (settingTitle.contains("@")) {
                            int resId = attSet.getAttributeResourceValue (i, -1);
                            if (resId != -1) {
                                settingTitle = res.getString(resId);
                            }
                        }

                        if ( settingTitle.equals(mProvisionMenuStr) ) {
                            tmpKey = PROVISION_SETTING_SCREEN;
                        } else if ( settingTitle.equals(mCustomizeTabbarStr) ) {
                            tmpKey = CUSTOMIZE_SETTING_SCREEN;
                        }

                        entry = new SettingEntry(tmpKey, settingKey, settingTitle, inAppPath);

                        if ( !settingKey.equals("") ) {
                            break;
                        }
                    } else if ( attrName.equals(SETTING_ENTRY_KEY) ) {
                        settingKey = attSet.getAttributeValue (i);

                        if (settingKey.contains("@")) {
                            int resId = attSet.getAttributeResourceValue (i, -1);
                            if (resId != -1) {
                                settingKey = res.getString(resId);
                            }
                        }

                        if (entry != null) {
                            entry.setSettingKey(settingKey);
                            break;
                        }
                    }
                }

                // Only tags with a title become entries; titles are not deduplicated, so the same
                // title on two screens yields two entries.
                if (entry != null) {
                    allSettings.add(entry);
                }
            }

            // A parse failure ends the loop
            eventType = XmlPullParser.END_DOCUMENT;
            try {
                eventType = myXml.next ();
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            }
        }
        } finally {
            // Closing in finally releases the parser even if reading throws an unchecked
            // exception.
            myXml.close();
        }
    }

    /**
     * Builds the index once. The strings compared while parsing are loaded first, then each
     * screen's resource is parsed in turn with its breadcrumb. For example, the call screen's path
     * is the settings title, " > ", the preferences title, " > ", then the call-settings title.
     */
    public void initFromXmlLayout (Context context) {
        if ( isInitialized ) {
            return;
        }

        Resources res = context.getResources();

        mCommonSettingPresenceGroupTitle = res.getString(R.string.presence_category_group_title);
        mCommonSettingPresenceAvailableTitle = res.getString(R.string.presence_availability_title);
        mCommonSettingPresenceLocationTitle = res.getString(R.string.presence_location_title);
        mCommonSettingPresenceNoteTitle = res.getString(R.string.presence_note_title);

        mCallHandlingModeTitle = res.getString(R.string.call_handing_mode_title);
        mAvailabilityStateTitle = res.getString(R.string.availability_state_title);

        // Must be set before the first addSettingTitleFromXmlLayout call, since parsing compares
        // every title against them.
        mProvisionMenuStr = res.getString(R.string.provision_menu);
        mCustomizeTabbarStr = res.getString(R.string.title_customize_tab_bar);

        final String settingsStr = res.getString(R.string.title_screen_settings);
        final String preferenceStr = res.getString(R.string.title_screen_preferences);
        final String advancedStr = res.getString(R.string.title_screen_advanced);

        // A literal path, unlike the others, which are built from string resources.
        String path = "Common Setting";
        int layoutResId = R.xml.quick_setting_view_preference;
        addSettingTitleFromXmlLayout(context, layoutResId, COMMON_SETTING_SCREEN, path);

        path = settingsStr + SEPARATE_TOKEN + preferenceStr;
        layoutResId = R.layout.settings_preference;
        addSettingTitleFromXmlLayout(context, layoutResId, PREFERENCES_SETTING_SCREEN, path);

        // The trailing separator lets each child screen's title be appended to the same parent
        // path.
        path = path + SEPARATE_TOKEN;
        layoutResId = R.layout.settings_call;
        String tmpPath = path + res.getString(R.string.title_screen_call_settings);
        addSettingTitleFromXmlLayout(context, layoutResId, CALL_SETTING_SCREEN, tmpPath);

        layoutResId = R.layout.settings_network;
        tmpPath = path + res.getString(R.string.title_screen_network);
        addSettingTitleFromXmlLayout(context, layoutResId, NETWORK_SETTING_SCREEN, tmpPath);

        layoutResId = R.layout.settings_presence;
        tmpPath = path + res.getString(R.string.title_screen_presence_im);
        addSettingTitleFromXmlLayout(context, layoutResId, PRESENCE_PREFERENCE_SCREEN, tmpPath);

        layoutResId = R.layout.settings_voicemail;
        tmpPath = path + res.getString(R.string.title_screen_voicemail_settings);
        addSettingTitleFromXmlLayout(context, layoutResId, VOICEMAIL_SETTING_SCREEN, tmpPath);

        layoutResId = R.layout.settings_calendar;
        tmpPath = path + res.getString(R.string.advanced_settings_calendar);
        addSettingTitleFromXmlLayout(context, layoutResId, CALENDAR_SETTING_SCREEN, tmpPath);

        layoutResId = R.layout.settings_video;
        tmpPath = path + res.getString(R.string.title_screen_video);
        addSettingTitleFromXmlLayout(context, layoutResId, VIDEO_SETTING_SCREEN, tmpPath);

        // The advanced screen's children follow the same pattern with a new parent path.
        path = settingsStr + SEPARATE_TOKEN + advancedStr;
        layoutResId = R.layout.settings_advanced;
        addSettingTitleFromXmlLayout(context, layoutResId, ADVANCED_SETTING_SCREEN, path);

        path = path + SEPARATE_TOKEN;
        layoutResId = R.layout.settings_general;
        tmpPath = path + res.getString(R.string.title_screen_general);
        addSettingTitleFromXmlLayout(context, layoutResId, GENERAL_SETTING_SCREEN, tmpPath);

        layoutResId = R.layout.settings_belneza_communicator;
        tmpPath = path + res.getString(R.string.title_screen_belneza);
        addSettingTitleFromXmlLayout(context, layoutResId, BELNEZA_PREFERENCE_SCREEN, tmpPath);

        // Chosen only once, at initialization; a later change in isServerCosmo() does not re-parse
        // the setup screen.
        if (configMgr.isServerCosmo())
            layoutResId = R.layout.settings_setup_cosmo;
        else
            layoutResId = R.layout.settings_setup;
        tmpPath = path + res.getString(R.string.title_screen_setup);
        addSettingTitleFromXmlLayout(context, layoutResId, SETUP_SETTING_SCREEN, tmpPath);


        layoutResId = R.xml.settings_trouble_shooting;
        final String troubleShootStr = res.getString(R.string.title_trouble_shooting);
        tmpPath = path + troubleShootStr;
        addSettingTitleFromXmlLayout(context, layoutResId, TROUBLESETTING_SCREEN, tmpPath);

        layoutResId = R.xml.webrtc_device_testing;
        // Nested one level deeper: the audio-settings path extends the troubleshooting path,
        // giving advanced > troubleshooting > audio settings under the settings title.
        tmpPath = tmpPath + SEPARATE_TOKEN + res.getString(R.string.title_audio_settings);
        addSettingTitleFromXmlLayout(context, layoutResId, WEBRTC_DEVICE_TESTING_SCREEN, tmpPath);

        // Set only after every screen is parsed.
        isInitialized = true;
    }

    /**
     * The whole index, filled by initFromXmlLayout and read by every query task.
     */
    private ArrayList<SettingEntry> allSettings = new ArrayList<SettingEntry>();
    private SettingsQueryTask mQueryTask;

    /**
     * Always returns true. Holding the instance lock keeps initialization, cancellation and task
     * replacement from interleaving between callers.
     */
    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long requestId,
            String searchStr, Object extra) {
        synchronized(this) {

            initFromXmlLayout(context);

            // A cancelled AsyncTask does not run onPostExecute, so only the newest request's
            // observer gets results through it.
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            mQueryTask = new SettingsQueryTask(context, listener, requestId);

            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this
            // search run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchStr);
            else
                mQueryTask.execute(searchStr);

            return true;
        }
    }

    /**
     * Returns the entries whose title contains compareStr, ignoring case, minus those on screens
     * that the current configuration hides. The configuration is read once per call, before the
     * loop, and the entries keep their allSettings order.
     */
    private ArrayList<SettingEntry> filterSettings(final String compareStr) {
        ArrayList<SettingEntry> filteredArray = new ArrayList<SettingEntry>();
        int count = allSettings.size();

        String upperCaseStr = compareStr.toLowerCase();

        int presenceLevel = mPeUIEngine.getPresenceDisableLevel();
        // For example, a level of 0 makes isServerEnableForPresence true but
        // isPresenceShowedInCommonSetting false, so presence-screen entries match but the four
        // common-screen presence items do not; -1 shows both, and 1 or more hides both.
        boolean isServerEnableForPresence = (presenceLevel < 1) ? true : false;
        boolean isPresenceShowedInCommonSetting = (presenceLevel == -1) ? true : false;
        // The BelneZa screen, and its link in the advanced screen, are shown only when this
        // config value is exactly 1.
        int val_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED);
        boolean isBelnezaShowedInAdvanced = (val_server == 1) ? true : false;

        // Decides the video screen's entries and the video rows of the network screen.
        boolean isVideoEnable = configMgr.isServerAvailableForVideo();

        boolean isCosmo = configMgr.isServerCosmo();

        for (int i = 0; i < count; ++i) {
            SettingEntry entry = allSettings.get(i);

            // Replace the Callhandling mode string with Availability State for Cosmo
            if (isCosmo && entry.getTitle().equals(mCallHandlingModeTitle))
            {
                // The new title is written into the stored entry, so it stays for later searches
                // and is what the query below is matched against.
                entry.setTitle(mAvailabilityStateTitle);
            }

            String settingStr = entry.getTitle();
            String lowerCaseStr = settingStr.toLowerCase();

            // For example, a query "NET" becomes "net" and matches a title "Network", lowercased
            // to "network".
            if (lowerCaseStr.contains(upperCaseStr)) {
                String entryKey = entry.getEntryKey();
                // Each branch keeps or drops a match depending on its screen key; a match on any
                // screen not listed is always kept.
                if ( entryKey.equals(COMMON_SETTING_SCREEN) ) {
                    if (settingStr.equals(mCommonSettingPresenceGroupTitle)
                        || settingStr.equals(mCommonSettingPresenceAvailableTitle)
                        || settingStr.equals(mCommonSettingPresenceLocationTitle)
                        || settingStr.equals(mCommonSettingPresenceNoteTitle))
                    {
                        if (isPresenceShowedInCommonSetting) {
                            filteredArray.add(entry);
                        }
                    } else {
                        filteredArray.add(entry);
                    }
                } else if ( entryKey.equals(PREFERENCES_SETTING_SCREEN) ) {
                    String settingKey = entry.getSettingKey();
                    // The preferences screen's row linking to the presence screen follows the same
                    // rule as the presence screen's own entries.
                    if ( settingKey.equals(PRESENCE_PREFERENCE_SCREEN) ) {
                        if ( isServerEnableForPresence ) {
                            filteredArray.add(entry);
                        }
                    } else {
                        filteredArray.add(entry);
                    }
                } else if ( entryKey.equals(PRESENCE_PREFERENCE_SCREEN) ) {
                    if ( isServerEnableForPresence ) {
                        filteredArray.add(entry);
                    }
                } else if ( entryKey.equals(ADVANCED_SETTING_SCREEN) ) {
                    String settingKey = entry.getSettingKey();
                    if ( settingKey.equals(BELNEZA_PREFERENCE_SCREEN) ) {
                        if ( isBelnezaShowedInAdvanced ) {
                            filteredArray.add(entry);
                        }
                    } else {
                        filteredArray.add(entry);
                    }
                } else if ( entryKey.equals(BELNEZA_PREFERENCE_SCREEN) ) {
                    if ( isBelnezaShowedInAdvanced ) {
                        filteredArray.add(entry);
                    }
                } else if ( entryKey.equals(VIDEO_SETTING_SCREEN) ) {
                    if (isVideoEnable) {
                        filteredArray.add(entry);
                    }
                } else if (entryKey.equals(NETWORK_SETTING_SCREEN)) {
                    if (isVideoEnable) {
                        filteredArray.add(entry);
                    } else {
                        String settingKey = entry.getSettingKey();
                        if (!settingKey.equals("video_call_setting_preference") &&
                            !settingKey.equals("video_crp_wifi") &&
                            !settingKey.equals("video_crp_cellular_data") &&
                            !settingKey.equals("video_crp_cellular_data_roaming")) {
                            filteredArray.add(entry);
                        }
                    }
                } else {
                    filteredArray.add(entry);
                }
            }
        }

        return filteredArray;
    }
}
