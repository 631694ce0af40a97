/*
 * Trampoline activity that reads a target screen code and an IM session id from the DATA bundle of
 * its launching intent and sends the user there. Code 0 just brings RADialer forward. Codes 1 to 4
 * build a bundle whose "force_show_screen" names the screen, plus the session id for chat, hand it
 * to the RADialerUIEngine singleton and then start RADialer. In every navigating case the activity
 * finishes itself one second after starting RADialer, and mInstance exposes it while it is alive.
 */
package com.belneza.RADialer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.belneza.RADialer.jni.ax.AxLog;

public class ScreenNavigationActivity  extends RADActivity {
    /**
     * Set in onCreate and cleared in onDestroy; getActiveInstance returns null when no instance
     * exists.
     */
    private static ScreenNavigationActivity mInstance;

    public static ScreenNavigationActivity getActiveInstance() {
        return mInstance;
    }

    public static final int NAVIGATE_NOT = 0;
    public static final int NAVIGATE_TO_CHAT_SCREEN = 1;
    public static final int NAVIGATE_TO_IN_CALL_SCREEN = 2;
    public static final int NAVIGATE_TO_MESSAGES_SCREEN = 3;
    public static final int NAVIGATE_TO_VIDEO_SCREEN = 4;

    /**
     * Name for log messages; codes outside 0 to 4 give "(unrecognized)".
     */
    public static String NAVIGATE_str(int navigateID) {
        switch (navigateID) {
            case NAVIGATE_NOT: return "NAVIGATE_NOT";
            case NAVIGATE_TO_CHAT_SCREEN: return "NAVIGATE_TO_CHAT_SCREEN";
            case NAVIGATE_TO_IN_CALL_SCREEN: return "NAVIGATE_TO_IN_CALL_SCREEN";
            case NAVIGATE_TO_MESSAGES_SCREEN: return "NAVIGATE_TO_MESSAGES_SCREEN";
            case NAVIGATE_TO_VIDEO_SCREEN: return "NAVIGATE_TO_VIDEO_SCREEN";
        }
        return "(unrecognized)";
    }

    public static final String NAVIGATE_TO_SCREEN = "Navigate To Screen";

    public static final String DATA = "data";

    public static final String SESSION_DB_ID = "session_db_id";
    public static final String SESSION_UI_ID = "session_ui_id";
    public static final String IM_MESSAGE = "im_message";
    public static final String PARTICIPANT_NAME = "participant_name";

    private long mSessionDBID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();

        super.onCreate(savedInstanceState);

        mInstance = this;

        Intent intent = getIntent();
        // The launching intent must carry the DATA bundle, since getInt and getLong are called on
        // it directly.
        Bundle data = intent.getBundleExtra(DATA);

        // A missing target reads as -1 and a missing session id as -1; only targets at or above
        // NAVIGATE_NOT (0) lead to any navigation.
        int navigateScreen = data.getInt(NAVIGATE_TO_SCREEN, -1);
        mSessionDBID = data.getLong(SESSION_DB_ID, -1); // invalid session db id
        // Negative codes, including the -1 default, skip navigation and leave the activity open;
        // codes above 4 reach the default branch and only log a warning.
        if (navigateScreen >= NAVIGATE_NOT) {
            switch (navigateScreen) {
                case NAVIGATE_NOT: {
                    AxLog.i("ScreenNavigationActivity.onCreate(): Activating the app. navigateToScreen=%s(%d)\n",
                        NAVIGATE_str(navigateScreen), navigateScreen);
                    activateApp();
                    break;
                }

                case NAVIGATE_TO_CHAT_SCREEN: {
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to chat screen. mSessionDBID=%d navigateToScreen=%s(%d)\n",
                        mSessionDBID, NAVIGATE_str(navigateScreen), navigateScreen);

                    // String.matches needs the whole Build.MODEL to fit the pattern, so a model
                    // name with extra characters after the digits takes the immediate path. The
                    // 250 ms delay is posted to a Handler on the current thread's looper.
                    if (Build.MODEL.matches("XT10(85|9[2-7])") && RADialer.getInstance() == null && !RADialer.isScreenDisplayOn()) {
                        // On these models, with no running app and the screen off, open the chat screen after a short delay
                        new android.os.Handler().postDelayed(new Runnable() { public void run() { openChatScreen(); }}, 250);
                    }
                    else {
                        openChatScreen();
                    }
                    break;

                }

                case NAVIGATE_TO_IN_CALL_SCREEN: {
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to in-call screen. navigateToScreen=%s(%d)\n",
                        NAVIGATE_str(navigateScreen), navigateScreen);
                    openInCallScreen();
                    break;
                }

                case NAVIGATE_TO_MESSAGES_SCREEN: {
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to Messages screen. navigateToScreen=%s(%d)\n",
                        NAVIGATE_str(navigateScreen), navigateScreen);
                    openMessagesScreen();
                    break;
                }

                case NAVIGATE_TO_VIDEO_SCREEN: {
                    AxLog.i("ScreenNavigationActivity.onCreate(): Navigate to video screen. navigateToScreen=%s(%d)\n",
                        NAVIGATE_str(navigateScreen), navigateScreen);
                    openVideoScreen();
                    break;
                }

                default: {
                    AxLog.w("ScreenNavigationActivity.onCreate(): Failed to navigate. Unexpected value. navigateToScreen=%s(%d)\n",
                        NAVIGATE_str(navigateScreen), navigateScreen);
                }
            }
        }
    }

    /**
     * Starts RADialer, then finishes this activity 1000 ms later through a Handler on the main
     * thread's looper.
     */
    private void activateApp() {
        Intent activityIntent = new Intent(this, RADialer.class);
        startActivity(activityIntent);

        // Finish this activity after a delay
        new Handler().postDelayed(new Runnable() { public void run() { finish(); } }, 1000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mInstance = null;
    }

    /**
     * Only the chat target carries the session id, which onCreate read with -1 as the default when
     * it is absent.
     */
    private void openChatScreen() {
        Bundle targetData = new Bundle();
        targetData.putString("force_show_screen", "ChatScreen");
        targetData.putLong("session_db_id", mSessionDBID);
        startOpenScreenActivity(targetData);
    }

    /**
     * Brings RADialer forward whether or not the engine took the bundle; with no engine, the
     * requested screen is dropped and only a warning is logged.
     */
    private void startOpenScreenActivity(Bundle bundle) {
        boolean isUIEngineAccessible = setForceOpenScreenBundle(bundle);
        if (!isUIEngineAccessible) {
            AxLog.w("ScreenNaviationActivity.startOpenScreenActivity(): UI engine not accessible, cannot navigate to screen. Bringing app to foreground instead.\n");
        }
        activateApp();
    }

    /**
     * Returns true only when RADialerUIEngine.getInstance() was non-null and received the bundle.
     */
    private boolean setForceOpenScreenBundle(Bundle bundle) {
        boolean isUiEngineAccessible = false;
        // Obtain reference to the UI engine:
        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        if (engine != null) {
            // Set the bundle containing screen information to be loaded:
            engine.setForceOpenScreenBundle(bundle);
            isUiEngineAccessible = true;
        }
        return isUiEngineAccessible;
    }

    private void openInCallScreen() {
        Bundle targetData = new Bundle();
        targetData.putString("force_show_screen", "InCallScreen");
        startOpenScreenActivity(targetData);
    }

    private void openVideoScreen() {
        Bundle targetData = new Bundle();
        targetData.putString("force_show_screen", "VideoScreen");
        startOpenScreenActivity(targetData);
    }

    private void openMessagesScreen() {
        Bundle targetData = new Bundle();
        targetData.putString("force_show_screen", "MessagesScreen");
        startOpenScreenActivity(targetData);
    }
}
