/*
 * Sits between RADialerUIEngine and a VidyoApi instance that it creates in its constructor.
 * Besides passing video calls through to VidyoApi, it keeps two UI flags: whether the video screen
 * is shown and whether the connecting dialog is shown. It turns the engine's proximity screen-off
 * handling on and off as the video screen and video activity change. It limits custom toasts with
 * a counter that setConnectingDialogShowing and notifyVideoActived reset. The constructor calls
 * startUp, which can be called again later to clear both flags.
 */
package com.belneza.RADialer;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.dialog.DialogManager;

/**
 * VideoManager use to handle Video State and all methods from VidyoApi
 */

public class VideoManager {

    public final static int VIDEO_SETTING_AVAILABLE = 0;
    public final static int VIDEO_SETTING_NOT_AVAILABLE = 1;
    public final static int VIDEO_SETTING_NOT_REGISTER = 2;
    public final static int VIDEO_SETTING_PERSONAL_MODE_ON = 3;
    public final static int VIDEO_SETTING_SERVER_NOT_AVAILABLE_FOR_VIDEO = 4;
    public final static int VIDEO_SETTING_CLIENT_NOT_AVAILABLE_FOR_VIDEO = 5;

    /**
     * Number of toasts allowed between counter resets, so a fourth showCustomToast call without a
     * reset shows nothing.
     */
    private static final int SHOW_TOAST_MAX_TIME = 3;

    private RADialerUIEngine mRaUIEngine;

    /**
     * Toasts shown since the last reset, checked against SHOW_TOAST_MAX_TIME in showCustomToast.
     */
    private int mShowToastCount;

    /**
     * Created once in the constructor and never replaced, so every method that forwards below
     * reaches the same VidyoApi.
     */
    private VidyoApi m_vidyoApi = null;

    private boolean mIsVideoScreenShowing;

    private boolean mIsConnectingDialogShowing;


    public VideoManager(RADialerUIEngine uiEngine) {
        this.mShowToastCount = 0;
        this.mRaUIEngine = uiEngine;

        // VidyoApi is handed the same UI engine this manager uses.
        m_vidyoApi = new VidyoApi(uiEngine);

        startUp();
    }
    

    public void startUp() {
        // Leaves mShowToastCount as it is; only the two flags go back to false.
        mIsVideoScreenShowing = false;
        mIsConnectingDialogShowing = false;
    }

    public boolean isVideoScreenShowing() {
        return mIsVideoScreenShowing;
    }

    public void setVideoScreenShowing(boolean isShowing) {
        mIsVideoScreenShowing = isShowing;

        if (mIsVideoScreenShowing) {
            //dismiss proximity if video screen showing is true
            mRaUIEngine.deinitProximityForTurningScreenOff();
        } else {
            // When the video screen goes away, proximity screen-off is turned back on only while
            // the mid-call screen is not marked done.
            if (!mRaUIEngine.getUIState().isMidcallScreenDone()) {
                mRaUIEngine.initProximityForTurningScreenOff();
            }
        }

    }

    public boolean isConnectingDialogShowing() {
        return mIsConnectingDialogShowing;
    }

    public void setConnectingDialogShowing(boolean isShowing) {
        mIsConnectingDialogShowing = isShowing;

        // Any change to this flag, showing or hiding, lets up to three new toasts through.
        resetShowToastCount();
    }

    public void showDialogContent(final String title, final String content) {

        // The display type returned by showCustomToast is dropped here, so callers cannot tell
        // whether the limit suppressed the message.
        showCustomToast(title, content);

    }

    // check whether the current video call has ended
    public boolean isVideoCallEnded() {
        // A call id of -1 counts as ended; setVideoCallId(-1) is therefore enough to make this
        // return true.
        return m_vidyoApi.getVideoCallId() == -1;
    }


    // check video have conect or not
    public boolean getVideoActive() {
        return m_vidyoApi.getVideoActive();
    }

    public boolean getVideoConnecting() {
        return m_vidyoApi.getVideoConnecting();
    }


    // update video is active state
    public void notifyVideoActived(boolean isActived) {
        // The counter is reset for both true and false, before any of the wake-up work.
        resetShowToastCount();

        //call the wake up the light if video active
        if (isActived) {
            // On activation the connecting dialog is dismissed and proximity screen-off is turned
            // off, just as setVideoScreenShowing(true) does for proximity.
            mRaUIEngine.dismissConnectingDialog();
            mRaUIEngine.deinitProximityForTurningScreenOff();

            PowerManager pMgr = (PowerManager) RADialer.app_context.getSystemService(RADialer.POWER_SERVICE);
            final PowerManager.WakeLock w = pMgr.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "tag");
            // The lock is released right after it is acquired: ACQUIRE_CAUSES_WAKEUP turns the
            // screen on at acquire time, and releasing at once lets the normal screen timeout
            // resume rather than keeping the screen bright.
            w.acquire();
            w.release();
        }
    }


    public void resetShowToastCount() {
        mShowToastCount = 0;
    }

    // show custom toast
    public int showCustomToast(String title, String content) {
        // Returns DialogManager.STATE_SHOW_TOAST when a toast is shown and STATE_SHOW_NOTHING once
        // the limit is reached. For example, with the count at 2 a call shows a toast and raises
        // the count to 3, and the next call returns STATE_SHOW_NOTHING.
        int displayType = DialogManager.STATE_SHOW_NOTHING;

        if (mShowToastCount >= SHOW_TOAST_MAX_TIME) {
            //default value is Nothing
        } else {
            mShowToastCount++;

            displayType = DialogManager.STATE_SHOW_TOAST;

            // Inflates the custom layout through the activity from RADialer.getContext(); the
            // CountDownTimer below creates a Handler, so the calling thread needs a Looper.
            LayoutInflater inflater = RADialer.getContext().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_custom_layout,
                    (ViewGroup) RADialer.getContext().findViewById(R.id.toast_layout_root));

            TextView titleText = (TextView) layout.findViewById(R.id.title);
            titleText.setText(title);

            TextView textXML = (TextView) layout.findViewById(R.id.content);
            textXML.setText(content);

            final Toast toast = new Toast(RADialer.getContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();

            // Keep re-showing the toast so it stays visible for about six seconds
            CountDownTimer c = new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                        toast.show();
                }
                @Override
                public void onFinish() {
                        toast.show();
                }
            };
            
            c.start();
        }
        return displayType;
    }

    /**
     * -------------------------------------------------------------------------------
     * Video Function from VidyoApi
     *--------------------------------------------------------------------------------
     */

    public void initialize(RADialer activity, int port, Handler handler, int tunnel, boolean wait) {
        // From here to the end of the class each method passes its arguments unchanged to the
        // VidyoApi built in the constructor and returns its result as is, so any ordering rules
        // come from VidyoApi.
        m_vidyoApi.initialize(activity, port, handler, tunnel, wait);
    }

    public void uninitialize() {
        m_vidyoApi.uninitialize();
    }

    public void SetHandler(Handler handler) {
        m_vidyoApi.SetHandler(handler);
    }

    public int getCameraState() {
        return m_vidyoApi.getCameraState();
    }

    public void setCameraState(int m_cameraState) {
        m_vidyoApi.setCameraState(m_cameraState);
    }

    public int getGuiState() {
        return m_vidyoApi.getGuiState();
    }

    public int getVideoCallId() {
        return m_vidyoApi.getVideoCallId();
    }

    public void setVideoCallId(int id) {
        // This is the value isVideoCallEnded checks.
        m_vidyoApi.setVideoCallId(id);
    }

    public void setWaitForNextVideo(boolean waitForNextVideo) {
        m_vidyoApi.setWaitForNextVideo(waitForNextVideo);
    }

    public boolean isWaitForNextVideo() {
        return m_vidyoApi.isWaitForNextVideo();
    }

    public void initializeMediaOnly(RADialer activity, int port, Handler handler, int tunnel, boolean wait) {
        m_vidyoApi.initializeMediaOnly(activity, port, handler, tunnel, wait);
    }

    public void endCall() {
        m_vidyoApi.endCall();
    }

    public void dismissVideoScreen() {
        m_vidyoApi.dismissVideoScreen();
    }
    public void notifyCameraState() {
        m_vidyoApi.notifyCameraState();
    }

    public void notifyGuiState() {
        m_vidyoApi.notifyGuiState();
    }

    public void startVideoCall(int videoCallId, String localRtpAddress, int localVideoPort, String remoteRtpAddress, int remoteVideoRtpPort, String conferenceName, int isOutgoingVideo, int tunnel) {
        // All eight arguments are passed in the same order.
        m_vidyoApi.startVideoCall(videoCallId, localRtpAddress, localVideoPort, remoteRtpAddress, remoteVideoRtpPort, conferenceName, isOutgoingVideo, tunnel);
    }

    public void mediaOnlyCommand(int cmd, String ip, int rtpPort, int payloadType, int portraitOrientationDisabled) {
        m_vidyoApi.mediaOnlyCommand(cmd, ip, rtpPort, payloadType, portraitOrientationDisabled);
    }

    public void vidyoApiResume() {
        // The only pass-through here whose name differs from the target method: it calls
        // VidyoApi.resume.
        m_vidyoApi.resume();
    }

    public void setOrientation(int orientation) {
        m_vidyoApi.setOrientation(orientation);
    }

    public void render(int participantId) {
        m_vidyoApi.render(participantId);
    }

    public void renderRelease(int participantId) {
        m_vidyoApi.renderRelease(participantId);
    }

    public void resize(int width, int height, int participantId) {
        m_vidyoApi.resize(width, height, participantId);
    }

    public void touchEvent(int participantId, int type, int x, int y) {
        m_vidyoApi.touchEvent(participantId, type, x, y);
    }

    public void toggleCamera() {
        m_vidyoApi.toggleCamera();
    }

    public void startCamera(int callId) {
        m_vidyoApi.startCamera(callId);
    }

    public void stopCamera(int callId) {
        m_vidyoApi.stopCamera(callId);
    }

    public void setRemoteName(String name) {
        m_vidyoApi.setRemoteName(name);
    }

    public void videoApiCmd(int cmd, int arg1, int arg2) {
        m_vidyoApi.videoApiCmd(cmd, arg1, arg2);
    }

    public void holdOrRetrieve(CallControlUIState uiState) {
        m_vidyoApi.holdOrRetrieve(uiState);
    }

    public String getAppClientGuiStateString(int guistate) {
        return m_vidyoApi.getAppClientGuiStateString(guistate);
    }

    public void mediaOnlyClientStopSendVideo(int dtClient) {
        m_vidyoApi.mediaOnlyClientStopSendVideo(dtClient);
    }

}
