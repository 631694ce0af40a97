/*
 * Tracks Bluetooth headset and SCO audio state for a voice engine and turns SCO call-audio routing
 * on or off. The constructor registers one broadcast receiver. Its SCO-state and adapter-off
 * intents feed handleScoConnected, the only place that updates the connected flag. enableBluetooth
 * starts SCO through startSco, which queues the SCO start and a polling check task on one shared
 * Timer. Either the polling task or the SCO-connected broadcast completes the attempt and clears
 * connectCheckTask. unregisterReceiver must be called last, because it also cancels the Timer for
 * good.
 */
package org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.RADialerUIEngine;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import static org.webrtc.voiceengine.AudioDeviceAndroid.DoLog;
import static org.webrtc.voiceengine.AudioDeviceAndroid.DoLogDebug;
import static org.webrtc.voiceengine.AudioDeviceAndroid.DoLogErr;

/**
 * Holds per-instance Bluetooth audio state. Shared routing, locking and restart decisions are
 * delegated to static AudioDeviceAndroid calls.
 */
public class Bluetooth {

    /**
     * Static and resolved by reflection in each constructor run. A null value makes
     * btAudioConnectedState report PROFILE_STATE_UNKNOWN.
     */
    private static Method method_getProfileConnectionState = null;
    // Bluetooth device service states
    public static final int PROFILE_STATE_CONNECTED = 2;
    public static final int PROFILE_STATE_DISCONNECTED  = 1;
    public static final int PROFILE_STATE_UNKNOWN = 0;

    /**
     * Intent actions and extras are written as raw strings rather than SDK constants; the receiver
     * matches them with equals().
     */
    private final String BLUETOOTH_DEVICE_ACTION_BOND_STATE_CHANGED = "android.bluetooth.device.action.BOND_STATE_CHANGED";
    private final String BLUETOOTH_DEVICE_EXTRA_BOND_STATE = "android.bluetooth.device.extra.BOND_STATE";
    private final String BLUETOOTH_DEVICE_EXTRA_PREVIOUS_BOND_STATE = "android.bluetooth.device.extra.PREVIOUS_BOND_STATE";
    private final String BLUETOOTH_DEVICE_EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";

    private final String ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
    private final String EXTRA_SCO_AUDIO_STATE = "android.media.extra.SCO_AUDIO_STATE";

    private final String BLUETOOTH_ADAPTER_ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private final String BLUETOOTH_ADAPTER_EXTRA_CONNECTION_STATE = "android.bluetooth.adapter.extra.CONNECTION_STATE";
    private final String BLUETOOTH_ADAPTER_EXTRA_PREVIOUS_CONNECTION_STATE = "android.bluetooth.adapter.extra.PREVIOUS_CONNECTION_STATE";
    private final String BLUETOOTH_ADAPTER_EXTRA_PREVIOUS_STATE = "android.bluetooth.adapter.extra.PREVIOUS_STATE";

    private final String BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED = "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED";
    private final String BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private final String BLUETOOTH_PROFILE_EXTRA_STATE = "android.bluetooth.profile.extra.STATE";
    private final String BLUETOOTH_PROFILE_EXTRA_PREVIOUS_STATE = "android.bluetooth.profile.extra.PREVIOUS_STATE";

    private final String BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    private final String BLUETOOTH_A2DP_PROFILE_ACTION_PLAYING_STATE_CHANGED = "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED";
    private final String BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";

    public static final String BLUETOOTH_A2DP_EXTRA_SINK_STATE = "android.bluetooth.a2dp.extra.SINK_STATE";
    public static final String BLUETOOTH_A2DP_EXTRA_PREVIOUS_SINK_STATE = "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE";

    private Context context;
    /**
     * Expected values of the SCO audio-state extra; any other value, including the -1 default, is
     * ignored by the receiver.
     */
    private int SCO_AUDIO_STATE_CONNECTED = 1;
    private int SCO_AUDIO_STATE_DISCONNECTED = 0;
    private BroadcastReceiver broadcastReceiver;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True only after a SCO-connected broadcast. Any SCO-disconnected or adapter-off broadcast
     * sets it back to false through handleScoConnected.
     */
    private boolean connected = false;
    // Set if the Headset profile has reported AUDIO connected
    private boolean hsProfileAudioConnected = false;
    /**
     * Records the last request passed to enableBluetooth, whether or not SCO actually connected.
     */
    private boolean userEnabled = false;
    /**
     * One Timer thread runs both the delayed SCO start and the polling connect check, so they
     * execute one after the other, never in parallel.
     */
    private Timer timer = new Timer();
    /**
     * The pending connect-attempt poller; non-null means an enable is still waiting for SCO. It is
     * read and cleared from the Timer thread, the receiver and public callers.
     */
    private TimerTask connectCheckTask = null;
    /**
     * When set, enableBluetooth takes the turn-off path and bluetoothAvailable returns false, even
     * if the user asked for Bluetooth.
     */
    private boolean disabled = false;


    /**
     * Registers the receiver immediately, so the caller owns the registration and must later call
     * unregisterReceiver with the same context.
     */
    public Bluetooth(Context context) {
        this.context = context;
        // Passes the numeric SDK level, parsed from the string form of the platform version, to
        // native code.
        setApiLevel(Integer.parseInt(android.os.Build.VERSION.SDK));
        try {
            // Kept null if no adapter is available; every later check treats null as Bluetooth
            // being absent.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            DoLogErr("BluetoothAdapter.getDefaultAdapter() exception:" + e);
        }

        /* look for method to determine if bluetooth profile is connected
         */
        try {
            // If the adapter is null, getClass throws, and the catch below logs it, leaving the
            // method reference null.
            method_getProfileConnectionState =  getMethod(bluetoothAdapter.getClass(), "getProfileConnectionState", int.class);
            if (method_getProfileConnectionState != null)
                DoLog("bluetooth getProfileConnectionState method available");
        } catch (Exception ex) {
            DoLogErr("bluetooth getProfileConnectionState method not available:"+ex);
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BLUETOOTH_DEVICE_ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(ACTION_SCO_AUDIO_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_ADAPTER_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        intentFilter.addAction(BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED);

        // This is app connection state NOT AUDIO
        intentFilter.addAction(BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BLUETOOTH_A2DP_PROFILE_ACTION_PLAYING_STATE_CHANGED);

        intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
        intentFilter.addAction(BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);

        // Runs on the thread that delivers broadcasts. Only SCO state, adapter-off and headset
        // audio intents change state; several other registered actions are only logged or ignored.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                DoLog("Bluetooth onReceive:" + action);

                if (ACTION_SCO_AUDIO_STATE_CHANGED.equals(action))
                {
                    int state = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
                    DoLog("Bluetooth onReceive state changed:" + state);
                    if (state == SCO_AUDIO_STATE_CONNECTED) {
                        // Every SCO transition goes through handleScoConnected, which also ends
                        // any pending connect attempt.
                        handleScoConnected(true);
                    } else if (state == SCO_AUDIO_STATE_DISCONNECTED) {
                        handleScoConnected(false);
                    }
                } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Other adapter states, such as turning on, are ignored; only STATE_OFF forces
                    // the disconnect path.
                    if (state == BluetoothAdapter.STATE_OFF)
                    {
                        // adapter turned off, treat SCO as disconnected
                        handleScoConnected(false);
                    }
                } else if(action.equals(BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED)) {
                    // A2DP profile connection changes are logged only; they do not change routing
                    // here.
                    int btState = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                    BluetoothDevice btDevice = intent.getParcelableExtra(BLUETOOTH_DEVICE_EXTRA_DEVICE);
                    DoLog("Bluetooth onReceive: BLUETOOTH_A2DP_PROFILE_ACTION_CONNECTION_STATE_CHANGED btState=" + String.valueOf(btState) + " btDevice=" + btDevice);
                } else if(action.equals(BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED)) {
                    int btState = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                    BluetoothDevice btDevice = intent.getParcelableExtra(BLUETOOTH_DEVICE_EXTRA_DEVICE);
                    DoLog("Bluetooth onReceive: BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED btState=" + String.valueOf(btState) + " btDevice=" + btDevice);
                    // Without a device, there is no address to validate, so the intent is dropped.
                    if (btDevice == null)
                        return;
                    String btaddress = btDevice.getAddress();
                    int btDeviceClass = 0;
                    BluetoothClass btDeviceBluetoothClass = btDevice.getBluetoothClass();
                    if (btDeviceBluetoothClass != null) {
                        btDeviceClass = btDeviceBluetoothClass.getDeviceClass();
                        switch(btDeviceClass) {
                        }

                    }

                    // An invalid address blanks btaddress and skips the routing branch below. Only
                    // a valid address with the connected state schedules rerouting.
                    if (!BluetoothAdapter.checkBluetoothAddress(btaddress))
                        btaddress = "";

                    else if (btState == PROFILE_STATE_CONNECTED) {
                        // connected, make sure call is routed via this device
                        new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    RADialerUIEngine uiEngine = RADialerUIEngine.getInstance();
                                    CallControlUIState state = uiEngine.getUIState();
                                    // Routing is forced only while at least one call exists; a
                                    // null UI state is treated as no calls.
                                    if (state != null && state.getNumCalls() > 0) {
                                        DoLog("Bluetooth onReceive BLUETOOTH_HEADSET_PROFILE_ACTION_CONNECTION_STATE_CHANGED, turn on call routing via bluetooth");
                                        uiEngine.setBluetooth(true);
                                    }
                                }
                            }, 500);


                    }
                    DoLog("Bluetooth onReceive: btaddress=" + btaddress + " btDeviceClass="+btDeviceClass);
                } else if(action.equals(BLUETOOTH_HEADSET_PROFILE_ACTION_AUDIO_STATE_CHANGED)) {
                    int btState = intent.getIntExtra(BLUETOOTH_PROFILE_EXTRA_STATE, -1);
                    DoLog("Bluetooth onReceive: btState=" + String.valueOf(btState));

                    // Tracks the headset profile's own audio link, separate from the SCO broadcast
                    // that drives the connected flag. States other than these two leave the flag
                    // unchanged.
                    if (btState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                        hsProfileAudioConnected = false;

                    else if (btState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
                        hsProfileAudioConnected = true;

                } else if(action.equals(BLUETOOTH_A2DP_ACTION_SINK_STATE_CHANGED)) {
                    int sinkState = intent.getIntExtra(BLUETOOTH_A2DP_EXTRA_SINK_STATE, -1);
                    int prevSinkState = intent.getIntExtra(BLUETOOTH_A2DP_EXTRA_PREVIOUS_SINK_STATE, -1);
                    DoLog("Bluetooth onReceive: sinkState=" + String.valueOf(sinkState) + " prevState=" + String.valueOf(prevSinkState));
                    // A2DP sink changes do not alter this object's state; they only ask
                    // AudioDeviceAndroid to re-evaluate the audio route.
                    AudioDeviceAndroid.GetAudioRouteStatus(true);

                }
            }
        };

        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Returns the last request passed to enableBluetooth; isDeviceConnected and isConnected report
     * the actual SCO state.
     */
    public boolean userEnabled() {
        return userEnabled;
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    /**
     * Only sets the flag; it does not stop SCO already running.
     */
    public void disable(boolean disable) {
        disabled = disable;
    }
    public boolean isDisabled() {
        return disabled;
    }

    /*
     * check if a physical bluetooth device can support audio
     */
    public int btAudioConnectedState() {
        // Starts from DISCONNECTED, so a reflection failure in the try below also reports
        // DISCONNECTED rather than UNKNOWN.
        int state = PROFILE_STATE_DISCONNECTED;
        if (bluetoothAdapter == null)
            return state;

        if (!bluetoothOn())
            return state;

        if (method_getProfileConnectionState != null) {
            try {
                // getProfileConnectionState is called through reflection; the result is unboxed
                // from the Object that invoke returns.
                int hsconnState = (int)method_getProfileConnectionState.invoke(bluetoothAdapter, BluetoothProfile.HEADSET);
                int a2dpConnState = (int)method_getProfileConnectionState.invoke(bluetoothAdapter, BluetoothProfile.A2DP);
                DoLogDebug("bluetooth.getProfileConnState hs:" + hsconnState+" a2dp:"+a2dpConnState);
                // A connecting state counts as connected, so a headset still pairing already makes
                // audio look available. For example, headset CONNECTING with A2DP DISCONNECTED
                // yields PROFILE_STATE_CONNECTED.
                if (hsconnState == BluetoothProfile.STATE_CONNECTING ||
                    hsconnState == BluetoothProfile.STATE_CONNECTED ||
                    a2dpConnState == BluetoothProfile.STATE_CONNECTING ||
                    a2dpConnState == BluetoothProfile.STATE_CONNECTED)

                    state = PROFILE_STATE_CONNECTED;


            } catch (Exception ex) {
                DoLogErr("bluetooth.getProfileConnState exception:"+ex);
            }
        } else {
            // UNKNOWN is returned only when the reflective method could not be found;
            // bluetoothAvailable then falls back to scanning bonded devices.
            state = PROFILE_STATE_UNKNOWN;
        }
        return state;

    }

    /**
     * Returns null instead of throwing when the lookup fails, so callers must null-check the
     * result.
     */
    private Method getMethod(Class classObject, String methodName ) {
        Method method = null;
        try {
            method =  classObject.getMethod(methodName);

        } catch(Exception ex) {
            DoLogErr("bluetooth getProfileConnectionState method not available:"+ex);
        }
        return method;
    }

    /**
     * Varargs variant used by the constructor. A missing method or a null class both end in the
     * catch and return null.
     */
    private Method getMethod(Class classObject, String methodName, Class<?>... paramTypes ) {
        Method method = null;
        try {
            method =  classObject.getMethod(methodName, paramTypes);

        } catch(Exception ex) {
            DoLogErr("bluetooth param getProfileConnectionState method not available:"+ex);
        }
        return method;
    }

    /**
     * Checks run in order: adapter, disabled flag, native off-call SCO support, then profile
     * state. The first failing check returns false.
     */
    public boolean bluetoothAvailable() {
        // local status check only
        if (bluetoothAdapter == null)
            return false;

        if (disabled) {
            return false;
        }

        boolean available = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DoLogDebug("bluetoothAvailable check isBluetoothScoAvailableOffCall");
        // Native check, passed the AudioManager, of whether SCO can be used outside a call; false
        // ends the check early.
        available = this.isBluetoothScoAvailableOffCall(audioManager);

        if (!available) {
            return false;
        }

        int btConnState = btAudioConnectedState();
        switch (btConnState) {
            case PROFILE_STATE_DISCONNECTED:
                available = false;
                break;
            case PROFILE_STATE_CONNECTED:
                available = true;
                break;
            // Reached only for PROFILE_STATE_UNKNOWN. Any bonded device that reports a Bluetooth
            // class makes audio count as available, whether or not it is currently in range.
            default:
                Set<BluetoothDevice> connectedDevices = bluetoothAdapter.getBondedDevices();
                available = false;

                Iterator<BluetoothDevice> iter = connectedDevices.iterator();
                while (iter.hasNext()) {
                    BluetoothDevice device = iter.next();
                    BluetoothClass btClass = device.getBluetoothClass();
                    if (btClass != null) {
                        int devClass = btClass.getDeviceClass();
                        DoLogDebug("bt device:"+device.getName()+" class:"+devClass);
                        available = true;
                        break;
                    }
                }
        }

        return available;
    }

    /**
     * A missing adapter counts as off.
     */
    public boolean bluetoothOn() {
        return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
    }

    /**
     * Returns true when disabling. When enabling, it returns whether SCO was already connected at
     * call time; the attempt itself finishes asynchronously.
     */
    public boolean enableBluetooth(boolean enable)
    {
        userEnabled = enable;
        boolean rval = true;

        // Cancels an in-flight connect poll so it cannot later turn SCO back on or fire a failure
        // route change after the user has turned it off.
        if (enable == false && connectCheckTask != null) {
            connectCheckTask.cancel();
            connectCheckTask = null;
            DoLog("cancel pending bt connect attempt timer");
        }

        // bluetooth may not currently be connected ...bt can be available even w/ AM bluetooth mode off
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int connectedState = btAudioConnectedState();
        DoLog(String.format("enableBluetooth on=%b isBluetoothScoOn()=%b isBluetoothConnected=%b btAudioState=%d",
            enable,  audioManager.isBluetoothScoOn(), connected, connectedState));

        // A disabled instance takes the else branch even when enable is true, so SCO is torn down
        // instead of started.
        if (enable && !disabled) {
                rval = connected;
                startSco();
        } else {
            // AudioManager SCO calls are serialized with the rest of the audio code through the
            // shared AudioDeviceAndroid lock.
            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                audioManager.setBluetoothScoOn(false);
                // stopBluetoothSco is skipped when the adapter is off, but SCO routing is still
                // cleared.
                if (bluetoothOn())
                    audioManager.stopBluetoothSco();
            }
        }
        return rval;
    }


    /**
     * Acts only while a connect attempt is pending. It then tears down SCO and resyncs the route,
     * the same way a timed-out attempt does.
     */
    public void cancelBlueTooth() {
        if (connectCheckTask != null) {
            connectCheckTask.cancel();
            connectCheckTask = null;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean scoOn = audioManager.isBluetoothScoOn();
            boolean a2dpOn = audioManager.isBluetoothA2dpOn();
            DoLog("cancelBluetooth connectCheckTask. connected:" + connected + " amScoOn:" + scoOn + " amA2dpOn:" + a2dpOn);
            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            AudioDeviceAndroid.CheckAndSyncAudioRoute();
            AudioDeviceAndroid.NotifyAudioRouteChange(true);

        }
    }

    /**
     * Synchronized with clearConnectCheckTask so replacing the pending task and clearing it from
     * the Timer thread do not interleave.
     */
    private synchronized void startBtConnectTimer() {
        if (connectCheckTask != null) {
            connectCheckTask.cancel();
            connectCheckTask = null;
        }

        try {
            connectCheckTask = new TimerTask() {
                // Counts runs of this task only; each new connect attempt gets a fresh counter.
                private int trials = 0;
                public void run() {
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    boolean scoOn = audioManager.isBluetoothScoOn();
                    boolean a2dpOn = audioManager.isBluetoothA2dpOn();
                    trials++;
                    DoLog("enableBluetooth connectCheckTask expired. connected:" + connected + " amScoOn:" + scoOn + " amA2dpOn:" + a2dpOn);
                    // Success needs both the broadcast-driven connected flag and AudioManager
                    // reporting SCO on.
                    if (connected && scoOn) {
                        AudioDeviceAndroid.NotifyAudioRouteChange(true);
                        // Audio is restarted only when restart-on-connect is configured and a VoIP
                        // call is active with the user's Bluetooth choice on.
                        if (AudioDeviceAndroid.getRestartOnBtConnect()) {
                            if (AudioDeviceAndroid.inVoipCall() && AudioDeviceAndroid.userBtOn())
                                AudioDeviceAndroid.audioResume(1);
                        }

                        cancel();
                        // Clears the field only if it still refers to this task, so a newer
                        // attempt started meanwhile is left alone.
                        clearConnectCheckTask(this);
                    } else if (trials >= 20) {
                        synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                        }
                        AudioDeviceAndroid.CheckAndSyncAudioRoute();
                        AudioDeviceAndroid.NotifyAudioRouteChange(true);
                        // connect attempt fail. cancel the timer so we leave the scheduled queue
                        cancel();
                        clearConnectCheckTask(this);
                    }
                }
            };

            // check state every .5 sec for max of 10 seconds
            timer.scheduleAtFixedRate(connectCheckTask, 100, 500);
        } catch (Exception e) {
            DoLogErr("connectCheckTask exception:" + e);
        }
    }

    /**
     * Compare-and-clear: a stale task that finishes late cannot null out a newer pending attempt.
     */
    private synchronized void clearConnectCheckTask(TimerTask task) {
        if (connectCheckTask == task)
            connectCheckTask = null;
    }

    /**
     * The poller is created first, so connectCheckTask is already non-null when the SCO broadcast
     * can arrive. That lets handleScoConnected treat the connect as an awaited one.
     */
    private void startSco() {

        DoLog("enableBluetooth.startSco start");
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        startBtConnectTimer();
        try {
            TimerTask startBTScoTask = new TimerTask() {
                public void run() {
                    DoLog("enableBluetooth.startSco run");
                    synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    }
                    DoLog("enableBluetooth.startSco done");
                }
            };
            // Runs on the Timer thread 50 ms from now, ahead of the poller's first check at 100
            // ms.
            timer.schedule(startBTScoTask, 50);


        } catch (Exception e) {
            DoLogErr("enableBluetooth.startSco exception:" + e);
        }
    }

    public boolean isConnected() { return connected; }
    /**
     * Reflects the headset profile audio broadcasts only; it is independent of the connected flag.
     */
    public boolean isHsProfileAudioConnected() {
        return hsProfileAudioConnected;
    }

    private void handleScoConnected(boolean scoConnected) {
        // Reads the field once into a local, so the cancel and clear below act on the same task
        // even if the field changes.
        TimerTask pendingTask = connectCheckTask;
        boolean waitingOnConnect = (pendingTask != null);
        boolean audioRestart = false;
        if (waitingOnConnect) {
            pendingTask.cancel();
            clearConnectCheckTask(pendingTask);
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean scoOn = audioManager.isBluetoothScoOn();
        boolean a2dpOn = audioManager.isBluetoothA2dpOn();
        boolean wasConnected = connected;
        // The previous value is kept so a disconnect can tell whether a live SCO link was actually
        // lost.
        connected = scoConnected;
        DoLog(String.format("handleScoConnected:%b: previous:%b waiting:%b amScoOn:%b amA2dpOn:%b",scoConnected, wasConnected, waitingOnConnect,scoOn, a2dpOn));

        if (!scoConnected) {
            // SCO is stopped only if an enable attempt was pending; an unexpected drop outside an
            // attempt just resyncs the route.
            if (waitingOnConnect) {
                synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            }

            AudioDeviceAndroid.CheckAndSyncAudioRoute();

            // Audio is restarted after a drop only during a VoIP call and only if SCO had been
            // connected, so a repeated disconnect does not restart audio.
            if (AudioDeviceAndroid.inVoipCall() && wasConnected)
                audioRestart = true;
        } else if (scoConnected && (waitingOnConnect ||
                                (AudioDeviceAndroid.inVoipCall() && AudioDeviceAndroid.userBtOn()))) {
            synchronized (AudioDeviceAndroid.AudioManagerLock()) {
                audioManager.setBluetoothScoOn(true);
            }

            if (AudioDeviceAndroid.getRestartOnBtConnect())
                audioRestart = true;
        }

        // Every call notifies a route change, whichever branch ran.
        AudioDeviceAndroid.NotifyAudioRouteChange(true, true);

        // Resuming happens after the route notification, so the restarted audio picks up the new
        // route.
        if (audioRestart)
            AudioDeviceAndroid.audioResume(1);
    }

    /**
     * Call once when done with the instance. Cancelling the Timer stops pending SCO starts and
     * polls. Any later enable cannot schedule tasks and only logs the resulting exception.
     */
    public void unregisterReceiver()
    {
        context.unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
        timer.cancel();
    }

    /**
     * Native entry points; only setApiLevel and isBluetoothScoAvailableOffCall are called in this
     * class.
     */
    private native void setApiLevel(int api);
    private native boolean isBluetoothScoAvailableOffCall(AudioManager audioManager);
    private native void startBluetoothSco(AudioManager audioManager);
    private native void stopBluetoothSco(AudioManager audioManager);
}
