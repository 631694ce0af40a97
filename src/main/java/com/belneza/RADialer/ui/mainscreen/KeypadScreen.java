/*
 * Implements the dialer keypad page as a fragment on the sliding main screen. Keypad buttons,
 * hardware keys and clipboard actions all edit one digits field, and the dial, video, call-using,
 * transfer and voicemail actions read that field and pass the number to the UI engine obtained
 * from the register service. Taps and long presses go through onClick and onLongClick, which play
 * a DTMF tone and inject key events into the field, while onKey remaps letter and Alt keys before
 * the field sees them. Text changes decide which buttons are enabled or visible, and
 * updateDialerMode plus updateVideoCallButton switch the bottom row between normal and transfer
 * mode. onResume registers this page as an observer of the engines and tutorial videos, and
 * onPause undoes that and releases the tone generator, so the two must stay paired.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belneza.RADialer.ButtonGridLayout;
import com.belneza.RADialer.HapticFeedback;
import com.belneza.RADialer.IconBar;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.ProvisionActivity;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RADialerUIListener;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.TutorialVideosManager;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.HelpOverlayView;
import com.belneza.RADialer.ui.menuscreen.QuickSettingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance is the listener for clicks, long clicks, keys and text changes on its own views,
 * and the observer for call-state, registration and call-using popup events, so several of the
 * callbacks below can be reached from more than one source.
 */
public class KeypadScreen extends RADialerMainScreenAbstract implements View.OnClickListener, View.OnLongClickListener,
        View.OnKeyListener, TextWatcher, DialogFragmentWrapper.OnCreateDialogFragmentListener, RADialerUIListener,
        CallUsingPopUp.CallUsingListener, RADialerUIEngine.RADialerRegisterListener {

    /**
     * Within this class it also forms the network status dialog's fragment tag, "nw-KeypadScreen".
     */
    public final static String KEYPAD_SCREEN_KEY = "KeypadScreen";
    private static final String SECRET_DEBUG_CODE = "0123#";
    private final static String TAG = "KeypadScreen";

    private EditText m_digits;

    private View m_dialBar;
    private View m_dialpad;

    private View m_deleteButton;
    private View m_bottomDelButton;
    private View m_voicemailDialAndDeleteRow;

    private View m_dialButton;

    private View m_videoButton;
    private View m_callUsingButton;
    private View m_transferButton;
    private View m_cancelButton;
    private ViewGroup m_panel;
    private LinearLayout mIconBar;
    private CallUsingPopUp mCallUsingPopUp;

    protected boolean thisPageIsSelected;
    /**
     * Tones play on the music stream, and onResume points the activity's volume keys at that same
     * stream so the user can adjust the tone loudness.
     */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Relative volume on ToneGenerator's 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    /**
     * Each key tone is cut off after this many milliseconds.
     */
    private static final int TONE_LENGTH_MS = 150;
    /**
     * Both dialogs are kept in fields only so that onPause can dismiss whichever one is still
     * open.
     */
    private NetworkStatusDialog mNetworkStatusDialog = null;
    private Dialog mClipBoarddialog = null;
    private ToneGenerator mToneGenerator;
    /**
     * Guards mToneGenerator, which playTone replaces, onPause releases and onResume checks.
     */
    private Object mToneGeneratorLock = new Object();
    /**
     * Refreshed from configMgr by updateVideoCallButton and read by onTextChanged. It starts true
     * until the first refresh.
     */
    private boolean mIsServerAndClientEnableForVideo = true;
    private HapticFeedback mHaptic = new HapticFeedback();
    private PresenceUIEngine mPeUIEngine;
    private RADialerUIEngine mRaUIEngine;

    /**
     * Wall-clock time of the last dial press that had digits, used by dialButtonPressed to reject
     * presses closer together than DIAL_BUTTON_PRESS_INTERVAL milliseconds.
     */
    private long mPreviousDialPressTime = 0;
    private long DIAL_BUTTON_PRESS_INTERVAL = 1000;

    /**
     * Set by onKey when Alt goes down, and cleared by the very next key-down, which is then mapped
     * through the Alt tables.
     */
    private boolean m_isAltPressed = false;
    /**
     * Paired by index with ALT_KEYCODE_AFTER: both arrays hold 14 entries, and the key at index i
     * becomes the key at the same index in the other, so Alt+Q gives star, Alt+W gives 1 and Alt+@
     * gives 0.
     */
    private int[] ALT_KEYCODE_BEFORE = { KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_W,
            KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F,
            KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_AT,
            KeyEvent.KEYCODE_COMMA };
    private int[] ALT_KEYCODE_AFTER = { KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_1,
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_0,
            KeyEvent.KEYCODE_SEMICOLON };

    /**
     * setRetainInstance keeps this fragment instance alive across activity re-creation, so views
     * and fields such as the engines survive rotation.
     */
    public KeypadScreen(final int titleId, final SlidingBaseActivity context) {
        super(KeypadScreen.class, titleId, context);
        setRetainInstance(true);
    }

    /**
     * Fragments need a public no-argument constructor for re-instantiation; this one takes the
     * activity from RADialer.getContext() and passes -1 as the title id.
     */
    public KeypadScreen() {
        this(-1, (SlidingBaseActivity) RADialer.getContext());
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is stored in mRootView, the base-class field, and later lookups such as
        // onResume's getView() depend on this layout's ids.
        mRootView = inflater.inflate(R.layout.twelve_key_dialer, container, false);

        final Resources res = getResources();
        m_dialBar = mRootView.findViewById(R.id.dialBar);
        m_digits = (EditText) mRootView.findViewById(R.id.digits);
        m_dialpad = mRootView.findViewById(R.id.dialpad);

        m_voicemailDialAndDeleteRow = mRootView.findViewById(R.id.voicemailAndDialAndDelete);
        m_dialButton = m_voicemailDialAndDeleteRow.findViewById(R.id.dialButton);
        m_callUsingButton = m_voicemailDialAndDeleteRow.findViewById(R.id.callusingButton);
        m_cancelButton = m_voicemailDialAndDeleteRow.findViewById(R.id.dialCancelButton);
        m_transferButton = m_voicemailDialAndDeleteRow.findViewById(R.id.dialTransferButton);
        m_videoButton = m_voicemailDialAndDeleteRow.findViewById(R.id.videoButton);


        // The field works as a display: the cursor stays hidden until the user taps existing text.
        m_digits.setCursorVisible(false);
        m_digits.setOnClickListener(this);
        m_digits.setOnKeyListener(this);
        m_digits.addTextChangedListener(this);
        // TYPE_NULL keeps the soft keyboard from editing the field, so text arrives only through
        // injected key events, hardware keys handled in onKey, and the paste action.
        m_digits.setInputType(InputType.TYPE_NULL);
        m_digits.setLongClickable(true);
        // Double taps on the digits field reach GestureListener through this detector, and both
        // double tap and long press open the same cut, copy and paste dialog.
        final GestureDetector ges = new GestureDetector(mContext, new GestureListener()); // create
                                                                                          // GestureDetector
        m_digits.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return ges.onTouchEvent(event); // dispatch TouchEvent to
                                                // GestureDetector for monitor
            }
        });
        m_digits.setOnLongClickListener(new View.OnLongClickListener() { // long
                                                                         // click
                                                                         // listener

            @Override
            public boolean onLongClick(View v) {
                showClipBoardDialog();
                return true;
            }
        });
        m_dialButton.setOnClickListener(this);
        m_cancelButton.setOnClickListener(this);
        m_transferButton.setOnClickListener(this);
        m_videoButton.setOnClickListener(this);

        m_callUsingButton.setOnClickListener(this);
        // Call-using starts disabled only when the field is empty and the saved last digits are an
        // empty string; with a non-empty saved number the button stays enabled so a tap can recall
        // it.
        String m_lastDigits = mContext.getLastDigits();
        if ((m_digits.length() == 0) && (m_lastDigits != null && m_lastDigits.length() == 0)) {
            m_callUsingButton.setEnabled(false);
        }

        // Must run after the dial row lookups above, because it also fetches the delete buttons
        // that onTextChanged and updateVideoCallButton toggle.
        setupKeypadListeners(mRootView);

        // A missing vibration resource only disables haptics: the NotFoundException is logged and
        // the view is still built.
        try {
            mHaptic.init(mContext, true);
        } catch (Resources.NotFoundException nfe) {
            Log.d("", "Vibrate control bool missing.", nfe);
        }
        // Sets the dial row for transfer or normal mode, and the video button, from the engine's
        // current state as the view is created.
        updateDialerMode();
        return mRootView;
    }

    /**
     * Handles only double taps; all other gestures keep the SimpleOnGestureListener defaults.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener { // inherits
                                                                                    // SimpleOnGestureListener
                                                                                    // overrides
                                                                                    // onDoubleTap method

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            showClipBoardDialog();
            return true;
        }
    }

    /**
     * Builds the option list from the current state: cut and copy only when the field has text,
     * paste only when the clipboard has text. No dialog is shown when none apply.
     */
    public void showClipBoardDialog() { // cut / copy / paste dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        final ArrayList<String> arrControl = new ArrayList<String>();

        if (m_digits.getText().length() != 0) {
            arrControl.add(mContext.getString(R.string.control_cut));
            arrControl.add(mContext.getString(R.string.control_copy));
        }

        if (!TextUtils.isEmpty(clipboard.getText())) {
            arrControl.add(mContext.getString(R.string.control_paste));
        }
        // ArrayList.toString joins with ", " inside brackets, so an empty list becomes "" and
        // splits into [""], which makes arr[0] empty and skips the dialog. Labels after the first
        // keep a leading space, but the handler reads labels back from arrControl by index.
        String[] arr = arrControl.toString().replaceAll("\\[|\\]", "").split(","); // convert
                                                                                   // ArrayList/toString
                                                                                   // to
                                                                                   // String[]

        if (arr[0].length() != 0) {
            builder.setItems(arr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The tapped position indexes arrControl, which holds the exact resource
                    // strings, so the equals checks below compare against unaltered labels.
                    String select = (String) arrControl.get(which); // get the
                                                                    // selected
                                                                    // item's
                                                                    // String
                    if (select.equals(mContext.getString(R.string.control_cut))) {
                        // Cut copies the whole field, not just a selection, and then clears it,
                        // which triggers onTextChanged.
                        clipboard.setText(m_digits.getText());
                        m_digits.setText("");
                    }

                    if (select.equals(mContext.getString(R.string.control_copy))) {
                        clipboard.setText(m_digits.getText());
                    }

                    if (select.equals(mContext.getString(R.string.control_paste))) {
                        String cache = clipboard.getText().toString();

                        int start = m_digits.getSelectionStart();
                        int end = m_digits.getSelectionEnd();
                        String oldText = m_digits.getText().toString();
                        // Replaces the selected range with the clipboard text. For example, text
                        // "12345" with selection 2 to 4 and clipboard "9" gives "12" + "9" + "5" =
                        // "1295"; with no selection, start equals end and the text is inserted at
                        // the cursor.
                        oldText = oldText.subSequence(0, start) + cache + oldText.substring(end);

                        int maxLength = mContext.getResources().getInteger(R.integer.digit_maxlength);

                        // A paste that would exceed the digit_maxlength resource is dropped
                        // entirely rather than truncated, and the field is left unchanged.
                        if (oldText.length() <= maxLength) {
                            m_digits.setText(oldText);
                            m_digits.setSelection(oldText.length());
                        }
                    }
                }
            });
            mClipBoarddialog = builder.create();
            // Registered with DialogManager before it is shown, and cleared in onPause.
            DialogManager.getInstance().addDialog(mClipBoarddialog);
            mClipBoarddialog.setCanceledOnTouchOutside(true);
            mClipBoarddialog.show();
        }
    }

    @Override
    public void loadHeader() {
        // Without an enabled client no header is created, and onResume shows the enable prompt
        // instead.
        if (RADialer.isClientEnabled(mContext)) {
            createHeader(R.layout.screen_header_iconbar);
        }
    }

    @Override
    public void setContentMenu() {
        // Wires three header controls when the client is enabled: the home button, the presence
        // icon bar and the connection status icon.
        if (RADialer.isClientEnabled(mContext)) {
            mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {
                @Override
                public void doAction() {
                    onClickHome();
                }
            });
            // The icon bar view is a fresh IconBar filling the header slot; any earlier child is
            // removed first, and onDestroy destroys the instance held here.
            mIconBar = mActionBar.setMenuLinearLayout(R.id.iconbar, null);
            if (mIconBar != null && getActivity() != null) {
                IconBar iconView = IconBar.createNewInstance(this, true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                iconView.setLayoutParams(layoutParams);
                mIconBar.removeAllViews();
                mIconBar.setPadding(0, 0, 0, 0);
                mIconBar.addView(iconView);
                mIconBar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the icon bar opens quick settings with the "KeyPad" argument set
                        // to true.
                        QuickSettingScreen fragment = new QuickSettingScreen(mContext);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("KeyPad", true);
                        fragment.setArguments(bundle);

                        mContext.switchContentView(fragment, "CommonSettings", true);
                    }
                });
            }
            mActionBar.setMenuButtonCallBack(R.id.layout_icon, new ActionBar.MenuCallBack() {
                @Override
                public void doAction() {
                    // A new network status dialog is created on each tap and kept so onPause can
                    // dismiss it.
                    mNetworkStatusDialog = new NetworkStatusDialog(mContext);
                    mNetworkStatusDialog.show(getFragmentManager(), "nw-" + KEYPAD_SCREEN_KEY);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxLog.d(TAG + ".onCreate()\n");
        super.onCreate(savedInstanceState);

        // The engines may be missing if the register service has not started; getUiEngine retries
        // the lookup later, while mPeUIEngine is only fetched here.
        final RegisterService regService = RegisterService.getService();
        if (regService != null) {
            mRaUIEngine = regService.getUIEngine();
            if (mRaUIEngine != null) {
                mPeUIEngine = mRaUIEngine.getPeUIEngine();
            }
        } else {
            AxLog.w(TAG + ".onCreate(): UI engine not available. RegisterService.getService() returned null.\n");
        }

        // The call-using popup reports back through onMakeCall and onCallUsingPopupCanceled on
        // this instance.
        mCallUsingPopUp = new CallUsingPopUp(mContext, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Orders the size so width is the shorter side whatever the current orientation; for
        // example, 1920 by 1080 becomes width 1080 and height 1920.
        int width = mWidth;
        int height = mHeigth;
        if (width > height) {
            width = mHeigth;
            height = mWidth;
        }

        // The keypad sizes its buttons from the short side and returns the height it will take,
        // which the dial bar height is derived from.
        int keypadHeight = ((ButtonGridLayout) m_dialpad).setDialpadButtonSize(width);
        calculateDialBarHeight(keypadHeight, height);
    }

    /**
     * Gives the dial bar whatever vertical space is left after the notification bar, header, call
     * button row and keypad.
     */
    private void calculateDialBarHeight(int keypadHeight, int screenHeight) {

        Resources res = this.getResources();
        int headerHeight = res.getDimensionPixelSize(R.dimen.header_menu_height);
        int callBtnHeight = res.getDimensionPixelSize(R.dimen.call_button_height);
        // For example, screen height 1920 minus notification bar 75, header 150, call button 200
        // and keypad 1100 leaves 395 pixels for the dial bar. A keypad that is too tall makes this
        // negative.
        m_dialBar.getLayoutParams().height = screenHeight - mNotificationBarHeight - headerHeight - callBtnHeight
                - keypadHeight;
    }

    /**
     * Restores the digits field and dial row on resume, and hides the keypad when the device is in
     * landscape.
     */
    private void resolveIntent() {
        m_digits.setVisibility(View.VISIBLE);
        m_voicemailDialAndDeleteRow.setVisibility(View.VISIBLE);
        updateDialpadVisibility(getResources().getConfiguration().orientation);
    }

    /**
     * Digits two to nine only take taps. One, zero, star, pound and both delete buttons also take
     * long presses, which onLongClick maps to voicemail, plus, comma, semicolon or clear.
     */
    private void setupKeypadListeners(View mainView) {

        mainView.findViewById(R.id.two).setOnClickListener(this);
        mainView.findViewById(R.id.three).setOnClickListener(this);
        mainView.findViewById(R.id.four).setOnClickListener(this);
        mainView.findViewById(R.id.five).setOnClickListener(this);
        mainView.findViewById(R.id.six).setOnClickListener(this);
        mainView.findViewById(R.id.seven).setOnClickListener(this);
        mainView.findViewById(R.id.eight).setOnClickListener(this);
        mainView.findViewById(R.id.nine).setOnClickListener(this);

        View view;
        view = mainView.findViewById(R.id.one);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view = mainView.findViewById(R.id.zero);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        m_deleteButton = mainView.findViewById(R.id.deleteButton);
        m_deleteButton.setOnClickListener(this);
        m_deleteButton.setOnLongClickListener(this);
        // Both delete buttons start hidden; onTextChanged shows the top one when text exists in
        // video mode, and updateVideoCallButton shows the bottom one when video is off.
        m_deleteButton.setVisibility(View.GONE);

        m_bottomDelButton = mainView.findViewById(R.id.bottomDeleteButton);
        m_bottomDelButton.setOnClickListener(this);
        m_bottomDelButton.setOnLongClickListener(this);
        m_bottomDelButton.setVisibility(View.GONE);

        view = mainView.findViewById(R.id.star);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view = mainView.findViewById(R.id.pound);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

    }

    /**
     * The tone ints match ToneGenerator's DTMF constants: 0 to 9 for the digits, 10 for star and
     * 11 for pound. Nothing plays in silent or vibrate mode, so the key itself is still entered.
     */
    void playTone(int tone) {

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // The previous generator is released when the next tone replaces it, and the last one is
        // released in onPause.
        synchronized (mToneGeneratorLock) {
            // Stopping the old tone before release cuts off a tone still sounding from a fast
            // previous key press, so only one generator exists at a time.
            if (mToneGenerator != null) {
                mToneGenerator.stopTone();
                mToneGenerator.release();
            }
            mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }

    @Override
    public void onResume() {
        AxLog.d(TAG + ".onResume()\n");
        super.onResume();
        View mainView = getView();
        boolean clientEnabled = RADialer.isClientEnabled(mContext);
        if (!clientEnabled) {
            LinearLayout client_Enabled_View = (LinearLayout) mainView.findViewById(R.id.client_Enabled_View);
            client_Enabled_View.setVisibility(View.VISIBLE);
            showDialogEnable(9);
            LinearLayout dialpad_View = (LinearLayout) mainView.findViewById(R.id.dialpad_View);
            dialpad_View.setVisibility(View.GONE);
            mContext.setTouchModeSlidingMenu(false);
        } else {
            // Registers for tutorial video updates, which onPause removes. The list is fetched
            // only when none is cached and help overlay group 1 is not suppressed.
            final TutorialVideosManager m = TutorialVideosManager.getInstance();
            m.addObserver(this);
            if (m.getVideos() == null) {
                // Only refresh the videos if the help overlay group is not
                // suppressed.
                if (!getSuppressHelpOverlay(1)) {
                    m.refresh(false);
                }
            }
            // Registers for call-state and registration events. These are the same two observer
            // lists onPause leaves, so adding one here needs its removal there.
            if (mRaUIEngine != null) {
                mRaUIEngine.addObserver(this);
                mRaUIEngine.addRegisterObserver(this);
            }

            // onPause nulls the generator, so after a pause this always points the volume keys at
            // the tone stream.
            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    mContext.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
                }
            }
            resolveIntent();
        }
    }

    @Override
    public void onPause() {
        AxLog.d(TAG + ".onPause()\n");
        super.onPause();
        dismissPopupMenu();
        if (mNetworkStatusDialog != null) {
            try {
                mNetworkStatusDialog.dismiss();
                mNetworkStatusDialog = null;
            } catch (Exception e) {
            }
        }
        if (mClipBoarddialog != null) {
            mClipBoarddialog.dismiss();
            mClipBoarddialog = null;
        }
        TutorialVideosManager.getInstance().removeObserver(this);
        if (mPeUIEngine != null) {
            mPeUIEngine.setShowIMIncomingDialog(false);
        }
        if (mRaUIEngine != null) {
            mRaUIEngine.removeObserver(this);
            mRaUIEngine.removeRegisterObserver(this);
        }
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    /**
     * Returning true marks the long press as handled, so no click follows. Keys without a case
     * return false and get ordinary click handling.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean result = true;
        switch (view.getId()) {
        // With an empty field a long press on 1 dials voicemail directly. With digits present it
        // just enters a 1, tone included.
        case R.id.one:
            if (m_digits.length() == 0) {
                mHaptic.vibrate();
                view.setPressed(false);
                voicemailButtonPressed(false);
            } else {
                playTone(1);
                keyPressed(KeyEvent.KEYCODE_1);
            }
            break;

        // Long press on zero enters a plus sign.
        case R.id.zero:
            keyPressed(KeyEvent.KEYCODE_PLUS);
            break;

        // Long press on pound enters a semicolon.
        case R.id.pound:
            keyPressed(KeyEvent.KEYCODE_SEMICOLON);
            break;

        // Long press on star enters a comma.
        case R.id.star:
            keyPressed(KeyEvent.KEYCODE_COMMA);
            break;

        // A long press on either delete button clears the whole number; the empty text then hides
        // the cursor and buttons through onTextChanged.
        case R.id.deleteButton:
        case R.id.bottomDeleteButton:
            m_digits.setText("");
            m_digits.setCursorVisible(false);
            break;

        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Injects only a key-down into the EditText, so it inserts or deletes at the cursor just as a
     * hardware key would, and the text watcher then runs onTextChanged.
     */
    private void keyPressed(int keyCode) {
        mHaptic.vibrate();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        m_digits.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.one:
            playTone(1);
            keyPressed(KeyEvent.KEYCODE_1);
            break;

        case R.id.two:
            playTone(2);
            keyPressed(KeyEvent.KEYCODE_2);
            break;

        case R.id.three:
            playTone(3);
            keyPressed(KeyEvent.KEYCODE_3);
            break;

        case R.id.four:
            playTone(4);
            keyPressed(KeyEvent.KEYCODE_4);
            break;

        case R.id.five:
            playTone(5);
            keyPressed(KeyEvent.KEYCODE_5);
            break;

        case R.id.six:
            playTone(6);
            keyPressed(KeyEvent.KEYCODE_6);
            break;

        case R.id.seven:
            playTone(7);
            keyPressed(KeyEvent.KEYCODE_7);
            break;

        case R.id.eight:
            playTone(8);
            keyPressed(KeyEvent.KEYCODE_8);
            break;

        case R.id.nine:
            playTone(9);
            keyPressed(KeyEvent.KEYCODE_9);
            break;

        case R.id.zero:
            playTone(0);
            keyPressed(KeyEvent.KEYCODE_0);
            break;

        case R.id.pound:
            // Pound plays tone 11 and star plays tone 10, following the ToneGenerator numbering
            // above.
            playTone(11);
            keyPressed(KeyEvent.KEYCODE_POUND);
            break;

        case R.id.star:
            playTone(10);
            keyPressed(KeyEvent.KEYCODE_STAR);
            break;

        // Starts provisioning with request code 1 and returns at once, skipping the cursor update
        // at the end.
        case R.id.btn_client_reprovision:
            final Activity parent = mContext;
            if (parent != null) {
                final Intent intent = new Intent(parent, ProvisionActivity.class);
                intent.putExtra("provision_from_another_activity", true);
                parent.startActivityForResult(intent, 1);
            }
            return;

        // Tapping the field only reveals the cursor when there is text to move through.
        case R.id.digits:
            if (m_digits.length() != 0) {
                m_digits.setCursorVisible(true);
            }
            break;

        case R.id.deleteButton:
        case R.id.bottomDeleteButton:
            // Deletes one character at the cursor through the injected DEL key.
            keyPressed(KeyEvent.KEYCODE_DEL);
            break;

        case R.id.callusingButton:
            // An empty field is first refilled with the last dialed digits, so the popup always
            // offers the number currently displayed.
            if (m_digits.length() == 0) {
                final String lastDigits = mContext.getLastDigits();
                m_digits.setText(lastDigits);
                m_digits.setSelection(m_digits.length());
                m_digits.setCursorVisible(true);
            }
            mCallUsingPopUp.showPopupMenu(m_digits.getText().toString());
            break;

        case R.id.dialCancelButton:
            cancelButtonPressed();
            break;

        // Transfer uses the same audio dial path as the dial button; the engine's transfer state
        // decides what the call does.
        case R.id.dialButton:
        case R.id.dialTransferButton:
            dialButtonPressed(false);
            break;

       // The video button dials the same number through makeVideoCall.
       case R.id.videoButton:
            dialButtonPressed(true);
            break;
        }

        if (m_digits.length() == 0) {
            m_digits.setCursorVisible(false);
        }
    }

    /**
     * Ends a transfer in progress. getUiEngine fills mRaUIEngine when it returns non-null, so the
     * field is set by the time it is used.
     */
    private void cancelButtonPressed() {
        final RADialerUIEngine engine = getUiEngine();
        if (engine != null) {
            mRaUIEngine.endTransfer();
        }
    }

    /**
     * Wall-clock milliseconds, used only to space out dial presses.
     */
    private long getCurrentTimeInMillis() {
        Calendar rightNow = Calendar.getInstance();
        return rightNow.getTimeInMillis();
    }

    /**
     * Works as redial: with an empty field the first press recalls the last dialed number, and the
     * next press places the call.
     */
    private void dialButtonPressed( boolean isVideo) {
        String m_lastDigits = mContext.getLastDigits();

        // The recall branch needs a non-empty saved number; with an empty field and nothing saved
        // the press falls through to the final log line.
        if (m_digits != null && m_digits.getText().toString().length() == 0 && m_lastDigits != null
                && m_lastDigits.length() > 0) {
            AxLog.i(TAG + ".dialButtonPressed(): No digits entered, restoring last dialed digits. m_lastDigits=%s\n", m_lastDigits);
            m_digits.setText(m_lastDigits);
            m_digits.setSelection(m_lastDigits.length());
            m_digits.setCursorVisible(true);
        } else if (m_digits.length() > 0) {
            // The timestamp is updated even when a press is rejected. With presses at 5000, 5600
            // and 6400 ms, the first dials, 600 ms and then 800 ms are both under 1000, so each
            // later press shows the toast and restarts the wait.
            long elapsedTime;
            long currentTime = getCurrentTimeInMillis();
            elapsedTime = currentTime - mPreviousDialPressTime;
            mPreviousDialPressTime = currentTime;

            if (elapsedTime <= DIAL_BUTTON_PRESS_INTERVAL) {
                Toast.makeText(mContext, getString(R.string.action_too_fast_please_wait), Toast.LENGTH_SHORT).show();
            } else {
                String number = m_digits.getText().toString();
                AxLog.i(TAG + ".dialButtonPressed(): Making call. number=%s - isVideo:%s\n", number, isVideo?"true":"false");
                final RADialerUIEngine engine = getUiEngine();
                if (engine == null) {
                    AxLog.w(TAG + ".dialButtonPressed(): UI engine not available.\n");
                    return;
                }
                // The flag only chooses between video and audio; number handling and saving are
                // the same for both.
                if( isVideo ){
                    engine.makeVideoCall(number);
                }
                else{
                    engine.makeAudioCall(number);
                }
                NewRelicHelpers.recordCallAttemptFromDialer(number);
                // The dialed number becomes the saved last digits that later recalls and the
                // call-using button read, and the field is then cleared.
                m_lastDigits = m_digits.getText().toString();
                mContext.saveLastDigits(m_lastDigits);
                m_digits.setText("");
                m_digits.setCursorVisible(false);
            }
        } else {
            AxLog.i(TAG + ".dialButtonPressed(): Ignored, no digits entered.\n");
        }
    }

    /**
     * Reads the voicemail number from call-control config. With hasShowCallUsing the number goes
     * to the call-using popup instead of being dialed at once.
     */
    protected void voicemailButtonPressed(boolean hasShowCallUsing) {
        boolean isPrivateMode;
        isPrivateMode = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == 1;

        AxLog.d(TAG + ".voicemailButtonPressed(): isPrivateMode=%s\n", isPrivateMode);

        String s = null;
        if (isPrivateMode) {
            s = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER);
        } else {
            s = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
        }

        if (!TextUtils.isEmpty(s)) {
            if (hasShowCallUsing) {
                mCallUsingPopUp.showPopupMenu(s);
            } else {
                final RADialerUIEngine engine = getUiEngine();
                if (engine != null) {
                    engine.makeCall(s);
                } else {
                    AxLog.w(TAG + ".voicemailButtonPressed(): UI engine not available.\n");
                }
            }
            // The attempt is recorded whenever a number exists, whether it was dialed directly or
            // handed to the popup.
            NewRelicHelpers.recordCallAttemptToEnterpriseVoicemail(s);
        } else {
            // An empty number shows a message matching the mode whose number was read.
            if (isPrivateMode) {
                showEmptyVoiceMailNumberDialog(R.string.cellular_vm_empty);
            } else {
                showEmptyVoiceMailNumberDialog(R.string.enterprise_vm_empty);
            }
        }
    }

    /**
     * A plain informational alert with one OK button that just closes it, registered with
     * DialogManager.
     */
    private void showEmptyVoiceMailNumberDialog(int stringId) {
        final AlertDialog.Builder build = new AlertDialog.Builder(mContext).setTitle(R.string.app_name)
                .setIcon(R.drawable.alert_dialog_icon).setMessage(stringId)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, null);
        final Dialog dialog = build.create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    /**
     * Only id 9 is handled; any other id shows nothing.
     */
    private final void showDialogEnable(int id) {
        switch (id) {
        case 9:
            final Dialog dialog =

            new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon)
                    .setMessage(R.string.alert_client_enabled)
                    .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK turns the client on and then exits the app, so the enabled state
                            // takes effect on the next launch.
                            RADialer.setClientEnabled(mContext, true);
                            RADialer.doExit(mContext);
                        }
                    }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel exits without changing the setting.
                            RADialer.doExit(mContext);
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back on key-up exits too. Returning false still lets the dialog's
                            // own back handling run.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                RADialer.doExit(mContext);
                            }
                            return false;
                        }
                    }).create();
            // Touching outside does not dismiss the prompt, so the user must pick one of its
            // actions.
            dialog.setCanceledOnTouchOutside(false);
            DialogManager.getInstance().addDialog(dialog);
            dialog.show();
            break;
        default:
            break;
        }
    }

    /**
     * Reaches this retained fragment on rotation, and only the keypad visibility changes with the
     * new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        AxLog.d(TAG + ".onConfigurationChanged(): newConfig=%s\n", newConfig);

        updateDialpadVisibility(newConfig.orientation);
    }

    /**
     * The keypad is hidden in landscape and shown in any other orientation.
     */
    private void updateDialpadVisibility(int orientation) {

        if (m_dialpad != null) {
            m_dialpad.setVisibility((orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.GONE : View.VISIBLE);
        }
    }

    // With Alt held, keys are mapped through the ALT_KEYCODE tables; otherwise
    // letter keys are mapped to the digit key that carries them on a phone
    // keypad. Returns 0 for keys without a mapping.
    private int charToNum(int c, boolean isAltPressed) {
        // Alt keys found in the table map directly. Any other key held with Alt falls through to
        // the letter mapping below, so Alt+B still gives 2.
        if (isAltPressed) {
            for (int i = 0; i < ALT_KEYCODE_BEFORE.length; i++) {
                if (c == ALT_KEYCODE_BEFORE[i]) {
                    return ALT_KEYCODE_AFTER[i];
                }
            }
        }
        // Letters map to the digit that carries them on a phone keypad, such as E to 3 or W to 9,
        // and @ maps to 0. The 0 returned for unmapped keys equals KeyEvent.KEYCODE_UNKNOWN, which
        // is what onKey tests for.
        return c == KeyEvent.KEYCODE_AT ? KeyEvent.KEYCODE_0
                : c == KeyEvent.KEYCODE_A || c == KeyEvent.KEYCODE_B || c == KeyEvent.KEYCODE_C ? KeyEvent.KEYCODE_2
                        : c == KeyEvent.KEYCODE_D || c == KeyEvent.KEYCODE_E || c == KeyEvent.KEYCODE_F ? KeyEvent.KEYCODE_3
                                : c == KeyEvent.KEYCODE_G || c == KeyEvent.KEYCODE_H || c == KeyEvent.KEYCODE_I ? KeyEvent.KEYCODE_4
                                        : c == KeyEvent.KEYCODE_J || c == KeyEvent.KEYCODE_K || c == KeyEvent.KEYCODE_L ? KeyEvent.KEYCODE_5
                                                : c == KeyEvent.KEYCODE_M || c == KeyEvent.KEYCODE_N
                                                        || c == KeyEvent.KEYCODE_O ? KeyEvent.KEYCODE_6
                                                        : c == KeyEvent.KEYCODE_P || c == KeyEvent.KEYCODE_Q
                                                                || c == KeyEvent.KEYCODE_R
                                                                || c == KeyEvent.KEYCODE_S ? KeyEvent.KEYCODE_7
                                                                : c == KeyEvent.KEYCODE_T || c == KeyEvent.KEYCODE_U
                                                                        || c == KeyEvent.KEYCODE_V ? KeyEvent.KEYCODE_8
                                                                        : c == KeyEvent.KEYCODE_W
                                                                                || c == KeyEvent.KEYCODE_X
                                                                                || c == KeyEvent.KEYCODE_Y
                                                                                || c == KeyEvent.KEYCODE_Z ? KeyEvent.KEYCODE_9
                                                                                : 0;
    }

    /**
     * Lists the keys the EditText may handle itself: digits, the dial symbols, delete, enter,
     * back, menu and the volume keys. onKey returns false for these so they pass through
     * unchanged.
     */
    private boolean canBeInputByPhonePad(int c) {
        return c == KeyEvent.KEYCODE_PLUS || c == KeyEvent.KEYCODE_DEL || c == KeyEvent.KEYCODE_STAR
                || c == KeyEvent.KEYCODE_POUND || c == KeyEvent.KEYCODE_SEMICOLON || c == KeyEvent.KEYCODE_COMMA
                || c == KeyEvent.KEYCODE_ENTER || c == KeyEvent.KEYCODE_BACK || c == KeyEvent.KEYCODE_MENU
                || c == KeyEvent.KEYCODE_VOLUME_DOWN || c == KeyEvent.KEYCODE_VOLUME_UP
                || (c >= KeyEvent.KEYCODE_0 && c <= KeyEvent.KEYCODE_9);
    }

    /**
     * Returning true consumes the key so the EditText never sees it; the only text this path adds
     * is the remapped key injected through onKeyDown.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Record the Alt state so that the next key is mapped through the
            // Alt tables.
            if (event.isAltPressed() || keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                // Any key-down that reports Alt meta state, not just the Alt keys themselves, only
                // sets the flag and is consumed.
                m_isAltPressed = true;
                result = true;
            } else {
                // Read and cleared before mapping, so Alt affects just one following key.
                boolean isAltPressed = m_isAltPressed;
                m_isAltPressed = false;

                // For example, after Alt, W becomes 1; without Alt, G becomes 4. A digit pressed
                // after Alt is not in the Alt table, maps to 0 and is dropped.
                if (!canBeInputByPhonePad(keyCode) || isAltPressed) {
                    int charToNum = charToNum(keyCode, isAltPressed);
                    // Unmapped keys are still consumed below, so stray letters never reach the
                    // field.
                    if (charToNum != KeyEvent.KEYCODE_UNKNOWN) {
                        KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, charToNum);
                        m_digits.onKeyDown(charToNum, e);
                    }
                    result = true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Enter dials on key-up, using the audio path with the same redial and press-spacing
            // rules.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                dialButtonPressed(false);
                result = true;
            }
        }

        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every edit, including setText from code, and keeps the call-using and top delete
     * buttons in step with whether the field is empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (m_digits.length() != 0) {
            m_callUsingButton.setEnabled(true);
            if (mIsServerAndClientEnableForVideo) {
                // The top delete button is toggled only in video mode, because
                // updateVideoCallButton shows the bottom delete button when video is off.
                if (m_deleteButton != null) {
                    m_deleteButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            m_digits.setCursorVisible(false);

            // Call-using is disabled only when the saved last digits are an empty string; a saved
            // number keeps it enabled so a tap can recall it.
            String m_lastDigits = mContext.getLastDigits();
            if (m_lastDigits != null && m_lastDigits.length() == 0) {
                m_callUsingButton.setEnabled(false);
            }

            if (mIsServerAndClientEnableForVideo) {
                if (m_deleteButton != null) {
                    m_deleteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Creates no dialog for any id; this class builds its dialogs directly and registers them with
     * DialogManager.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * Called for each call-state change from the UI engine.
     */
    @Override
    public void eventReceived(CcApi.callStateObject state) {

        // The dial views are brought back only when the midcall screen is done, or when the
        // service or engine is missing.
        final boolean isMidcallUp = RegisterService.getService() != null && mRaUIEngine != null
                && !mRaUIEngine.isMidcallScreenDone();
        if (!isMidcallUp) {
            m_digits.setVisibility(View.VISIBLE);
            m_digits.requestFocus();
            m_voicemailDialAndDeleteRow.setVisibility(View.VISIBLE);
            updateDialpadVisibility(getResources().getConfiguration().orientation);
        }

        // For call state 9 the help overlay is hidden and then redrawn 500 ms later on the main
        // thread.
        if (state.state == 9) {
            hideHelpOverlay();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelpOverlay();
                }
            }, 500);
        }

        // Refreshes the dial row after every state change, because a transfer starting or ending
        // switches between the normal and transfer buttons.
        updateDialerMode();
    }

    @Override
    public void audioRouteEventReceived(int route, int state) {
    }

    /**
     * Refreshes the presence view in the icon bar, whose only child is the IconBar added in
     * setContentMenu, and rechecks whether video calling is available.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if (mIconBar != null && mIconBar.getChildCount() > 0) {
            ((IconBar) mIconBar.getChildAt(0)).reloadSelfPresenceView(true);
        }
        updateVideoCallButton();
    }

    @Override
    public void onPageDeselected() {
        AxLog.d(TAG + ".onPageDeselected()\n");
        super.onPageDeselected();
    }

    /**
     * Destroys the IconBar created in setContentMenu, the first child of the icon bar layout.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIconBar != null) {
            IconBar.destroyInstance((IconBar) mIconBar.getChildAt(0));
        }
    }

    /**
     * Returns the cached engine, or retries the register service lookup and caches any result; it
     * may still return null if the service is not running.
     */
    private RADialerUIEngine getUiEngine() {
        if (mRaUIEngine != null) {
            return mRaUIEngine;
        } else {
            final RegisterService s = RegisterService.getService();
            if (s != null) {
                mRaUIEngine = s.getUIEngine();
            }
            return mRaUIEngine;
        }
    }

    /**
     * Once the page finishes sliding in with an enabled client, the dial row is refreshed and the
     * help overlay is redrawn.
     */
    @Override
    public void onScreenSlidingCompleted() {
        AxLog.d(TAG + ".onScreenSlidingCompleted()\n");
        if (RADialer.isClientEnabled(mContext)) {
            updateDialerMode();
            hideHelpOverlay();
            showHelpOverlay();
        }
    }

    public void updateDialerMode() {
        // m_dialButton is set only in onCreateContentView, so calls that arrive before the view
        // exists, such as engine events, just log and return.
        if (m_dialButton == null) {
            AxLog.w(TAG + ".updateDialerMode(): Failed because view has not yet been created. this=%s\n", this);
            return;
        }

        // During a transfer the dial and call-using buttons give way to cancel and transfer;
        // getUiEngine must be non-null before mRaUIEngine is read.
        if (getUiEngine() != null && mRaUIEngine.getUIState().isAnyCallTransferring()) {
            m_dialButton.setVisibility(View.GONE);
            m_callUsingButton.setVisibility(View.GONE);
            m_cancelButton.setVisibility(View.VISIBLE);
            m_transferButton.setVisibility(View.VISIBLE);
        } else {
            m_dialButton.setVisibility(View.VISIBLE);
            m_callUsingButton.setVisibility(View.VISIBLE);
            m_cancelButton.setVisibility(View.GONE);
            m_transferButton.setVisibility(View.GONE);
        }

        updateVideoCallButton();
    }

    /**
     * Reloads the video setting. When video is on, the video button replaces the bottom delete
     * button and is enabled only while registered and not transferring.
     */
    public void updateVideoCallButton(){
        if( null != m_videoButton ){

            mIsServerAndClientEnableForVideo = configMgr.isServerAndClientEnableForVideo();
            // Show the video button when video is enabled, otherwise the bottom delete button
            if (mIsServerAndClientEnableForVideo ) {
                m_bottomDelButton.setVisibility(View.GONE);
                m_videoButton.setVisibility(View.VISIBLE);
                // Recomputed on each call; eventRegisterReceived calls this method so the button
                // follows registration changes.
                boolean isRegistered = CcApi.getInstance() != null && CcApi.getInstance().isRegistered();
                boolean isTransffering = getUiEngine() != null && mRaUIEngine.getUIState().isAnyCallTransferring();
                m_videoButton.setEnabled( (isRegistered && !isTransffering) );
            } else{
                m_videoButton.setVisibility(View.GONE);
                m_bottomDelButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closing the sliding menu redraws the help overlay, which showHelpOverlay suppresses while
     * the menu is open.
     */
    @Override
    public void onMenuClosed() {
        super.onMenuClosed();
        hideHelpOverlay();
        showHelpOverlay();
    }

    /**
     * The overlay is hidden whenever the menu opens, so it never sits over the menu.
     */
    @Override
    public void onMenuOpened() {
        super.onMenuOpened();
        hideHelpOverlay();
    }

    /**
     * On a fresh start with this page visible, the overlay is redrawn after 500 ms; when the app
     * is restored from the background it is not shown.
     */
    @Override
    protected boolean onViewLayoutDidLoad() {
        if (!mContext.isAppRestoredFromBackground()) {
            if (getUserVisibleHint()) {
                // Show the help overlay after a brief delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideHelpOverlay();
                        showHelpOverlay();
                    }
                }, 500);
            }
        }
        return super.onViewLayoutDidLoad();
    }

    /**
     * Takes the tutorial videos listed for the "keypad" help screen.
     */
    @Override
    protected void updateVideos() {
        mVideos = TutorialVideosManager.getInstance().getVideosForHelpScreen("keypad");
    }

    /**
     * Shows the help overlay only once at a time, in portrait, on the active page with the menu
     * closed, the client enabled and help group 1 not suppressed.
     */
    protected void showHelpOverlay() {

        // Only show the help if this is the current active page, the help
        // overlay is not already showing and the sliding menu is not showing.
        if (RADialer.viewManager.isPageActive(this) && helpOverlayContainer == null && mContext != null
                && !mContext.getSlidingMenu().isMenuShowing()
                && mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                && !getSuppressHelpOverlay(1)
                && RADialer.isClientEnabled(mContext)) {
            // During a call transfer the keypad serves as the transfer dialer, so the overlay is
            // skipped.
            final RADialerUIEngine uiEngine = getUiEngine();
            if (uiEngine != null && uiEngine.getUIState().isAnyCallTransferring()) {
                // The keypad module is now being used to transfer a call. Do
                // not show the help overlay.
                return;
            }

            final View overlayContainer = mContext.getLayoutInflater().inflate(R.layout.dialer_help_overlay, null,
                    false);
            if (overlayContainer == null) {
                AxLog.e(TAG + ".showHelpOverlay(): Failed to inflate the dialer help overlay.\n");
                return;
            }

            helpOverlay = (HelpOverlayView) overlayContainer.findViewById(R.id.help_overlay);
            if (helpOverlay == null) {
                AxLog.e(TAG + ".showHelpOverlay(): Failed to locate the help overlay in the overlay view.\n");
                return;
            }

            // Sets up the overlay's videos button before the knockouts are added.
            initializeVideosButton(overlayContainer);

            // Each knockout highlights one control with a caption; a null result means the control
            // is off screen, which is logged, and the overlay goes on with the rest.
            if (m_callUsingButton != null) {
                final Object ko = helpOverlay.addKnockout(m_callUsingButton,
                        mContext.getString(R.string.help_overlay_dialer_call_using_knockout), 100);

                if (ko == null) {
                    AxLog.w(TAG
                            + ".showHelpOverlay(): Failed to show the 'Call Using' knockout, it is not visible on the screen.\n");
                }
            } else {
                AxLog.w(TAG + ".showHelpOverlay(): Failed to show the 'Call Using' knockout. m_callUsingButton=null\n");
            }

            // The menu, connection status and presence views are looked up outside this fragment's
            // root view because they belong to the header action bar.
            final View menuButton = findViewByIdInParents(R.id.img_home);
            if (menuButton != null) {
                final Object ko = helpOverlay.addKnockout(menuButton,
                        mContext.getString(R.string.help_overlay_dialer_menu_knockout), 280, 150);

                if (ko == null) {
                    AxLog.w(TAG
                            + ".showHelpOverlay(): Failed to show the 'Menu' knockout, it is not visible on the screen.\n");
                }
            } else {
                AxLog.w(TAG
                        + ".showHelpOverlay(): Failed to show the 'Menu' knockout. Menu button not found. id=R.id.img_home(%d)\n",
                        R.id.img_home);
            }

            final View connectionStatus = findViewByIdInParents(R.id.layout_icon);
            if (connectionStatus != null) {
                final Object ko = helpOverlay.addKnockout(connectionStatus,
                        mContext.getString(R.string.help_overlay_dialer_connection_status_knockout), 240);

                if (ko == null) {
                    AxLog.w(TAG
                            + ".showHelpOverlay(): Failed to show the 'Connection Status' knockout, it is not visible on the screen.\n");
                }
            } else {
                AxLog.w(TAG
                        + ".showHelpOverlay(): Failed to show the 'Connection Status' knockout. Connection status image not found.\n");
            }

            // The presence knockout is skipped when the server is Cosmo.
            if (!configMgr.isServerCosmo()) {
                final View presenceStatus = findViewByIdInParents(R.id.status_bar_presence_and_photo);
                if (presenceStatus != null) {
                    final Object ko = helpOverlay.addKnockout(presenceStatus,
                            mContext.getString(R.string.help_overlay_dialer_presence_knockout), 290);

                    if (ko == null) {
                        AxLog.w(TAG
                                + ".showHelpOverlay(): Failed to show the 'My Presence' knockout, it is not visible on the screen.\n");
                    }
                } else {
                    AxLog.w(TAG
                            + ".showHelpOverlay(): Failed to show the 'My Presence' knockout. Presence view not found. id=R.id.status_bar_presence_and_photo(%d)\n",
                            R.id.status_bar_presence_and_photo);
                }
            }

            // The overlay is shown only when at least one knockout was placed.
            if (helpOverlay.getKnockouts().size() > 0) {
                showHelpOverlay(overlayContainer, 1);
            } else {
                AxLog.w(TAG
                        + ".showHelpOverlay(): Not showing the help overlay, because none of the knockouts could be located.\n");
            }
        }
    }

    /**
     * Called when the popup places a call with the field's number: it saves the number as the last
     * digits and clears the field, as a direct dial does.
     */
    @Override
    public void onMakeCall() {
        final String number = m_digits.getText().toString();
        mContext.saveLastDigits(number);
        m_digits.setText("");
        m_digits.setCursorVisible(false);
    }

    @Override
    public void onCallUsingPopupCanceled() {
    }

    /**
     * Registration changes can enable or disable video calling, so the video button is refreshed.
     */
    @Override
    public void eventRegisterReceived() {
        updateVideoCallButton();
    }

}
