package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.MidCallOptionsUI;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RADialerUIListener;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.ui.slidingmenu.framework.ViewManager;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * The screen of the current calls. Its call card shows each call (party, state, time);
 * MidCallOptionsUI shows the buttons and passes the clicks here; this screen carries them out
 * through the UI engine, holds the DTMF dialpad and the swap button of the header, and leaves once
 * no call is left.
 */
public class InCallScreen extends RADialerMainScreenAbstract implements RADialerUIListener {

    // Dialpad keys, in the order of their characters below.
    private static final int[] DIALPAD_KEYS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound };
    private static final String DIALPAD_CHARS = "1234567890*#";

    private RADialerUIEngine mEngine;
    private MidCallOptionsUI mMidCallOptionsUI;
    private View mDialpad;
    private TextView mDigits;
    private boolean mSwapAllowed;
    private View mPrimaryCallInfo;
    private View mSecondaryCallInfo;
    private final Handler mHandler = new Handler();

    // The call card's time goes on every second while the screen is resumed.
    private final Runnable mClock = new Runnable() {
        @Override
        public void run() {
            showCallCard(false);
            mHandler.postDelayed(this, 1000);
        }
    };

    public InCallScreen(int titleId, SlidingBaseActivity context) {
        super(InCallScreen.class, titleId, context);
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEngine = RADialerUIEngine.getInstance();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.incall_screen, container, false);
        mMidCallOptionsUI = (MidCallOptionsUI) mRootView.findViewById(R.id.midCallOptionsUi);
        mMidCallOptionsUI.setInCallScreen(this);
        mMidCallOptionsUI.setPhotoLoaderByName(ContactPhotoManager.getInstance(mContext));
        mPrimaryCallInfo = mRootView.findViewById(R.id.callCardPersonInfo);
        mSecondaryCallInfo = mRootView.findViewById(R.id.secondaryCallInfo);
        // The mid-call buttons share the height that the call card leaves.
        mPrimaryCallInfo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                mMidCallOptionsUI.setMdcallButtonWidthAndHeight(Math.min(metrics.widthPixels, metrics.heightPixels),
                        Math.max(metrics.widthPixels, metrics.heightPixels), bottom - top);
            }
        });

        mDialpad = mRootView.findViewById(R.id.dialpad);
        mDigits = (TextView) mRootView.findViewById(R.id.digits);
        for (int i = 0; i < DIALPAD_KEYS.length; i++) {
            final int key = i;
            mRootView.findViewById(DIALPAD_KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tone goes to call control as its character.
                    char tone = DIALPAD_CHARS.charAt(key);
                    mEngine.keyPressed(tone);
                    mDigits.append(String.valueOf(tone));
                }
            });
        }
        return mRootView;
    }

    @Override
    public void loadHeader() {
        createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        setHomeAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                onClickHome();
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
        showSwapButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        mEngine.addObserver(this);
        showAudioRoute(mEngine.GetCallAudioRoute());
        refresh();
        mHandler.post(mClock);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEngine.removeObserver(this);
        mHandler.removeCallbacks(mClock);
    }

    @Override
    public void onScreenSlidingCompleted() {
        refresh();
    }

    @Override
    public void eventReceived(CcApi.callStateObject aCall) {
        refresh();
    }

    @Override
    public void audioRouteEventReceived(int route, int state) {
        showAudioRoute(route);
        showCallCard(true);
    }

    /**
     * Refreshes the call buttons. The refresh itself runs later, on the UI thread.
     */
    public void updateState() {
        if (mMidCallOptionsUI != null) {
            mMidCallOptionsUI.updateState();
        }
    }

    /**
     * Once no call is left, the screen on show goes back to the page before it, or to the keypad
     * when there is none.
     */
    private void refresh() {
        updateState();
        showCallCard(true);
        if (mEngine.isMidcallScreenDone() && isShowing()) {
            hideDialpad();
            if (!backToPreviousScreen()) {
                mContext.openMainView(0);
            }
        }
    }

    /**
     * The call card: the active call, and below it the other call while there is one. Without
     * whole, only the times are brought up to date.
     */
    private void showCallCard(boolean whole) {
        showCall(mPrimaryCallInfo, mEngine.getUIState().getActiveCall(), whole);
        showCall(mSecondaryCallInfo, mEngine.getUIState().getInactiveCall(), whole);
    }

    /**
     * A free slot (state 0) shows nothing, so a call leaves the card once its slot is freed. The
     * time counts from the call's start once it is answered, as the call log counts it.
     */
    private void showCall(View info, CcApi.callStateObject call, boolean whole) {
        boolean shown = call != null && call.state != 0;
        if (whole) {
            info.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (shown && whole) {
            ((TextView) info.findViewById(R.id.name)).setText(mMidCallOptionsUI.getPartyName(call));
            ((TextView) info.findViewById(R.id.phoneNumber)).setText(call.party);
            TextView status = (TextView) info.findViewById(R.id.callStatus);
            status.setText(CcApi.stateToText(call.state, true));
            status.setTextColor(getResources().getColor(getCallStatusColor(call.state)));
        }
        if (shown) {
            ((TextView) info.findViewById(R.id.elapsedTime)).setText(call.isAnswer
                    ? DateUtils.formatElapsedTime((System.currentTimeMillis() - call.startTime) / 1000) : "");
        }
    }

    /**
     * The state text's colour: connected (over Bluetooth or not), on hold, ended; other states
     * keep the card's own colour.
     */
    private int getCallStatusColor(int state) {
        switch (state) {
            case CcApi.CallStateConnected:
            case CcApi.CallStateConferenceConnected:
                return mEngine.GetCallAudioRoute() == 2
                        ? R.color.incall_textConnectedBluetooth : R.color.incall_textConnected;
            case CcApi.CallStateOnHold:
                return R.color.incall_textOnHold;
            case CcApi.CallStateDisconnecting:
            case CcApi.CallStateDisconnected:
                return R.color.incall_textEnded;
            default:
                return R.color.system_text_color;
        }
    }

    private boolean isShowing() {
        ViewManager viewManager = (mContext != null) ? mContext.getViewManager() : null;
        return viewManager != null && viewManager.isPageActive(this);
    }

    /**
     * Clicks count only while this screen is the page on show.
     */
    public boolean isScreenAvailableForClicking() {
        return isResumed() && isShowing();
    }

    // ---------------------------------------------------------------------------------------------
    // Swap button in the header

    public void allowSwapCalls(boolean allow) {
        mSwapAllowed = allow;
        showSwapButton();
    }

    private void showSwapButton() {
        View header = (mActionBar != null) ? mActionBar.getView() : null;
        if (header == null) {
            return;
        }
        if (mSwapAllowed) {
            mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, android.R.drawable.ic_menu_rotate,
                    new ActionBar.MenuCallBack() {
                        @Override
                        public void doAction() {
                            mEngine.swap();
                        }
                    });
        } else {
            header.findViewById(R.id.img_right_icon).setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Call actions

    public void answer(int callMedia) {
        mEngine.answer(callMedia);
    }

    public void answerAndEnd(int callMedia) {
        mEngine.answerAndEnd(callMedia);
    }

    public void endCall() {
        mEngine.endCall();
    }

    /**
     * Offers a text message to the ringing caller. The call itself is declined by the caller of
     * this method.
     */
    public void declineAndMessage() {
        CcApi.callStateObject call = mEngine.getUIState().getRingingCall();
        if (call == null || TextUtils.isEmpty(call.party)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", call.party, null)));
        } catch (ActivityNotFoundException e) {
            AxLog.w("InCallScreen.declineAndMessage(): No messaging app. " + e + "\n");
        }
    }

    public void hold() {
        mEngine.holdOrRetrieve();
    }

    public void toggleMute() {
        CallControlUIState state = mEngine.getUIState();
        boolean mute = !state.isMute();
        state.setMute(mute);
        mEngine.mute(mute, true);
    }

    public void mergeCalls() {
        mEngine.getUIState().mergeCalls();
        mEngine.mergeCalls();
    }

    public void addVideo() {
        mEngine.addVideo();
    }

    /**
     * The second call is dialled from the keypad.
     */
    public void addCall() {
        mContext.openMainView(0);
    }

    public void openContactScreen() {
        ScreenEntry[] sections = ScreenManager.SCREEN_GROUP;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && sections[i].getScreenClass() == AllContactsScreen.class) {
                mContext.openMainView(i);
                return;
            }
        }
    }

    /**
     * Moves the active call to the other network: hand-in for a cell call, handover otherwise.
     */
    public void handover() {
        CcApi.callStateObject call = mEngine.getUIState().getActiveCall();
        if (call != null && call.callId != -1) {
            RADialerUIEngine.getCcApi().callCtrlBeginHandover(call.callId, call.callRouting);
        }
    }

    /**
     * Blind and consult transfers go on on the keypad; the desk transfer is done at once.
     */
    public void transfer() {
        String[] choices = { getString(R.string.incall_transfer_blind),
                getString(R.string.incall_transfer_consult), getString(R.string.incall_transfer_desk) };
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.incall_transfer_title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 2) {
                            mEngine.transfer(which == 1);
                        } else if (!mEngine.transferdesk()) {
                            mEngine.showToast(getString(R.string.cc_error_notallowed));
                        }
                    }
                })
                .show();
    }

    public void endTransfer() {
        mEngine.endTransfer();
    }

    public void consultTransferComplete() {
        mEngine.consultTransferComplete();
    }

    // ---------------------------------------------------------------------------------------------
    // Dialpad

    public void showDialpad() {
        mDigits.setText("");
        mDialpad.setVisibility(View.VISIBLE);
        mMidCallOptionsUI.onDialpadOpen();
    }

    public void hideDialpad() {
        mDialpad.setVisibility(View.GONE);
        mMidCallOptionsUI.onDialpadClose();
    }

    // ---------------------------------------------------------------------------------------------
    // Audio route (0 earpiece, 1 speaker, 2 Bluetooth, 3 wired headset)

    public void showAudioRouteDialog() {
        new AudioDialog(this).show();
    }

    public void toggleSpeakerPhone() {
        boolean speakerOn = getAudioRoute() != 1;
        mEngine.setSpeakerPhone(speakerOn);
        showAudioRoute(speakerOn ? 1 : 0);
    }

    public void toggleBluetooth() {
        boolean bluetoothOn = getAudioRoute() != 2;
        mEngine.setBluetooth(bluetoothOn);
        showAudioRoute(bluetoothOn ? 2 : 0);
    }

    /**
     * The route call control last reported; before its first report, the audio device's own.
     */
    private int getAudioRoute() {
        int route = mEngine.GetCallAudioRoute();
        return (route != -1) ? route : AudioDeviceAndroid.GetAudioRouteStatus(true);
    }

    /**
     * The audio button shows Bluetooth or the speaker; any other route shows the speaker off.
     */
    private void showAudioRoute(int route) {
        if (mMidCallOptionsUI == null) {
            return;
        }
        if (route == 2) {
            mMidCallOptionsUI.updateBluetoothState(true);
        } else {
            mMidCallOptionsUI.updateSpeakerState(route == 1);
        }
    }

    /**
     * Lets the user pick the speaker or Bluetooth. Its buttons use BluetoothClickListener and
     * SpeakerPhoneClickListener, which act on inCallScreen.
     */
    static class AudioDialog extends Dialog {

        final InCallScreen inCallScreen;

        AudioDialog(InCallScreen inCallScreen) {
            super(inCallScreen.getActivity());
            this.inCallScreen = inCallScreen;
            setTitle(R.string.incall_audio_dialog_title);
            setContentView(R.layout.incall_audio_dialog);
            setCanceledOnTouchOutside(true);
            findViewById(R.id.speakerButton).setOnClickListener(new SpeakerPhoneClickListener(this));
            findViewById(R.id.bluetoothButton).setOnClickListener(new BluetoothClickListener(this));
        }
    }
}
