/*
 * Runs a native video client behind one background HandlerThread, so native calls happen in the
 * order they were requested. Most public command methods and the private event methods build a
 * Message tagged with a call handle in arg2 and queue it to ServiceHandler. ServiceHandler drops
 * stale handles and passes the rest to stateUninitalized or stateReady, depending on mApiState.
 * Those two methods drive two native clients: the full client created by Construct (held in
 * address) and a media-only client (held in mediaOnlyClient). They also track camera, GUI and
 * video-screen state and report changes to a UI Handler as what codes 0, 1 and 2.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class VidyoApi {
    /**
     * Chooses which dispatcher ServiceHandler uses. It is written through setApiState from the
     * service-thread handlers, and read by the log helpers on any thread.
     */
    private int mApiState = VIDYO_API_STATE_UNINITIALIZED;
    /**
     * Every change goes through setCameraState, so that the UI handler hears about it only when
     * the value really changes.
     */
    private int mCameraState = VIDYO_CAMERA_STATE_STOPPED;
    private int mGuiState = APP_CLIENTGUISTATE_IDLE;

    /**
     * Native handle returned by Construct; nonzero means the full client exists. It is zeroed on
     * VIDYO_UNINITIALIZE and before a media-only client is created. getVideoClientType gives it
     * priority over mediaOnlyClient.
     */
    private long address = 0;
    private long appClient = 0;
    /**
     * Native handle returned by InitializeMediaOnlyVideo; zero means there is no media-only
     * client. It is cleared by VIDYO_UNINITIALIZE_MEDIAONLYCLIENT.
     */
    private long mediaOnlyClient = 0;
    /**
     * Raised by one before each Construct or InitializeMediaOnlyVideo attempt and passed to native
     * code. Queued messages carry it in arg2, and ServiceHandler drops any whose tag is neither -1
     * nor the current value. For example, after a second initialize the handle is 2, and a
     * leftover message tagged 1 is logged and discarded.
     */
    private int mCallHandle = 0;
    /**
     * Set by each initialize message and cleared when no client remains. openVideoScreen aborts
     * while it is null, so no video screen can open without an initialized client.
     */
    private RADialer mActivity = null;
    /**
     * Receives what 0 (dismiss the screen), what 1 (camera state in arg1) and what 2 (GUI state in
     * arg1). When it is null, these notices are only logged.
     */
    private Handler mUiHandler = null;
    /**
     * Front/back selection mirrored on the Java side. toggleCamera flips it, and openVideoScreen
     * resets it to false, so each new video screen starts on the front camera.
     */
    private boolean mBackCamera = false;
    /**
     * When set, callEndedCallback drops the current video and queues an automatic answer of the
     * pending video call, then clears the flag.
     */
    private boolean mWaitForNextVideo = false;
    /**
     * Call id recorded when the video screen opens. The value -1 means unknown, and videoEnd then
     * uses the UI state's active call id instead.
     */
    private int mVideoCallId = -1;
    private int mTunnel = 0;

    /**
     * Run-length state for logMessage: the last message code seen and how many extra times it
     * repeated in a row.
     */
    int lastMsg = 0;
    int lastMsgCount = 0;

    private boolean videoActive = false;        // true if the video screen is active
    private boolean videoConnecting = false;    // true if videoClient is active and connecting to the server
    /**
     * Lock shared by the service thread (setVideoActive, openVideoScreen) and the UI-thread
     * runnable in openVideoScreen. Under it, videoActive and videoConnecting change together.
     */
    Object setVideoActiveSync = new Object();
    private static String TAG = "VidyoApi";

    private RADialerUIEngine mRaUIEngine;

    static {
        // The native libraries must be loaded before any native method below is called. This
        // static block runs once, when the class is first initialized.
        System.loadLibrary("speex");
        System.loadLibrary("basicclient");
    }

    /**
     * Created in the constructor and then read from whichever thread calls the public methods.
     * volatile makes the reference visible across threads.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * Only two states exist. ServiceHandler ignores any other value, because its switch has no
     * default branch.
     */
    private final static int VIDYO_API_STATE_UNINITIALIZED = 0;
    private final static int VIDYO_API_STATE_READY = 1;

    /**
     * Command codes 1100 to 1121 are handled only by stateReady. stateUninitalized has no case for
     * them, so they are dropped silently until a client is initialized.
     */
    private final static int VIDYO_API_DISPOSE = 1100;
    private final static int VIDYO_API_AUTOSTARTMICROPHONE = 1101;
    private final static int VIDYO_API_AUTOSTARTCAMERA = 1102;
    private final static int VIDYO_API_AUTOSTARTSPEAKER = 1103;
    private final static int VIDYO_API_JOIN = 1104;
    private final static int VIDYO_API_LEAVE = 1105;
    private final static int VIDYO_API_RENDER = 1106;
    private final static int VIDYO_API_RENDERRELEASE = 1107;
    private final static int VIDYO_API_RESIZE = 1108;
    private final static int VIDYO_API_ACCEPTCALL = 1109;
    private final static int VIDYO_API_DECLINECALL = 1110;
    private final static int VIDYO_API_TOUCHEVENT = 1111;
    private final static int VIDYO_API_SETORIENTATION = 1112;
    private final static int VIDYO_API_SETSECURE = 1113;
    private final static int VIDYO_API_SETCAMERAMODE = 1114;
    private final static int VIDYO_API_SETUSEBACKCAMERA = 1115;
    private final static int VIDYO_API_SETENCODERWIDTH = 1116;
    private final static int VIDYO_API_SETENCODERHEIGHT = 1117;
    private final static int VIDYO_API_SETENCODERFRAMERATE = 1118;
    private final static int VIDYO_API_STARTCAMERA = 1119;
    private final static int VIDYO_API_STOPCAMERA = 1120;
    private final static int VIDYO_API_SETREMOTENAME = 1121;

    /**
     * Carries a text message in obj. stateReady logs it and drops the video when the text matches
     * one of three known error phrases.
     */
    private final static int VIDYO_API_MSG = 1002;

    /**
     * The public codes in this group are the ones videoApiCmd treats specially, by routing them to
     * the blocking initialize methods or to the uninitialize methods.
     */
    public final static int VIDYO_INITIALIZE = 1000;
    public final static int VIDYO_UNINITIALIZE = 1001;
    private final static int VIDYO_CALL_STARTED = 1003;
    private final static int VIDYO_CALL_ENDED = 1004;
    private final static int VIDYO_CALL_RECEIVED = 1005;
    private final static int VIDYO_CALL_ANSWERED = 1006;
    private final static int VIDYO_CALL_END = 1007;
    private final static int VIDYO_GUI_SETSTATE = 1009;
    private final static int VIDYO_RESUME = 1008;
    private final static int VIDYO_DISPLAY_VIDEO_SCREEN = 1014;

    /**
     * Public so that callers can pass them to mediaOnlyCommand or videoApiCmd. The two codes at
     * 1012 and 1013 expect a VIDYO_MEDIAONLYCLIENT_PARMS in obj.
     */
    public final static int VIDYO_INITIALIZE_MEDIAONLYCLIENT = 1010;
    public final static int VIDYO_UNINITIALIZE_MEDIAONLYCLIENT = 1011;
    public final static int VIDYO_STARTMEDIAONLYVIDEOSEND = 1012;
    public final static int VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT = 1013;

    /**
     * Used only for log text. Codes missing from this map, such as VIDYO_DISPLAY_VIDEO_SCREEN and
     * VIDYO_ANSWER_PENDING_VIDEO_CALL, are logged by number through getMessageTypeString.
     */
    private final static HashMap<Integer, String> mMessageTypeStringMap = new HashMap<Integer, String>();

    static {
        mMessageTypeStringMap.put(VIDYO_INITIALIZE, "init");
        mMessageTypeStringMap.put(VIDYO_UNINITIALIZE, "uninit");
        mMessageTypeStringMap.put(VIDYO_API_MSG, "msg");
        mMessageTypeStringMap.put(VIDYO_CALL_STARTED, "call started");
        mMessageTypeStringMap.put(VIDYO_CALL_ENDED, "call ended");
        mMessageTypeStringMap.put(VIDYO_CALL_RECEIVED, "call received");
        mMessageTypeStringMap.put(VIDYO_CALL_ANSWERED, "call answered");
        mMessageTypeStringMap.put(VIDYO_CALL_END, "call end");
        mMessageTypeStringMap.put(VIDYO_RESUME, "resume");
        mMessageTypeStringMap.put(VIDYO_GUI_SETSTATE, "gui setstate");
        mMessageTypeStringMap.put(VIDYO_INITIALIZE_MEDIAONLYCLIENT, "init mediaonlyclient");
        mMessageTypeStringMap.put(VIDYO_UNINITIALIZE_MEDIAONLYCLIENT, "uninit mediaonlyclient");
        mMessageTypeStringMap.put(VIDYO_STARTMEDIAONLYVIDEOSEND, "start mediaonlyclient video send");
        mMessageTypeStringMap.put(VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT, "set mediaonlyclient video receiving udp port");

        mMessageTypeStringMap.put(VIDYO_API_DISPOSE, "dispose");
        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTMICROPHONE, "auto mic");
        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTCAMERA, "auto camera");
        mMessageTypeStringMap.put(VIDYO_API_AUTOSTARTSPEAKER, "auto speaker");
        mMessageTypeStringMap.put(VIDYO_API_JOIN, "join");
        mMessageTypeStringMap.put(VIDYO_API_LEAVE, "leave");
        mMessageTypeStringMap.put(VIDYO_API_RENDER, "render");
        mMessageTypeStringMap.put(VIDYO_API_RENDERRELEASE, "render release");
        mMessageTypeStringMap.put(VIDYO_API_RESIZE, "resize");
        mMessageTypeStringMap.put(VIDYO_API_ACCEPTCALL, "accept call");
        mMessageTypeStringMap.put(VIDYO_API_DECLINECALL, "decline call");
        mMessageTypeStringMap.put(VIDYO_API_TOUCHEVENT, "touch");
        mMessageTypeStringMap.put(VIDYO_API_SETORIENTATION, "set orientation");
        mMessageTypeStringMap.put(VIDYO_API_SETSECURE, "se secure");
        mMessageTypeStringMap.put(VIDYO_API_SETCAMERAMODE, "set camera mode");
        mMessageTypeStringMap.put(VIDYO_API_SETUSEBACKCAMERA, "set use back camera");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERWIDTH, "set encoder width");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERHEIGHT, "set encoder height");
        mMessageTypeStringMap.put(VIDYO_API_SETENCODERFRAMERATE, "set encoder frame");
        mMessageTypeStringMap.put(VIDYO_API_STARTCAMERA, "start camera");
        mMessageTypeStringMap.put(VIDYO_API_STOPCAMERA, "stop camera");
        mMessageTypeStringMap.put(VIDYO_API_SETREMOTENAME, "set remote name");
    }

    /**
     * Participant type values passed through render, renderRelease and resize as the native render
     * target.
     */
    public final static int TYPE_PARTICIPANT_REMOTE = 0;
    public final static int TYPE_PARTICIPANT_PREVIEW = 1;
    private final static String PARTICIPANT_TYPE_STR = "participant-type";

    /**
     * Bundle keys under which resize packs its three ints. The VIDYO_API_RESIZE handler reads them
     * back under the same keys.
     */
    private final static String RESIZE_WIDTH_STR = "resize-width";
    private final static String RESIZE_HEIGHT_STR = "resize-height";

    /**
     * STARTING is set just before the native StartCamera call. The handlers move on to STARTED
     * right after that call returns.
     */
    public final static int VIDYO_CAMERA_STATE_STOPPED = 0;
    public final static int VIDYO_CAMERA_STATE_STARTING = 1;
    public final static int VIDYO_CAMERA_STATE_STARTED = 2;

    private static final int MEDIAONLYCLIENT_GUIMESSAGETYPE_INFO = 3;
    private static final int MEDIAONLYCLIENT_MESSAGETYPE_WARNING = 4;
    private static final int MEDIAONLYCLIENT_MESSAGETYPE_ERROR = 5;

    // GUI client message types and states

    private static final int APP_CLIENTGUIMESSAGETYPE_INFO = 0;
    private static final int APP_CLIENTGUIMESSAGETYPE_WARNING = 1;
    private static final int APP_CLIENTGUIMESSAGETYPE_ERROR = 2;

    /**
     * GUI states delivered through guiSetState. They are mapped to display strings by
     * mAppClientGuiStateMap and sent to the UI handler as what 2.
     */
    public final static int APP_CLIENTGUISTATE_IDLE = 0;
    public final static int APP_CLIENTGUISTATE_LOGGING_IN = 1;
    public final static int APP_CLIENTGUISTATE_LOGGED_IN = 2;
    public final static int APP_CLIENTGUISTATE_CONNECTING = 3;
    public final static int APP_CLIENTGUISTATE_CONNECTED = 4;
    public final static int APP_CLIENTGUISTATE_DISCONNECTING = 5;

    // Answer call
    public final static int VIDYO_ANSWER_PENDING_VIDEO_CALL = 999;

    /**
     * Maps each GUI state to a string resource id. getAppClientGuiStateString falls back to the
     * number for unmapped states.
     */
    private final static HashMap<Integer, Integer> mAppClientGuiStateMap = new HashMap<Integer, Integer>();

    static {
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_IDLE, R.string.gui_state_idle);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_LOGGING_IN, R.string.gui_state_logging_in);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_LOGGED_IN, R.string.gui_state_logged_in);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_CONNECTING, R.string.gui_state_connecting);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_CONNECTED, R.string.gui_state_connected);
        mAppClientGuiStateMap.put(APP_CLIENTGUISTATE_DISCONNECTING, R.string.gui_state_disconnecting);
    }

    //
    // Engine Calls
    //
    private static class VIDYO_INITIALIZE_PARMS {
        public RADialer activity;
        public String certfile;
        public Handler handler;
        int port;
        int tunnel;
        Object waitObject = new Object();
    }

    /**
     * The port is a String because the native Join method takes one. callStarted's int port is
     * converted with String.valueOf in stateReady.
     */
    private static class VIDYO_API_JOIN_PARMS {
        public String server;
        public String port;
        public String conference;
    }

    private static class VIDYO_TOUCHEVENT_PARMS {
        public int id;
        public int type;
        public int x;
        public int y;
    }

    /**
     * Read by the VIDYO_API_SETCAMERAMODE handler. resolution is passed as the frame-rate argument
     * of SetCameraMode.
     */
    private static class VIDYO_SETCAMERAMODE_PARMS {
        public String mediaFormat;
        public int width;
        public int height;
        public int resolution;
    }

    //
    // EngineCallBacks
    //
    private static class CCEVENT_VIDEO_CONNECTED {
        public String RemoteRtpAddress;
        public int RemoteRtpPort;
        public String LocalRtpAddress;
        public int LocalRtpPort;
        public String conferenceName;
        public int bManuallyAddVideo;
        public int nCallId;
    }

    /**
     * Filled by mediaOnlyCommand. The start-send handler uses all four media fields, and the
     * receiving-port handler uses ip, rtpPort and payloadType.
     */
    private static class VIDYO_MEDIAONLYCLIENT_PARMS {
        public String ip;
        public int rtpPort;
        public int payloadType;
        int portraitOrientationDisabled;
        int tunnel;
    }

    /**
     * Replaces the UI handler right away on the calling thread. A later initialize message
     * overrides it only when that message carries a non-null handler.
     */
    public void SetHandler(Handler h) {
        mUiHandler = h;
        AxUtils.axLog(8, 0, "VidyoApi: SetHandler=" + h + "\n");
    }

    /**
     * The service thread is started here, so the queueing methods can be used as soon as the
     * constructor returns.
     */
    public VidyoApi(RADialerUIEngine uiEngine) {
        mRaUIEngine = uiEngine;
        startThreadHandler();
    }

    /**
     * HandlerThread.getLooper blocks until the new thread has prepared its Looper, so
     * mServiceHandler is ready when this method returns.
     */
    private void startThreadHandler() {
        HandlerThread thread = new HandlerThread("VidyoApi");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    /**
     * Handles only initialization, end-of-call cleanup and the pending-answer request. Every other
     * code reaches the default branch and is dropped.
     */
    private final void stateUninitalized(Message msg) {
        VIDYO_INITIALIZE_PARMS iparms;
        VIDYO_INITIALIZE_PARMS vparms;
        logMessage(msg.what, "stateUninitalized");
        switch (msg.what) {
            case VIDYO_INITIALIZE:
                iparms = (VIDYO_INITIALIZE_PARMS) msg.obj;
                mActivity = iparms.activity;
                if (iparms.handler != null) {
                    mUiHandler = iparms.handler;
                }
                mTunnel = iparms.tunnel;
                // Entering this lock cannot succeed until a waiting caller in initialize has
                // released it by calling wait. This guarantees that the notifyAll below always
                // reaches that caller.
                synchronized (iparms.waitObject) {
                    // The handle is bumped before Construct, so native code gets the new value and
                    // messages tagged with the earlier handle are discarded from now on.
                    ++mCallHandle;
                    address = Construct(iparms.activity, iparms.port, iparms.certfile, iparms.tunnel, mCallHandle);
                    // A zero handle means construction failed. The state stays uninitialized, but
                    // the waiter is still woken below.
                    if (address != 0) {
                        setApiState(VIDYO_API_STATE_READY);
                        AxUtils.axLog(8, 0, "VidyoApi: Construct(" + mCallHandle + ") succeeded\n");
                    } else {
                        AxUtils.axLog(1, 0, "VidyoApi: Construct failed\n");
                    }
                    iparms.waitObject.notifyAll();
                }
                break;

            // With no client there is nothing native to stop. Only the Java camera state and the
            // video-screen flags are reset.
            case VIDYO_CALL_ENDED:
            case VIDYO_CALL_END:
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                setVideoActive(false, null);
                break;

            case VIDYO_ANSWER_PENDING_VIDEO_CALL:
                answerWaitingVideoCall();
                break;

            // Same handshake as VIDYO_INITIALIZE, but it creates the media-only client.
            // InitializeMediaOnlyVideo gets the activity, tunnel and new call handle, not a port
            // or certificate file.
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:
                vparms = (VIDYO_INITIALIZE_PARMS) msg.obj;
                mActivity = vparms.activity;
                if (vparms.handler != null) {
                    mUiHandler = vparms.handler;
                }
                mTunnel = vparms.tunnel;
                synchronized (vparms.waitObject) {
                    ++mCallHandle;
                    mediaOnlyClient = InitializeMediaOnlyVideo(mActivity, vparms.tunnel, mCallHandle);
                    if (mediaOnlyClient != 0) {
                        setApiState(VIDYO_API_STATE_READY);
                        AxUtils.axLog(8, 0, "VidyoApi: InitializeMediaOnlyVideo(" + mCallHandle + ") succeeded\n");
                    } else {
                        AxUtils.axLog(1, 0, "VidyoApi: InitializeMediaOnlyVideo failed\n");
                    }
                    vparms.waitObject.notifyAll();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Collapses runs of the same code into one line. For A, A, A, B it logs "A" for the first A,
     * stays silent for the next two, and when B arrives logs "A 2 times" and then "B". The summary
     * line uses the state name of the call that ends the run.
     */
    void logMessage(int msg, String state) {
        if (lastMsg == msg) {
            ++lastMsgCount;
        } else {
            if (lastMsgCount > 0) {
                AxUtils.axLog(8, 0, "VidyoApi: " + state + " received msg:" + getMessageTypeString(lastMsg) + " " + lastMsgCount + " times\n");
            }
            lastMsgCount = 0;
        }
        if (lastMsgCount == 0) {
            AxUtils.axLog(8, 0, "VidyoApi: " + state + " received msg:" + getMessageTypeString(msg) + "\n");
        }
        lastMsg = msg;
    }

    /**
     * Main dispatcher once a client exists. Each case maps one queued code to native calls and to
     * camera, GUI or video-screen state updates.
     */
    private final void stateReady(Message msg) {
        VIDYO_INITIALIZE_PARMS iparms;
        VIDYO_INITIALIZE_PARMS vparms;
        logMessage(msg.what, "stateReady");
        switch (msg.what) {
            // Already ready, so nothing is rebuilt. The waiting caller is woken at once so that it
            // does not sit out the 6000 ms timeout.
            case VIDYO_INITIALIZE:
                iparms = (VIDYO_INITIALIZE_PARMS) msg.obj;
                synchronized (iparms.waitObject) {
                    iparms.waitObject.notifyAll();
                }
                if (mediaOnlyClient != 0) {
                    AxUtils.axLog(1, 0, "VidyoApi: Cannot init AppClient, uninit MediaOnlyClient first\n");
                }
                break;

            // Disposes the full client. The state drops to uninitialized and the GUI state to idle
            // only when no media-only client remains alongside it.
            case VIDYO_UNINITIALIZE:
                Dispose();
                address = 0;
                if (mediaOnlyClient == 0) {
                    mActivity = null;
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                    setGuiState(APP_CLIENTGUISTATE_IDLE);
                }
                break;

            case VIDYO_CALL_STARTED:
                CCEVENT_VIDEO_CONNECTED parms = (CCEVENT_VIDEO_CONNECTED) msg.obj;
                // The remote RTP address is used as the join server, and the port is converted to
                // the String form that Join expects.
                videoCall(parms.RemoteRtpAddress, String.valueOf(parms.RemoteRtpPort), parms.conferenceName);
                break;

            case VIDYO_CALL_RECEIVED:
                videoAccept();
                break;

            case VIDYO_CALL_ANSWERED:
                videoAnswer(null);
                break;

            case VIDYO_CALL_ENDED:
                // A non-null msg.obj means the video is also dropped
                if (msg.obj != null) {
                    videoEnd(true);
                } else {
                    videoEnd();
                }
                break;

            case VIDYO_CALL_END:
                videoEnd();
                break;

            case VIDYO_ANSWER_PENDING_VIDEO_CALL:
                answerWaitingVideoCall();
                break;

            // On resume the camera is set to start automatically, while the microphone and speaker
            // are not.
            case VIDYO_RESUME:
                AutoStartCamera(true);
                AutoStartMicrophone(false);
                AutoStartSpeaker(false);
                break;

            case VIDYO_GUI_SETSTATE:
                videoSetState(msg.arg1);
                break;

            case VIDYO_API_MSG:
                // obj is the text queued by messageBox; the message type in arg1 is not read here.
                String errorStr = msg.obj.toString();
                AxUtils.axLog(8, 0, "VidyoApi: VIDYO_API_MSG:" + errorStr + "\n");

                // Drop video call on specific errors
                if (errorStr.contains("Call failed as the router could not be reached.") || errorStr.contains("Camera failed to start. Camera may be in use by another application.")
                        || errorStr.contains("No camera selected.")) {

                    String reason = errorStr;
                    showErrorToast("Video dropped - " + reason);
                    videoEnd(true);
                }

                break;

            // Queued by receiveRemoteVideo. openVideoScreen checks again whether the screen is
            // already active.
            case VIDYO_DISPLAY_VIDEO_SCREEN:
                openVideoScreen();
                break;

            case VIDYO_API_AUTOSTARTMICROPHONE:
                AutoStartMicrophone(msg.arg1 != 0);
                break;

            case VIDYO_API_AUTOSTARTCAMERA:
                AutoStartCamera(msg.arg1 != 0);
                break;

            case VIDYO_API_AUTOSTARTSPEAKER:
                AutoStartSpeaker(msg.arg1 != 0);
                break;

            case VIDYO_API_JOIN:
                VIDYO_API_JOIN_PARMS parmsJoin = (VIDYO_API_JOIN_PARMS) msg.obj;
                Join(parmsJoin.server, parmsJoin.port, parmsJoin.conference);
                break;

            case VIDYO_API_LEAVE:
                Leave();
                break;

            case VIDYO_API_RENDER:
                Render(msg.arg1);
                break;

            case VIDYO_API_RENDERRELEASE:
                RenderRelease(msg.arg1);
                break;

            // The width, height and participant type come from the Bundle that resize attached,
            // not from arg1 or obj.
            case VIDYO_API_RESIZE:
                Bundle bundle = msg.getData();
                int width = bundle.getInt(RESIZE_WIDTH_STR);
                int height = bundle.getInt(RESIZE_HEIGHT_STR);
                int type = bundle.getInt(PARTICIPANT_TYPE_STR);
                Resize(width, height, type);
                break;

            case VIDYO_API_ACCEPTCALL:
                acceptCall();
                break;

            case VIDYO_API_DECLINECALL:
                declineCall();
                break;

            case VIDYO_API_TOUCHEVENT:
                VIDYO_TOUCHEVENT_PARMS parmsTouchEvent = (VIDYO_TOUCHEVENT_PARMS) msg.obj;
                TouchEvent(parmsTouchEvent.id, parmsTouchEvent.type, parmsTouchEvent.x, parmsTouchEvent.y);
                break;

            case VIDYO_API_SETORIENTATION:
                SetOrientation(msg.arg1);
                break;

            case VIDYO_API_SETSECURE:
                SetSecure(msg.arg1 != 0);
                break;

            case VIDYO_API_SETCAMERAMODE:
                VIDYO_SETCAMERAMODE_PARMS parmsSetCameraMode = (VIDYO_SETCAMERAMODE_PARMS) msg.obj;
                SetCameraMode(parmsSetCameraMode.mediaFormat, parmsSetCameraMode.width, parmsSetCameraMode.height, parmsSetCameraMode.resolution);
                break;

            // Switches the camera by stopping it, sleeping one second on the service thread, and
            // starting it again. This sleep also holds back every queued message for that second.
            // The UI sees STOPPED, STARTING and STARTED in turn.
            case VIDYO_API_SETUSEBACKCAMERA:
                SetUseBackCamera(msg.arg1 != 0);
                StopCamera();
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setCameraState(VIDYO_CAMERA_STATE_STARTING);
                StartCamera();
                setCameraState(VIDYO_CAMERA_STATE_STARTED);
                break;

            case VIDYO_API_SETENCODERWIDTH:
                SetEncoderWidth(msg.arg1);
                break;

            case VIDYO_API_SETENCODERHEIGHT:
                SetEncoderHeight(msg.arg1);
                break;

            case VIDYO_API_SETENCODERFRAMERATE:
                SetEncoderFrameRate(msg.arg1);
                break;

            // A zero return from StartCamera is logged. Either way, the state then advances to
            // STARTED.
            case VIDYO_API_STARTCAMERA:
                setCameraState(VIDYO_CAMERA_STATE_STARTING);
                int started = StartCamera();
                if (started == 0) {
                    AxUtils.axLog(1, 0, "VidyoApi: StartCamera failed\n");
                }
                setCameraState(VIDYO_CAMERA_STATE_STARTED);
                break;

            case VIDYO_API_STOPCAMERA:
                StopCamera();
                setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                break;

            case VIDYO_API_SETREMOTENAME:
                SetRemoteName(msg.obj.toString());
                break;

            // Tears down only an existing media-only client. The API state drops to uninitialized
            // only when no full client exists either.
            case VIDYO_UNINITIALIZE_MEDIAONLYCLIENT:
                if (mediaOnlyClient != 0) {
                    StopCamera();
                    setCameraState(VIDYO_CAMERA_STATE_STOPPED);
                    UnInitVideoMediaOnlyClient();
                    setGuiState(APP_CLIENTGUISTATE_IDLE);
                    mediaOnlyClient = 0;
                }

                if (address == 0) { // no AppClient
                    mActivity = null;
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                }

                break;

            // Starts sending only if a media-only client exists. Because the full client is gone,
            // setVideoActive sees client type 1 and shows the connecting dialog instead of opening
            // the screen.
            case VIDYO_STARTMEDIAONLYVIDEOSEND:
                VIDYO_MEDIAONLYCLIENT_PARMS mparms = (VIDYO_MEDIAONLYCLIENT_PARMS) msg.obj;
                if (mediaOnlyClient != 0) {
                    StartMediaOnlyVideoSend(mparms.ip, mparms.rtpPort, mparms.payloadType, mparms.portraitOrientationDisabled);
                    setCameraState(VIDYO_CAMERA_STATE_STARTED);
                    setGuiState(APP_CLIENTGUISTATE_CONNECTED);

                    setVideoActive(true, mparms.ip);
                }
                break;

            case VIDYO_SETMEDIAONLYVIDEORECEIVINGUDPPORT:
                VIDYO_MEDIAONLYCLIENT_PARMS mparms2 = (VIDYO_MEDIAONLYCLIENT_PARMS) msg.obj;
                SetMediaOnlyVideoReceivingUdpPort(mparms2.ip, mparms2.rtpPort, mparms2.payloadType);
                break;


            case VIDYO_API_DISPOSE:
                Dispose();
                break;

            // The two clients are not kept side by side here: a full client is disposed before a
            // media-only client is created.
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:
                // Ensure the AppClient is un initialized first.
                if (address != 0) {
                    AxUtils.axLog(8, 0, "VidyoApi: forcing uninit AppClient first\n");
                    Dispose();
                    if (mediaOnlyClient == 0) {
                        mActivity = null;
                    }
                    address = 0;
                    setApiState(VIDYO_API_STATE_UNINITIALIZED);
                    setGuiState(APP_CLIENTGUISTATE_IDLE);
                }

                // Creates the media-only client only if none exists yet, using the same
                // lock-and-notify handshake as stateUninitalized.
                if (mediaOnlyClient == 0) {
                    vparms = (VIDYO_INITIALIZE_PARMS) msg.obj;
                    mActivity = vparms.activity;
                    if (vparms.handler != null) {
                        mUiHandler = vparms.handler;
                    }
                    mTunnel = vparms.tunnel;
                    synchronized (vparms.waitObject) {
                        ++mCallHandle;
                        mediaOnlyClient = InitializeMediaOnlyVideo(mActivity, vparms.tunnel, mCallHandle);
                        if (mediaOnlyClient != 0) {
                            setApiState(VIDYO_API_STATE_READY);
                            AxUtils.axLog(8, 0, "VidyoApi: InitializeMediaOnlyVideo(" + mCallHandle + ") succeeded\n");
                        } else {
                            AxUtils.axLog(1, 0, "VidyoApi: InitializeMediaOnlyVideo failed\n");
                        }
                        vparms.waitObject.notifyAll();
                    }
                }

                break;
            default:
                break;
        }
    }

    private void setApiState(int state) {
        mApiState = state;
    }

    private int getApiState() {
        return mApiState;
    }

    public int getCameraState() {
        return mCameraState;
    }

    /**
     * Stores the new state first, so notifyCameraState reads it. Setting STOPPED when it is
     * already STOPPED sends nothing.
     */
    public void setCameraState(int state) {
        int currentState = mCameraState;
        mCameraState = state;
        if (state != currentState) {
            notifyCameraState();
        }
    }

    public int getGuiState() {
        return mGuiState;
    }

    /**
     * Same change-only notification as setCameraState, sent to the UI handler as what 2.
     */
    private void setGuiState(int state) {
        int currentState = mGuiState;
        mGuiState = state;
        if (state != currentState) {
            notifyGuiState();
        }
    }

    public int getVideoCallId() {
        return mVideoCallId;
    }

    public void setVideoCallId(int callId) {
        mVideoCallId = callId;
    }

    public void setWaitForNextVideo(boolean waitForNextVideo) {
        mWaitForNextVideo = waitForNextVideo;
    }

    public boolean isWaitForNextVideo() {
        return mWaitForNextVideo;
    }

    public long getAppClient() {
        return appClient;
    }

    public long getMediaOnlyClient() {
        return mediaOnlyClient;
    }

    /**
     * Returns 0 for the full client, 1 for media-only and -1 for none. If both handles are
     * nonzero, 0 wins. Several public methods queue nothing while this returns -1.
     */
    private int getVideoClientType() {
        return address != 0 ? 0 : (mediaOnlyClient != 0 ? 1 : -1);
    }

    /**
     * The toast is built on the UI thread of RADialer.getContext(), using the service as its
     * Context. If that activity is null, nothing is shown.
     */
    private void showErrorToast(final String msg) {
        Activity a = RADialer.getContext();

        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast t = Toast.makeText(RegisterService.getService(), msg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper. When called from a service-thread
     * handler, the answer runs on that thread 300 ms later.
     */
    private void answerWaitingVideoCall() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mRaUIEngine.answer(3);
            }
        }, 300);
    }

    private void videoEnded() {
        AxUtils.axLog(4, 0, "VidyoApi: videoEnded state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        stopCameraIfStarted();
        setCameraState(VIDYO_CAMERA_STATE_STOPPED);
        setVideoActive(false, null);
    }

    private void videoEnd() {
        videoEnd(false);
    }

    /**
     * Stops the camera only if it is fully started, but then forces the state to STOPPED either
     * way. When isDropVideo is true, the video is dropped on mVideoCallId, or on the active call
     * id while that is -1. Finally the video-screen flags are cleared.
     */
    private void videoEnd(boolean isDropVideo) {
        AxUtils.axLog(4, 0, "VidyoApi: videoEnd state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        stopCameraIfStarted();
        setCameraState(VIDYO_CAMERA_STATE_STOPPED);
        if (isDropVideo) {
            int videoCallId = (mVideoCallId > -1) ? mVideoCallId : mRaUIEngine.getUIState().getActiveCallId();
            mRaUIEngine.dropVideo(videoCallId);
        }
        setVideoActive(false, null);
    }

    /**
     * Marks the video active before the native accept, so the screen or connecting dialog is
     * requested before native media starts.
     */
    private void videoAccept() {
        AxUtils.axLog(4, 0, "VidyoApi: videoAccept state=" + getAppClientGuiStateString(getGuiState()) + "\n");
        setVideoActive(true, null);
        this.acceptCall();
    }

    /**
     * Reaching CONNECTED also marks the camera STARTED, because no separate camera command is
     * issued in that path.
     */
    private void videoSetState(int state) {
        AxUtils.axLog(4, 0, "VidyoApi: videoSetState state=" + getAppClientGuiStateString(state) + "\n");
        setGuiState(state);
        if (state == APP_CLIENTGUISTATE_CONNECTED) {
            setCameraState(VIDYO_CAMERA_STATE_STARTED);
        }
    }

    /**
     * Security is turned off before joining. Join runs synchronously on the service thread, which
     * the log lines before and after it bracket, and only then is the video marked active.
     */
    private void videoCall(String server, String port, String conference) {
        AxUtils.axLog(4, 0, "VidyoApi: videoCall server=" + server + " port=" + port + " conf=" + conference + "\n");
        SetSecure(false);
        AxUtils.axLog(8, 0, "VidyoApi: videoCall starting join\n");
        this.Join(server, port, conference);
        AxUtils.axLog(8, 0, "VidyoApi: videoCall join done\n");
        setVideoActive(true, server);
    }

    private void videoAnswer(String server) {
        setVideoActive(true, server);
    }

    public boolean getVideoActive() {
        return videoActive;
    }

    public boolean getVideoConnecting() {
        return videoConnecting;
    }

    /**
     * Acts only on edges. Activating does not set videoActive itself: for the full client it asks
     * openVideoScreen, whose UI runnable sets it, and for the media-only client it sets
     * videoConnecting and shows a dialog. Deactivating clears both flags, tells the video manager
     * and dismisses the screen.
     */
    private void setVideoActive(boolean active, String server) {
        AxUtils.axLog(4, 0, TAG + " setVideoActive server=" + server + " active=" + active + " videoActive=" + videoActive + "\n");

        synchronized (setVideoActiveSync) {
            if (active && !videoActive) {
                int videoClientType = getVideoClientType();
                if (videoClientType == 0) {
                    openVideoScreen();
                } else if (videoClientType == 1) {
                    videoConnecting = true;
                    mRaUIEngine.showConnectingVideoDialog();
                }
            } else if (!active && videoActive) {
                videoActive = false;
                videoConnecting = false;
                RegisterService.getService().getVideoManager().notifyVideoActived(false);
                dismissVideoScreen();
            }
        }

        AxUtils.axLog(4, 0, TAG + " setVideoActive done\n");
    }

    /**
     * A camera still in STARTING is not stopped. Callers then force the Java state to STOPPED
     * regardless.
     */
    private void stopCameraIfStarted() {
        if (mCameraState == VIDYO_CAMERA_STATE_STARTED) {
            StopCamera();
        }
    }

    /**
     * Marks the video active on the caller's thread right away, then queues VIDYO_CALL_ANSWERED
     * with the current handle. stateReady turns that message into another setVideoActive(true),
     * which openVideoScreen's own checks keep from opening a second screen.
     */
    private void callAnswered(String ip) {
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): callAnswered" + "(" + mCallHandle + ") queue cmd VIDYO_CALL_ANSWERED " + ip + "\n");
        setVideoActive(true, null);

        Bundle b = new Bundle();
        b.putString("ip", ip);

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_ANSWERED;
        m.setData(b);
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Packs the remote address, port and conference name and tags them with the current handle.
     * The service thread joins only after any initialize queued earlier has run.
     */
    private void callStarted(String rip, int rport, String name) {
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): callStarted" + "(" + mCallHandle + ") queue cmd VIDYO_CALL_STARTED " + rip + "," + rport + "," + name + "\n");

        Message m = mServiceHandler.obtainMessage();
        CCEVENT_VIDEO_CONNECTED parms = new CCEVENT_VIDEO_CONNECTED();
        parms.RemoteRtpAddress = rip;
        parms.RemoteRtpPort = rport;
        parms.conferenceName = name;
        m.obj = parms;
        m.what = VIDYO_CALL_STARTED;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /* API calls */

    public void initialize(RADialer activity, int port, Handler handler, int tunnel, boolean wait) {
        // Copies the CA certificate file on the caller's thread, then queues the request with arg2
        // -1 so it is never treated as stale. With wait true the caller blocks for up to 6000 ms;
        // it returns after a timeout or an interrupt too, without reporting whether construction
        // succeeded.
        Message m = mServiceHandler.obtainMessage();
        VIDYO_INITIALIZE_PARMS parms = new VIDYO_INITIALIZE_PARMS();
        parms.activity = activity;
        parms.handler = handler;
        parms.port = port;
        parms.tunnel = tunnel;
        String certFile = writeCaCertificates(activity);
        parms.certfile = certFile;
        m.obj = parms;
        m.what = VIDYO_INITIALIZE;
        m.arg2 = -1;
        if (wait) {
            // The message is sent while this lock is held, so the service thread cannot enter its
            // own synchronized block and notify until wait() has released the lock.
            synchronized (parms.waitObject) {
                mServiceHandler.sendMessage(m);
                try {
                    AxUtils.axLog(8, 0, "VidyoApi: initialize wait start\n");
                    parms.waitObject.wait(6000);
                    AxUtils.axLog(8, 0, "VidyoApi: initialize wait done\n");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Same handshake as initialize, but queues VIDYO_INITIALIZE_MEDIAONLYCLIENT. In the ready
     * state that request disposes any full client first.
     */
    public void initializeMediaOnly(RADialer activity, int port, Handler handler, int tunnel, boolean wait) {
        Message m = mServiceHandler.obtainMessage();
        VIDYO_INITIALIZE_PARMS parms = new VIDYO_INITIALIZE_PARMS();
        parms.activity = activity;
        parms.handler = handler;
        parms.port = port; // not used
        parms.tunnel = tunnel;
        String certFile = writeCaCertificates(activity);
        parms.certfile = certFile;
        m.obj = parms;
        m.what = VIDYO_INITIALIZE_MEDIAONLYCLIENT;
        m.arg2 = -1;
        if (wait) {
            synchronized (parms.waitObject) {
                mServiceHandler.sendMessage(m);
                try {
                    AxUtils.axLog(8, 0, "VidyoApi: initialize media only client wait start\n");
                    parms.waitObject.wait(6000);
                    AxUtils.axLog(8, 0, "VidyoApi: initialize media only client wait done\n");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Tagged with the current handle, so an end request issued before a newer initialize is
     * discarded when it reaches the queue.
     */
    public void endCall() {
        AxUtils.axLog(8, 0, "VidyoApi(" + getApiStateString() + "): endCall" + "(" + mCallHandle + ") queue cmd VIDYO_CALL_END\n");

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_END;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Queues the text for stateReady's VIDYO_API_MSG case with the handle it was given. Text
     * tagged with an outdated handle is discarded by ServiceHandler.
     */
    private void messageBox(int callhandle, int msgType, String s) {
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): messageBox" + "(" + callhandle + ") queue cmd VIDYO_API_MSG " + s + "\n");

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_MSG;
        m.arg1 = msgType;
        m.obj = s;
        m.arg2 = callhandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * The text is only logged. The queued message carries no payload, and stateReady answers it
     * with videoAccept.
     */
    private void receivedCallDialog(int callhandle, String s) {
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): receivedCallDialog" + "(" + callhandle + ") queue cmd VIDYO_CALL_RECEIVED " + s + "\n");

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_RECEIVED;
        m.arg2 = callhandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * This check is unlocked, so several display requests can be queued before videoActive becomes
     * true. openVideoScreen rechecks under the lock on the UI thread.
     */
    private void receiveRemoteVideo(int callhandle) {
        // Start video screen activity
        if (!videoActive) {
            AxUtils.axLog(8, 0, TAG + " receiveRemoteVideo - open VideoScreen\n");
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_DISPLAY_VIDEO_SCREEN;
            m.arg2 = callhandle;
            mServiceHandler.sendMessage(m);
        }
    }

    private void openVideoScreen(){
        // This is an unlocked pre-check, since several VIDYO_DISPLAY_VIDEO_SCREEN requests may be
        // queued before the UI thread sets videoActive. A request that slips past is stopped by
        // the checks inside the runnable.
        if (!videoActive) { // this is a double check since the api may queue multiple video screen requests
            synchronized (setVideoActiveSync) {
                if (mActivity == null) {
                    AxUtils.axLog(2, 0, TAG + "openVideoScreen mActivity null, abort activating video screen\n");
                } else {
                    // runOnUiThread runs the runnable at once if already on the UI thread.
                    // Otherwise it posts it, which is why mActivity and videoActive are checked
                    // again inside.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runnable may be delayed on the main thread, by which time mActivity
                            // may already be null. If so, release the lock and exit immediately.
                            AxUtils.axLog(8, 0, TAG + " openVideoScreen run() activity=" + mActivity + "\n");
                            synchronized (setVideoActiveSync) {
                                if (mActivity == null) {
                                    AxUtils.axLog(2, 0, TAG + "openVideoScreen mActivity null, abort activating video screen\n");
                                    videoActive = false;
                                    RegisterService.getService().getVideoManager().notifyVideoActived(false);
                                    return;
                                }

                                if (videoActive) {
                                    return;
                                }

                                videoActive = true;
                                mBackCamera = false;
                                videoConnecting = false;
                                RegisterService.getService().getVideoManager().notifyVideoActived(true);

                                // Records which call the screen belongs to, so that a later
                                // videoEnd(true) drops video on that call.
                                mVideoCallId = mRaUIEngine.getUIState().getActiveCallId();

                                // Do not set speaker phone for bluetooth connections
                                boolean isBluetoothAvailable = AudioDeviceAndroid.isBluetoothAvailable();
                                boolean isBluetoothConnected = AudioDeviceAndroid.isBluetoothConnected();
                                if(!isBluetoothAvailable || !isBluetoothConnected) {
                                    mRaUIEngine.setSpeakerPhone(true);
                                }

                                // Start video screen activity
                                mRaUIEngine.startVideoScreen();
                            }

                            AxUtils.axLog(8, 0, TAG + " openVideoScreen run() done\n");
                        }
                    });
                }
            }
        }
    }

    /**
     * Both messages go to the same single-thread queue, so the video drop in VIDYO_CALL_ENDED
     * always runs before the pending-answer request. That answer then fires a further 300 ms
     * later.
     */
    private void callEndedCallback(int callhandle) {
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): callEndedCallback" + "(" + callhandle + ") queue cmd VIDYO_CALL_ENDED\n");

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_CALL_ENDED;
        if (mWaitForNextVideo) {
            m.obj = 1;    // any non-null value drops the video; the pending video call is then answered automatically
        }
        m.arg2 = callhandle;
        mServiceHandler.sendMessage(m);

        if (mWaitForNextVideo) {
            m = mServiceHandler.obtainMessage();
            m.what = VIDYO_ANSWER_PENDING_VIDEO_CALL;
            m.arg2 = -1;
            mServiceHandler.sendMessage(m);
            mWaitForNextVideo = false;
        }
    }

    /**
     * Calls native code directly on the caller's thread, bypassing the service queue. The argument
     * is passed through as is.
     */
    public void mediaOnlyClientStopSendVideo(int mediaOnlyClient) {
        MediaOnlyClientStopSendVideo(mediaOnlyClient);
    }

    /**
     * The state goes in arg1. stateReady passes it to videoSetState, which stores it and notifies
     * the UI.
     */
    private void guiSetState(int callhandle, int state) {
        AxUtils.axLog(8, 0, "VidyoApi-n(" + getApiStateString() + "): guiSetState" + "(" + callhandle + ") queue cmd VIDYO_GUI_SETSTATE " + getAppClientGuiStateString(state) + "\n");

        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_GUI_SETSTATE;
        m.arg1 = state;
        m.arg2 = callhandle;
        mServiceHandler.sendMessage(m);
    }

    // Notify the UI handler to dismiss the video screen
    public void dismissVideoScreen() {
        if (mUiHandler != null) {
            // what 0 is the dismiss signal. The UI handler has to tell it apart from camera (1)
            // and GUI (2) updates.
            Message m = Message.obtain();
            m.what = 0;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        } else {
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, dismissVideoScreen\n");
        }
    }

    // Notify the UI handler of camera state to update UI
    public void notifyCameraState() {
        if (mUiHandler != null) {
            // arg1 carries mCameraState as it is when the message is built, not when the UI
            // handler reads it.
            Message m = Message.obtain();
            m.what = 1;
            m.arg1 = mCameraState;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        } else {
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, notifyCameraState not sent\n");
        }
    }

    // Notify the UI handler of gui state updates
    public void notifyGuiState() {
        if (mUiHandler != null) {
            // arg1 carries mGuiState as it is when the message is built.
            Message m = Message.obtain();
            m.what = 2;
            m.arg1 = mGuiState;
            m.setTarget(mUiHandler);
            m.sendToTarget();
        } else {
            AxUtils.axLog(1, 0, "VidyoApi: no UiHandler, notifyGuiState not sent\n");
        }
    }

    /**
     * bIsOutgoingVideo != 0: initialize and start a call to the remote video address.
     * bIsOutgoingVideo == 0: initialize and treat the call as answered.
     */
    public void startVideoCall(int nCallId, String LocalRtpAddress, int nLocalVideoPort, String pszRemoteRtpAddress,
                               int nRemoteVideoRtpPort, String conferenceName, int bIsOutgoingVideo, int tunnel) {
        // The call id and the address and port arguments are used only for logging. Both branches
        // initialize with the fixed port 5464 and pass 5464 as the remote port to callStarted.
        CallControlUIState uiState = mRaUIEngine.getUIState();
        if (uiState != null) {
            AxUtils.axLog(4, 0, "VidyoApi: startVideoCall callid=" + nCallId + " local port=" + nLocalVideoPort + " remote port=" + nRemoteVideoRtpPort + "\n");
            uiState.printCallState("startVideoCall: ");
        }

        int localPort = 5464;
        int remotePort = 5464;

        // A blocking initialize runs first. Because callStarted and callAnswered queue behind the
        // initialize message, Join or the answer runs only after Construct.
        if (bIsOutgoingVideo != 0) {
            initialize(RADialer.getInstance(), localPort, null, tunnel, true);
            callStarted(pszRemoteRtpAddress, remotePort, conferenceName);
        } else {
            initialize(RADialer.getInstance(), localPort, null, tunnel, true);
            callAnswered(null);
        }
    }

    /**
     * Queues any command code with media-only parameters attached, tagged with the current handle.
     * The handlers that read obj as VIDYO_MEDIAONLYCLIENT_PARMS are the start-send and
     * receiving-port cases.
     */
    public void mediaOnlyCommand(int cmd, String ip, int rtpPort, int payloadType, int portraitOrientationDisabled) {
        Message m = mServiceHandler.obtainMessage();
        VIDYO_MEDIAONLYCLIENT_PARMS parms = new VIDYO_MEDIAONLYCLIENT_PARMS();
        parms.ip = ip;
        parms.rtpPort = rtpPort;
        parms.payloadType = payloadType;
        parms.portraitOrientationDisabled = portraitOrientationDisabled;
        m.obj = parms;
        m.what = cmd;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Tagged with the current handle, so a teardown left over from before a newer initialize is
     * discarded.
     */
    public void uninitialize() {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_UNINITIALIZE;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    public void uninitializeMediaOnly() {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_UNINITIALIZE_MEDIAONLYCLIENT;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Queues nothing unless the full client exists. Resume settings apply only to that client.
     */
    public void resume() {
        if (getVideoClientType() == 0) {
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_RESUME;
            m.arg2 = mCallHandle;
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Queues the orientation whenever either client exists, and nothing when none does.
     */
    public void setOrientation(int newOrientation) {
        if (getVideoClientType() != -1) {
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_API_SETORIENTATION;
            m.arg1 = newOrientation;
            m.arg2 = mCallHandle;
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Calls handleMessage directly instead of queueing. The render happens on the caller's thread,
     * and it first waits for the synchronized ServiceHandler to finish any message in progress.
     */
    public void render(int participantType) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RENDER;
        m.arg1 = participantType;
        m.arg2 = mCallHandle;
        mServiceHandler.handleMessage(m);
    }

    /**
     * Unlike render, the release is queued and runs later on the service thread.
     */
    public void renderRelease(int participantType) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_RENDERRELEASE;
        m.arg1 = participantType;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * The values travel in a Bundle, not in arg1 and obj. Nothing is queued while no client
     * exists.
     */
    public void resize(int width, int height, int participantType) {
        if (getVideoClientType() != -1) {
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_API_RESIZE;
            Bundle bundle = new Bundle();
            bundle.putInt(RESIZE_WIDTH_STR, width);
            bundle.putInt(RESIZE_HEIGHT_STR, height);
            bundle.putInt(PARTICIPANT_TYPE_STR, participantType);
            m.setData(bundle);
            m.arg2 = mCallHandle;
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * Like render, this runs handleMessage synchronously on the caller's thread, and only when a
     * client exists.
     */
    public void touchEvent(int id, int type, int x, int y) {
        if (getVideoClientType() != -1) {
            Message m = mServiceHandler.obtainMessage();
            VIDYO_TOUCHEVENT_PARMS parms = new VIDYO_TOUCHEVENT_PARMS();
            parms.id = id;
            parms.type = type;
            parms.x = x;
            parms.y = y;
            m.obj = parms;
            m.what = VIDYO_API_TOUCHEVENT;
            m.arg2 = mCallHandle;
            mServiceHandler.handleMessage(m);
        }
    }

    /**
     * The flag is flipped on the caller's thread before queueing. arg1 becomes 1 for the back
     * camera and 0 for the front, and is read by the VIDYO_API_SETUSEBACKCAMERA case.
     */
    public void toggleCamera() {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_SETUSEBACKCAMERA;
        mBackCamera = !mBackCamera;
        m.arg1 = !mBackCamera ? 0 : 1;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * The call id travels in arg1, but the VIDYO_API_STARTCAMERA handler does not read it.
     */
    public void startCamera(int callid) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_STARTCAMERA;
        m.arg1 = callid;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    public void stopCamera(int callid) {
        Message m = mServiceHandler.obtainMessage();
        m.what = VIDYO_API_STOPCAMERA;
        m.arg1 = callid;
        m.arg2 = mCallHandle;
        mServiceHandler.sendMessage(m);
    }

    /**
     * The name is passed as obj and turned back into a String on the service thread.
     */
    public void setRemoteName(String name) {
        if (getVideoClientType() != -1) {
            Message m = mServiceHandler.obtainMessage();
            m.what = VIDYO_API_SETREMOTENAME;
            m.obj = name;
            m.arg2 = mCallHandle;
            mServiceHandler.sendMessage(m);
        }
    }

    /**
     * The initialize codes go through the blocking initializers, with arg1 as the port (5464 when
     * arg1 is zero or negative) and arg2 as the tunnel. For example, videoApiCmd(VIDYO_INITIALIZE,
     * 0, 1) initializes on port 5464 with tunnel 1. Other codes are queued with arg1 and the
     * current handle in place of arg2.
     */
    public void videoApiCmd(int cmd, int arg1, int arg2) {
        Message m = mServiceHandler.obtainMessage();
        m.what = cmd;
        switch (cmd) {
            case VIDYO_INITIALIZE:
                initialize(RADialer.getInstance(), arg1 > 0 ? arg1 : 5464, null, arg2, true);
                break;
            case VIDYO_UNINITIALIZE:
                uninitialize();
                break;
            case VIDYO_INITIALIZE_MEDIAONLYCLIENT:
                initializeMediaOnly(RADialer.getInstance(), arg1 > 0 ? arg1 : 5464, null, arg2, true);
                break;
            case VIDYO_UNINITIALIZE_MEDIAONLYCLIENT:
                uninitializeMediaOnly();
                break;
            default:
                m.arg1 = arg1;
                m.arg2 = mCallHandle;
                mServiceHandler.sendMessage(m);
                break;
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * handleMessage is synchronized, so the direct calls from render and touchEvent cannot
         * overlap with a message being handled on the looper thread.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            // arg2 -1 marks requests that are valid for any handle, namely initialization and the
            // pending answer. Everything else must match the current handle.
            if ((msg.arg2 == -1) || (msg.arg2 == mCallHandle)) {
                switch (getApiState()) {
                    case VIDYO_API_STATE_UNINITIALIZED:
                        stateUninitalized(msg);
                        break;
                    case VIDYO_API_STATE_READY:
                        stateReady(msg);
                        break;
                }
            } else {
                AxUtils.axLog(4, 0, "VidyoApi: discarding message for old call(" + msg.arg2 + ") current call=" + mCallHandle + " " + getApiStateString() + " type=" + getMessageTypeString(msg.what) + "\n");
            }
        }
    }

    /**
     * Copies the raw CA certificate resource into the app's private files on every call,
     * overwriting the previous copy. It returns the file path, or null after any exception, and
     * that null then goes to Construct as the certificate file.
     */
    private String writeCaCertificates(Context context) {
        InputStream caCerts = null;
        FileOutputStream fos = null;

        try {
            caCerts = context.getResources().openRawResource(R.raw.ca_certificates);

            File f = context.getFileStreamPath("ca-certficates.crt");
            fos = new FileOutputStream(f);

            // The copy loop moves up to 1024 bytes per read until read returns -1 at the end of
            // the resource.
            byte[] buf = new byte[1024];

            int len;
            while ((len = caCerts.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            caCerts.close();
            fos.close();
            return f.getPath();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to create ca certificates file" + ex.toString());
            closeQuietly(caCerts);
            closeQuietly(fos);
            return null;
        }
    }

    /**
     * A null stream is skipped. A close failure is logged instead of thrown, so cleanup after one
     * failed stream still closes the other.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e(TAG, "Unable to close stream" + e.toString());
            }
        }
    }

    /**
     * Stop or start video for call, depending on current state
     *
     * @param m_uiState - UI state holding the active call to hold or retrieve
     */
    public void holdOrRetrieve(CallControlUIState m_uiState) {
        // When the active call's state code is 7 the camera is started; any other state stops it.
        // Both commands carry the call id. A missing call or call id -1 is only logged as a
        // warning.
        CcApi.callStateObject call = m_uiState.getActiveCall();

        if (call != null && call.callId != -1) {
            if (call.state == 7) {
                startCamera(call.callId);
            } else {
                stopCamera(call.callId);
            }
        } else {
            AxLog.w("VidyoApi.holdOrRetrieve(): Failed. No active call.\n");
        }
    }

     /*
    *
    * Native Interface
    *
    *
     */

    private native void MediaOnlyClientStopSendVideo(int mediaOnlyHandle);
    private native void MediaOnlyClientPauseVideo();
    private native void MediaOnlyClientResumeVideo();
    private native void MediaOnlyClientStopVideo();
    private native void UnInitVideoMediaOnlyClient();
    /**
     * A zero return means failure. The init handlers then leave the API state unchanged and still
     * wake the waiter.
     */
    private native long InitializeMediaOnlyVideo(Activity thisActive, int tunnel, int callHandle);
    private native int StartMediaOnlyVideoSend(String ip, int rtpPort, int payloadType, int portraitOrientationDisabled);
    private native int SetMediaOnlyVideoReceivingUdpPort(String ip, int rtpPort, int payloadType);
    /**
     * Receives the current mCallHandle along with the port, certificate path and tunnel. A zero
     * return is treated as failure by stateUninitalized.
     */
    private native long Construct(Activity context, int videoPort, String certfile, int tunnel, int callHandle);
    private native void Dispose();
    private native void AutoStartMicrophone(boolean autoStart);
    private native void AutoStartCamera(boolean autoStart);
    private native void AutoStartSpeaker(boolean autoStart);
    private native void Join(String host, String port, String guest);
    private native void Leave();
    private native void Render(int render);
    private native void RenderRelease(int render);
    private native void Resize(int width, int height, int render);
    private native void acceptCall();
    private native void declineCall();
    private native void TouchEvent(int id, int type, int x, int y);
    private native void SetOrientation(int newOri);
    private native void SetSecure(boolean secure);
    private native void SetCameraMode(String pszMediaFormat, int nDeviceWidth, int nDeviceHeight, int nFPS);
    private native void SetUseBackCamera(boolean enable);
    private native void SetEncoderWidth(int width);
    private native void SetEncoderHeight(int height);
    private native void SetEncoderFrameRate(int frame);
    /**
     * A zero return is logged as a failure by the VIDYO_API_STARTCAMERA handler. The camera-switch
     * case does not check the return.
     */
    private native int StartCamera();
    private native void StopCamera();
    private native void ToggleCamera();
    private native void SetRemoteName(String name);

    /*
     *
     * Utilities
     *
     *
     */

    private String getMessageTypeString(int type) {
        // Unmapped codes are logged as their decimal number, so a new code still shows up in logs
        // without a map entry.
        return mMessageTypeStringMap.containsKey(type) ? mMessageTypeStringMap.get(type) : String.valueOf(type);
    }

    /**
     * The string is resolved through RADialer.getContext(). If that is null, or the state is
     * unmapped, the number is returned instead.
     */
    public String getAppClientGuiStateString(int status) {
        Activity a = RADialer.getContext();
        return mAppClientGuiStateMap.containsKey(status) && a != null ? a.getString(mAppClientGuiStateMap.get(status)) : String.valueOf(status);
    }

    /**
     * Any value other than the two known states is reported as "stateUnknown".
     */
    private String getApiStateString() {
        int state = getApiState();
        return state == VIDYO_API_STATE_UNINITIALIZED ? "stateUninitalized" : (state == VIDYO_API_STATE_READY ? "stateReady" : "stateUnknown");
    }
}
