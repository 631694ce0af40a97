package org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.callcontrol.CcTelephony;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.util.ArrayList;

/**
 * The app's audio device: audio route (earpiece, speaker, Bluetooth SCO, wired headset), audio
 * focus and mode for calls, ringer and vibration settings, and the call-waiting tone. Everything
 * is static except the call-waiting tone. SetContext creates the Bluetooth and WiredHeadset
 * helpers, which call back here when a device comes or goes.
 */
public class AudioDeviceAndroid {

    /** Route codes reported to CcApi.handleAudioRouteStatus as the route. */
    public static final int ROUTE_EARPIECE = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;
    public static final int ROUTE_WIRED_HEADSET = 3;

    // Candidate rates in order of preference; the first one the recorder accepts is the default.
    private static final int[] SAMPLING_RATES = { 16000, 8000, 32000, 44100, 48000 };
    private static final int DEFAULT_RESUME_TIME_MS = 500;
    private static final int CALL_WAIT_TONE_MS = 300;
    private static final int CALL_WAIT_INTERVAL_MS = 2000;

    private static final Object audioManagerLock = new Object();
    private static AudioDeviceAndroid instance = null;
    private static Context context = null;
    private static AudioManager audioManager = null;
    private static Bluetooth bluetooth = null;
    private static WiredHeadset wiredHeadset = null;
    private static Handler handler = new Handler(Looper.getMainLooper());

    private static boolean focusHeld = false;
    // The route last reported to call control, and the route last read from AudioManager.
    private static int reportedRoute = -1;
    private static int routeStatus = ROUTE_EARPIECE;
    // Saved vibrate settings (-1 when nothing is saved).
    private static int savedRingerVibrate = -1;
    private static int savedNotificationVibrate = -1;

    private static final AudioManager.OnAudioFocusChangeListener focusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                DoLog("onAudioFocusChange:" + focusChange);
            }
        };

    private ToneGenerator toneGenerator = null;
    private Runnable toneTask = null;

    public static synchronized AudioDeviceAndroid getInstance() {
        if (instance == null)
            instance = new AudioDeviceAndroid();
        return instance;
    }

    public static void SetContext(Context ctx) {
        ClearContext();
        context = ctx;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        bluetooth = new Bluetooth(ctx);
        // Bluetooth audio stays off when the setup screen turned it off or the device cannot do it.
        boolean disabled = configMgr.getIntValue(configMgr.RAConfigGroupDebug,
                configParams.RA_S_AUDIO_BLUETOOTH_HEADSET) == 0;
        bluetooth.disable(disabled || isBlackList());
        wiredHeadset = new WiredHeadset(ctx);
        reportedRoute = -1;
        GetAudioRouteStatus(true);
    }

    /** Gives back what a call took (focus, mode, vibration) and drops the device helpers. */
    public static void ClearContext() {
        restoreVibrationSetting();
        restoreNotificationVibrationSetting();
        abandonAudioFocus();
        if (bluetooth != null)
            bluetooth.unregisterReceiver();
        if (wiredHeadset != null)
            wiredHeadset.unregisterReceiver();
        bluetooth = null;
        wiredHeadset = null;
        audioManager = null;
        context = null;
    }

    public static void DoLog(String msg) {
        AxLog.i("AudioDeviceAndroid: " + msg);
    }

    public static void DoLogDebug(String msg) {
        AxLog.d("AudioDeviceAndroid: " + msg);
    }

    public static void DoLogErr(String msg) {
        AxLog.e("AudioDeviceAndroid: " + msg);
    }

    /** Held by everyone who changes the AudioManager route or SCO state. */
    public static Object AudioManagerLock() {
        return audioManagerLock;
    }

    /**
     * The current route: Bluetooth while SCO is connected and on, otherwise speaker, wired
     * headset or earpiece. With refresh false the route last read is returned unchanged.
     */
    public static int GetAudioRouteStatus(boolean refresh) {
        AudioManager am = audioManager;
        if (refresh && am != null) {
            if (bluetooth != null && bluetooth.isConnected() && am.isBluetoothScoOn())
                routeStatus = ROUTE_BLUETOOTH;
            else if (am.isSpeakerphoneOn())
                routeStatus = ROUTE_SPEAKER;
            else if (am.isWiredHeadsetOn())
                routeStatus = ROUTE_WIRED_HEADSET;
            else
                routeStatus = ROUTE_EARPIECE;
            DoLogDebug("GetAudioRouteStatus route=" + routeStatus);
        }
        return routeStatus;
    }

    /** Reports the route to call control only when it differs from the last one reported. */
    public static void NotifyAudioRouteChange(boolean refresh) {
        NotifyAudioRouteChange(refresh, false);
    }

    /** With force, the route is reported even when it has not changed. */
    public static void NotifyAudioRouteChange(boolean refresh, boolean force) {
        int route = GetAudioRouteStatus(refresh);
        if (force || route != reportedRoute)
            NotifyAudioRouteChange(route);
    }

    public static void NotifyAudioRouteChange(int route) {
        reportedRoute = route;
        DoLog("NotifyAudioRouteChange route=" + route);
        CcApi ccApi = CcApi.getInstance();
        if (ccApi != null)
            ccApi.handleAudioRouteStatus(route, 1);
    }

    /**
     * Brings AudioManager in line with the devices present: SCO off unless a Bluetooth device is
     * connected, and no speaker while a wired headset is plugged in.
     */
    public static void CheckAndSyncAudioRoute() {
        AudioManager am = audioManager;
        if (am == null)
            return;
        synchronized (audioManagerLock) {
            if (am.isBluetoothScoOn() && (bluetooth == null || !bluetooth.isConnected()))
                am.setBluetoothScoOn(false);
            if (am.isWiredHeadsetOn() && am.isSpeakerphoneOn())
                am.setSpeakerphoneOn(false);
        }
        GetAudioRouteStatus(true);
    }

    /** A plugged-in headset takes the call audio from the speaker and from Bluetooth. */
    public static void SetWiredHeadsetOn() {
        AudioManager am = audioManager;
        if (am == null)
            return;
        if (bluetooth != null && am.isBluetoothScoOn())
            bluetooth.enableBluetooth(false);
        synchronized (audioManagerLock) {
            am.setSpeakerphoneOn(false);
        }
        routeStatus = ROUTE_WIRED_HEADSET;
    }

    /** Puts the audio device in ringtone mode, unless call audio is in use. */
    public static void SetRingMode() {
        AudioManager am = audioManager;
        if (am == null || focusHeld)
            return;
        synchronized (audioManagerLock) {
            am.setMode(AudioManager.MODE_RINGTONE);
        }
    }

    /**
     * Takes the audio focus for a call and, for a VoIP call, the communication mode. Called on
     * every call state change, so only the first call acts.
     */
    public static void requestAudioFocus() {
        AudioManager am = audioManager;
        if (am == null || focusHeld)
            return;
        int result = am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        DoLog("requestAudioFocus result=" + result);
        focusHeld = true;
        if (!CcTelephony.isInCellCall()) {
            synchronized (audioManagerLock) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    /** Gives the focus back once the calls are over and returns to the normal mode. */
    public static void abandonAudioFocus() {
        AudioManager am = audioManager;
        if (am == null || !focusHeld)
            return;
        focusHeld = false;
        am.abandonAudioFocus(focusListener);
        synchronized (audioManagerLock) {
            am.setMode(AudioManager.MODE_NORMAL);
        }
        DoLog("abandonAudioFocus");
    }

    /** True while the app holds call audio and no cell call has it. */
    public static boolean inVoipCall() {
        return focusHeld && !CcTelephony.isInCellCall();
    }

    /**
     * Resumes VoIP audio after an interruption (reason 1 Bluetooth connect, 2 cell call over):
     * after the configured resume delay the communication mode is set again and the route is
     * reported.
     */
    public static void audioResume(final int reason) {
        int delay = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
                configParams.RA_I_AUDIO_VOIP_RESUME);
        if (delay < 0)
            delay = deviceResumeTime();
        DoLog("audioResume reason=" + reason + " delay=" + delay);
        handler.postDelayed(new Runnable() {
            public void run() {
                AudioManager am = audioManager;
                if (am == null || !inVoipCall())
                    return;
                synchronized (audioManagerLock) {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                CheckAndSyncAudioRoute();
                NotifyAudioRouteChange(true, true);
            }
        }, delay);
    }

    /** A cell call has ended: a VoIP call that was interrupted gets its audio back. */
    public static void cellCallIdle() {
        if (focusHeld)
            audioResume(2);
    }

    /** Audio can be switched away from the default output: a phone earpiece or Bluetooth. */
    public static boolean canRouteToSpeaker() {
        Context ctx = context;
        if (ctx == null)
            return false;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasEarpiece = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasEarpiece || isBluetoothAvailable();
    }

    /** The rates the recorder accepts; element 0 is the default. */
    public static int[] defaultSamplingRates() {
        ArrayList<Integer> rates = new ArrayList<Integer>();
        for (int rate : SAMPLING_RATES) {
            if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) > 0)
                rates.add(rate);
        }
        if (rates.isEmpty())
            rates.add(SAMPLING_RATES[0]);
        int[] result = new int[rates.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = rates.get(i);
        return result;
    }

    /** True when the recorder accepts stereo at the default rate. */
    public static boolean defaultStereoAvailable() {
        return AudioRecord.getMinBufferSize(defaultSamplingRates()[0], AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    /** Default delay in ms before VoIP audio resumes after an interruption. */
    public static int deviceResumeTime() {
        return DEFAULT_RESUME_TIME_MS;
    }

    /** Default for restarting audio when the route changes. */
    public static boolean restartOnRouteChange() {
        return false;
    }

    /** The Bluetooth-connect setting, else the route-change setting, else the device default. */
    public static boolean getRestartOnBtConnect() {
        long val = configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_AUDIO_RESTART_ON_BT);
        if (val == -1)
            val = configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_AUDIO_RESTART_ON_ROUTE);
        if (val == -1)
            return restartOnRouteChange();
        return val != 0;
    }

    /** A device without a Bluetooth adapter or without SCO outside a phone call can't be used. */
    public static boolean isBlackList() {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return true;
        AudioManager am = audioManager;
        return am != null && !am.isBluetoothScoAvailableOffCall();
    }

    /** Turns Bluetooth call audio off or on; returns true when the device is blacklisted. */
    public static boolean disableBluetooth(boolean disable) {
        boolean blacklisted = isBlackList();
        if (bluetooth != null)
            bluetooth.disable(disable || blacklisted);
        DoLog("disableBluetooth disable=" + disable + " blacklisted=" + blacklisted);
        return blacklisted;
    }

    public static boolean isBluetoothAvailable() {
        return bluetooth != null && bluetooth.bluetoothAvailable();
    }

    /** A Bluetooth headset is connected to the phone (its audio may still be off). */
    public static boolean isBluetoothConnected() {
        return bluetooth != null && !bluetooth.isDisabled()
                && bluetooth.btAudioConnectedState() == Bluetooth.PROFILE_STATE_CONNECTED;
    }

    /** The user chose Bluetooth for the call audio. */
    public static boolean userBtOn() {
        return bluetooth != null && bluetooth.userEnabled();
    }

    /** Turns off ringer vibration (a cell call waiting during a VoIP call), saving the setting. */
    public static void disableVibrationSetting() {
        AudioManager am = audioManager;
        if (am == null || savedRingerVibrate != -1)
            return;
        savedRingerVibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
    }

    public static void restoreVibrationSetting() {
        AudioManager am = audioManager;
        if (am == null || savedRingerVibrate == -1)
            return;
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, savedRingerVibrate);
        savedRingerVibrate = -1;
    }

    /** Turns off notification vibration while a call is up, saving the setting. */
    public static void disableNotificationVibrationSetting() {
        AudioManager am = audioManager;
        if (am == null || savedNotificationVibrate != -1)
            return;
        savedNotificationVibrate = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
    }

    public static void restoreNotificationVibrationSetting() {
        AudioManager am = audioManager;
        if (am == null || savedNotificationVibrate == -1)
            return;
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, savedNotificationVibrate);
        savedNotificationVibrate = -1;
    }

    /**
     * Plays the call-waiting tone in the call audio, the given number of times, for a cell call
     * that rings during a VoIP call.
     */
    public synchronized void PlayCallWaitTone(final int times, String number) {
        StopCallWaitingTone();
        DoLog("PlayCallWaitTone times=" + times + " number=" + number);
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            DoLogErr("PlayCallWaitTone exception:" + e);
            return;
        }
        toneTask = new Runnable() {
            private int played = 0;
            public void run() {
                synchronized (AudioDeviceAndroid.this) {
                    if (toneTask != this)
                        return;
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, CALL_WAIT_TONE_MS);
                    if (++played < times)
                        handler.postDelayed(this, CALL_WAIT_INTERVAL_MS);
                }
            }
        };
        handler.post(toneTask);
    }

    public synchronized void StopCallWaitingTone() {
        if (toneTask != null) {
            handler.removeCallbacks(toneTask);
            toneTask = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
