package com.belneza.RADialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.ReverseDialNotificationDialog;
import com.belneza.RADialer.ui.mainscreen.CalendarEventDetailScreen;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;
import com.belneza.RADialer.ui.mainscreen.RecentScreen;
import com.belneza.RADialer.ui.menuscreen.SettingAndGlobalSearchContent;
import com.belneza.RADialer.ui.slidingmenu.framework.PageChangeAware;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.ui.slidingmenu.framework.ViewManager;
import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;
import com.belneza.cas.network.android.AndroidSessionHost;

/**
 * The launcher and only shell activity. Its content is ViewManager's pager of screens, its sliding
 * menu the SettingAndGlobalSearchContent. Screens move only through switchContentView,
 * switchToPreviousContentView and openMainView. The statics are what the service, receivers and
 * engine classes use, some of them before any activity exists.
 */
public class RADialer extends SlidingBaseActivity {

    private static final String TAG = "RADialer";

    /**
     * The engine's native library. Under a test host the engine may come without it, so a missing
     * library is only logged.
     */
    private static final String[] ENGINE_LIBRARIES = { "radialer" };
    private static final String APP_FONT_FAMILY = "sans-serif";
    private static final int PROVISION_REQUEST = 1;
    private static final int KEYPAD_SECTION = 0;
    /** NativeCallListener puts it on the calls it hands over; an intent from another app lacks it. */
    static final String CALL_TOKEN = java.util.UUID.randomUUID().toString();

    /** The pager of the current RADialer, null while there is none. */
    public static ViewManager viewManager;
    /** The current RADialer, null while there is none. */
    public static Activity app_context;
    public static RAMPRequestTask m_requestTask;
    public static RAMPRequestTask mUpdateGroupTask;

    private static RADialer sInstance;
    private static boolean sLibsLoaded = false;
    private static boolean sVo3GCall = false;
    private static boolean sScreenDisplayOn = true;
    private static AndroidSessionHost sSessionHost;

    private SettingAndGlobalSearchContent mMainMenu;
    private boolean mResumed = false;
    private boolean mRestoredFromBackground = false;
    private boolean mIntentPending = false;
    private boolean mServiceBound = false;
    private boolean mPagesBuilt = false;
    private int mPagerScrollState = ViewPager.SCROLL_STATE_IDLE;
    private String mLastDigits = "";

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service may come up after onResume; the engine learns about this activity now.
            buildPages();
            attachUIEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final Runnable mClearRestoredFlag = new Runnable() {
        @Override
        public void run() {
            mRestoredFromBackground = false;
        }
    };

    public RADialer() {
        super(R.string.app_name);
    }

    public static RADialer getInstance() {
        return sInstance;
    }

    public static Activity getContext() {
        return app_context;
    }

    /**
     * Read from SharedPreferences, so receivers can ask before the libraries are loaded.
     */
    public static boolean isClientEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(configParams.RA_CLIENT_ENABLED, true);
    }

    public static void setClientEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(configParams.RA_CLIENT_ENABLED, enabled).commit();
    }

    public static synchronized void loadLibs(Context context) {
        if (sLibsLoaded) {
            return;
        }
        for (String library : ENGINE_LIBRARIES) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "loadLibs(): " + library + " not loaded: " + e.getMessage());
            }
        }
        sLibsLoaded = true;
    }

    /**
     * True once loadLibs has run, whether or not the library file was there.
     */
    public static boolean isLibsLoaded() {
        return sLibsLoaded;
    }

    public static boolean isProvisioned() {
        return configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED) == 1;
    }

    public static boolean isCasInteractionAllowed() {
        return isCasInteractionAllowed(true);
    }

    /**
     * CAS is used when the app is provisioned, the server enables it for the user's group and
     * allows mobile access; with checkLocalFeature the user's own switch must be on too.
     */
    public static boolean isCasInteractionAllowed(boolean checkLocalFeature) {
        RADialerApp app = RADialerApp.theApp;
        if (app == null || !app.isAllowMobileAccess || !isProvisioned() || !configMgr.isBelneZaEnabled()) {
            return false;
        }
        return !checkLocalFeature || configMgr.isBelneZaLocalEnabled();
    }

    public static boolean isBelnezaCommunicatorEnabled() {
        return isCasInteractionAllowed(true);
    }

    /**
     * The server supports communicator-enabled devices when provisioning stored the device's flag;
     * an unset value reads -1.
     */
    public static boolean isCEDSupported() {
        return configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE) >= 0;
    }

    /**
     * Keeps the view's bold or italic style.
     */
    public static void initFont(Context context, TextView view) {
        Typeface current = view.getTypeface();
        int style = (current != null) ? current.getStyle() : Typeface.NORMAL;
        view.setTypeface(Typeface.create(APP_FONT_FAMILY, style));
    }

    /**
     * Toggles personal mode. NativeCallListener reads the mode from SharedPreferences, so it is
     * written there as well as to the config. Returns the new mode, 1 for personal.
     */
    public static int changeDialMode(Context context) {
        boolean personal = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == configMgr.PERSONAL_MODE_ENABLE;
        int mode = personal ? configMgr.PERSONAL_MODE_DISABLE : configMgr.PERSONAL_MODE_ENABLE;
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE, mode);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(configParams.RA_S_PRIVATE_MODE, mode).commit();
        return mode;
    }

    /**
     * Remembers the current reverse-dial mode, for Provision to tell later whether it changed.
     */
    public static void saveOldReversedialMode(Context context) {
        int mode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(configParams.RA_I_CC_OLD_REVERSEDIAL_MODE, mode).commit();
    }

    /**
     * -1 when no mode was saved yet, as for an unset config value.
     */
    public static int getOldReversedialMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(configParams.RA_I_CC_OLD_REVERSEDIAL_MODE, -1);
    }

    public static void SetVo3GCall(boolean vo3GCall) {
        sVo3GCall = vo3GCall;
    }

    public static boolean isVo3GCall() {
        return sVo3GCall;
    }

    public static void setScreenDisplayOn(boolean on) {
        sScreenDisplayOn = on;
    }

    public static boolean isScreenDisplayOn() {
        return sScreenDisplayOn;
    }

    /**
     * The engine failed to start: tell the user, then exit.
     */
    public static void showExitDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(R.string.alert_client_init_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doExit(activity);
                    }
                })
                .show();
    }

    /**
     * Puts the Wi-Fi sleep policy back as it was before the service, stops the service and closes
     * the activity and the shell.
     */
    public static void doExit(Activity activity) {
        RegisterService service = RegisterService.getService();
        if (service != null) {
            service.restoreStateWifiSleepPolicy();
        }
        activity.stopService(new Intent(activity, RegisterService.class));
        if (sInstance != null && sInstance != activity) {
            sInstance.finish();
        }
        activity.finish();
    }

    /**
     * Pages are built anew on every start, so no saved fragment state is handed on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        loadLibs(this);
        super.onCreate(null);
        startService(new Intent(this, RegisterService.class));
        if (!isProvisioned()) {
            Intent provision = new Intent(this, ProvisionActivity.class);
            provision.putExtra("provision_from_another_activity", false);
            startActivity(provision);
            finish();
            return;
        }
        sInstance = this;
        app_context = this;
        viewManager = getViewManager();
        if (sSessionHost == null) {
            sSessionHost = new AndroidSessionHost(getApplicationContext());
        }
        // A recreated activity must not repeat a call or a navigation its intent asked for.
        mIntentPending = (savedInstanceState == null);

        setBehindContentView(R.layout.view_behind);
        mMainMenu = new SettingAndGlobalSearchContent();
        getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                Fragment page = viewManager.getCurrentPageFragment();
                if (page instanceof PageChangeAware) {
                    ((PageChangeAware) page).onMenuOpened();
                }
                mMainMenu.showHelpOverlay();
            }
        });
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                Fragment page = viewManager.getCurrentPageFragment();
                if (page instanceof PageChangeAware) {
                    ((PageChangeAware) page).onMenuClosed();
                }
            }
        });
        viewManager.getViewPager().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerScrollState = state;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    notifyScreenSlidingCompleted();
                }
            }
        });

        mServiceBound = bindService(new Intent(this, RegisterService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        buildPages();
    }

    /**
     * The menu and the keypad build their icon bars from the service's engine, so they are made
     * once the service exists: at once when it runs, else when it is connected (Android creates a
     * started service only after onCreate returns).
     */
    private void buildPages() {
        if (mPagesBuilt || RegisterService.getService() == null) {
            return;
        }
        mPagesBuilt = true;
        getSupportFragmentManager().beginTransaction().replace(R.id.view_behind, mMainMenu).commit();
        openMainView(KEYPAD_SECTION);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mIntentPending = true;
        if (mResumed) {
            attachUIEngine();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        attachUIEngine();
        // Cleared only after the work queued by the return, such as the menu closing.
        getWindow().getDecorView().post(mClearRestoredFlag);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (engine != null) {
            engine.onActivityPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRestoredFromBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceBound) {
            unbindService(mServiceConnection);
        }
        if (sInstance != this) {
            return;
        }
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (engine != null && engine.getRadialerActivity() == this) {
            engine.setRadialerActivity(null);
        }
        sInstance = null;
        app_context = null;
        viewManager = null;
    }

    /**
     * Request 1 is the provisioning the keypad starts; its result 1 asks for a restart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PROVISION_REQUEST && resultCode == 1) {
            doExit(this);
        }
    }

    /**
     * The current screen sees keys first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment page = (viewManager != null) ? viewManager.getCurrentPageFragment() : null;
        if (page instanceof RADialerScreenAbstract && ((RADialerScreenAbstract) page).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ViewManager passes a null event for Back once its back stack has run out.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && (event == null || (event.isTracking() && !event.isCanceled()))) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Closes the menu, else returns to the previous screen, else sends the app to the background.
     */
    private void goBack() {
        if (getSlidingMenu().isMenuShowing()) {
            showContent();
        } else if (viewManager.isBackStackEmpty()) {
            moveTaskToBack(true);
        } else {
            // A refused page is dropped and the next one tried. When ViewManager runs out while
            // skipping, it comes back here with a null event and the stack is then empty.
            while (!viewManager.isBackStackEmpty() && !viewManager.popBackStackView()) {
            }
        }
    }

    public void switchContentView(Fragment fragment, String tag, boolean isScroll) {
        switchContentView(fragment, tag, isScroll, true, true);
    }

    public void switchContentView(Fragment fragment, String tag, boolean isScroll, boolean addToBackStack) {
        switchContentView(fragment, tag, isScroll, addToBackStack, true);
    }

    /**
     * The page is known by its class name.
     */
    public void switchContentView(Fragment fragment, boolean isScroll, boolean addToBackStack, boolean persistent) {
        switchContentView(fragment, fragment.getClass().getSimpleName(), isScroll, addToBackStack, persistent);
    }

    /**
     * A page that is not persistent is replaced by the next one shown under its tag; a persistent
     * one is kept and shown again.
     */
    public void switchContentView(Fragment fragment, String tag, boolean isScroll, boolean addToBackStack, boolean persistent) {
        viewManager.addView(fragment, tag, true, persistent);
        viewManager.showView(tag, isScroll, addToBackStack);
        getSlidingMenu().showContent();
        // Without a scroll the pager stays idle and reports nothing.
        if (mPagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
            notifyScreenSlidingCompleted();
        }
    }

    /**
     * Shows the section's screen, built on first use.
     */
    public void switchContentView(ScreenEntry entry, boolean isScroll) {
        String tag = entry.getScreenClass().getSimpleName();
        Fragment screen = viewManager.getFragmentByTag(tag);
        if (screen == null) {
            screen = createScreen(entry);
        }
        switchContentView(screen, tag, isScroll, true, true);
    }

    public void switchToPreviousContentView() {
        viewManager.popBackStackView();
    }

    /**
     * Opens section index of ScreenManager.SCREEN_GROUP; an unknown or screenless one is ignored.
     */
    public void openMainView(int index) {
        ScreenEntry[] sections = ScreenManager.SCREEN_GROUP;
        if (index >= 0 && index < sections.length && sections[index] != null && sections[index].getScreenClass() != null) {
            switchContentView(sections[index], true);
        }
    }

    public SettingAndGlobalSearchContent getMainMenu() {
        return mMainMenu;
    }

    /**
     * Callers run on CAS threads too.
     */
    public void reloadMainMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMainMenu != null) {
                    mMainMenu.reload();
                }
            }
        });
    }

    public AndroidSessionHost getSessionHost() {
        return sSessionHost;
    }

    /**
     * True from the moment the app leaves the foreground until its return has been handled.
     */
    public boolean isAppRestoredFromBackground() {
        return mRestoredFromBackground;
    }

    public boolean isInForeground() {
        return mResumed;
    }

    public void displaySoftKeyBoard(InputMethodManager imm, EditText editText, boolean show) {
        if (show) {
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void hideKeyBoard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The digits last dialed from the keypad, empty before the first call.
     */
    public String getLastDigits() {
        return mLastDigits;
    }

    public void saveLastDigits(String digits) {
        mLastDigits = digits;
    }

    public void setTouchModeSlidingMenu(boolean enabled) {
        getSlidingMenu().setTouchModeAbove(enabled ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * The server no longer accepts this configuration; the app closes and provisions anew on the
     * next start.
     */
    public void showConfigInvalidDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(R.string.alert_dialog_config_invalid_relaunch_app)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doExit(RADialer.this);
                    }
                })
                .show();
    }

    /**
     * Shown by ReverseDialNotificationDialog, which takes the message from the engine and can come
     * up over other apps.
     */
    public void showReverseNotification(CcApi.reverseDialMsgObj rvObj) {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (engine == null || rvObj == null) {
            return;
        }
        engine.setRvNotification(rvObj);
        Intent intent = new Intent(this, ReverseDialNotificationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * OK opens the download address in the browser.
     */
    public void promptDownLoadNewVersionDialog(String newVersion, final String imgUrl) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_dialog_update_download_title)
                .setMessage(getString(R.string.alert_dialog_update_download, newVersion))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imgUrl)));
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * Wakes the screen and shows the activity over the lock screen.
     */
    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Tells the engine about this activity once both are there, then does what the intent and the
     * engine's force_show_screen bundle ask for.
     */
    private void attachUIEngine() {
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (engine == null || !mResumed || sInstance != this) {
            return;
        }
        engine.setRadialerActivity(this);
        engine.onActivityResume(this);
        engine.handlePendingMessages();
        if (mIntentPending) {
            mIntentPending = false;
            handleIntent(engine, getIntent());
        }
        Bundle bundle = engine.getForceOpenScreenBundle();
        if (bundle != null) {
            engine.setForceOpenScreenBundle(null);
            openForcedScreen(engine, bundle);
        }
    }

    /**
     * Calls from the phone's own dialer, meeting reminders and the voicemail and missed-call
     * notifications. Other intents just bring the app forward.
     */
    private void handleIntent(RADialerUIEngine engine, Intent intent) {
        String action = intent.getAction();
        String number = intent.getStringExtra("call_to_number");
        if (number != null && CALL_TOKEN.equals(intent.getStringExtra("call_token"))) {
            if (intent.getBooleanExtra("is_make_video_call", false)) {
                engine.makeVideoCall(number);
            } else {
                engine.makeAudioCall(number);
            }
        } else if ("MeetingObject_INTENT_ACTION".equals(action)) {
            // The intent carries the meeting id; the detail screen takes the calendar event id.
            com.belneza.RADialer.calendar.dao.MeetingDAO.MeetingEvent meeting = com.belneza.RADialer.calendar.CalendarEventManager
                    .getInstance(this).findMeetingById(intent.getLongExtra("MeetingObject", -1L));
            switchContentView(new CalendarEventDetailScreen(this, meeting != null ? meeting.getEventId() : -1L), true, true, false);
        } else if (RADialerUIEngine.VOICEMAIL_NOTIFICATION.equals(action)) {
            engine.openVoiceMailScreen();
        } else if (RADialerUIEngine.MISSED_CALL_NOTIFICATION.equals(action)) {
            engine.resetNumberMissedCalls();
            openMainView(findSection(RecentScreen.class));
        }
    }

    private void openForcedScreen(RADialerUIEngine engine, Bundle bundle) {
        String screen = bundle.getString("force_show_screen");
        if ("InCallScreen".equals(screen)) {
            engine.openInCallScreen();
        } else if ("VideoScreen".equals(screen)) {
            engine.openVideoScreen();
        } else if ("MessagesScreen".equals(screen)) {
            openMainView(findSection(MessagesScreen.class));
        } else if ("ChatScreen".equals(screen)) {
            ScreenManager.getInstance().openChatScreen(this, bundle.getLong("session_db_id", -1L), true);
        }
    }

    /**
     * -1 when no section shows that screen.
     */
    private static int findSection(Class<?> screenClass) {
        ScreenEntry[] sections = ScreenManager.SCREEN_GROUP;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && sections[i].getScreenClass() == screenClass) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Section screens take (title, activity); the voicemail screens also take a bundle first.
     */
    private Fragment createScreen(ScreenEntry entry) {
        Class<?> screenClass = entry.getScreenClass();
        try {
            try {
                return (Fragment) screenClass.getConstructor(int.class, SlidingBaseActivity.class)
                        .newInstance(entry.getTitleId(), this);
            } catch (NoSuchMethodException e) {
                return (Fragment) screenClass.getConstructor(Bundle.class, int.class, SlidingBaseActivity.class)
                        .newInstance(null, entry.getTitleId(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + screenClass.getName(), e);
        }
    }

    /**
     * Only a page that is showing is told.
     */
    private void notifyScreenSlidingCompleted() {
        Fragment page = viewManager.getCurrentPageFragment();
        if (page instanceof PageChangeAware && page.isResumed()) {
            ((PageChangeAware) page).onScreenSlidingCompleted();
        }
    }
}
