// Part of the native-engine stand-in (see Engine): call control behind CcApi (and the connection
// status behind ComManager). Once the app creates the call-control thread the line registers, if
// the client is provisioned for a user and device that the server (EngineServer) still lists and
// no server certificate waits for the user's trust; CcApi.handleLineState reports it. Two call
// slots, ids 0 and 1. An outgoing call goes Proceeding, Alerting, then Connected when the far end
// answers (after answerDelay, or when the test says), or Disconnected (busy) and Idle; the UI
// sets Dialing itself. A second call puts the one in progress on hold. An incoming call (FarEnd)
// rings until answered or ignored. Hold, retrieve, swap, merge, transfer, handover and video move
// state as the app asks; video ends the way the app ends it (VIDYO_CALL_END, then uninitialize).
// The speaker route turns the phone's speakerphone on and off. Every change reaches
// CcApi.handleCallState on the main looper, one step (stepMillis) after the cause.
package stubs.engine;

import android.content.Context;
import android.media.AudioManager;

import com.belneza.RADialer.jni.configmgr.configParams;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CallEngine {

    static final int IDLE = 0;
    static final int PROCEEDING = 2;
    static final int ALERTING = 3;
    static final int OFFERING = 4;
    static final int CONNECTED = 6;
    static final int ON_HOLD = 7;
    static final int DISCONNECTED = 9;
    static final int HANDOVER = 10;
    static final int CONFERENCE = 13;
    static final int CONFERENCE_TO_REGULAR = 14;

    static final int REASON_NORMAL = 0;
    static final int REASON_BUSY = 1;
    static final int REASON_RETRIEVED = 4;
    static final int REASON_TRANSFERRED = 6;
    static final int REASON_TRANSFER_FAILED = 7;
    static final int REASON_HANDOVER = 8;

    static final int SUCCESS = 1;
    static final int ERROR_ARGS = -1;
    static final int ERROR_NOT_ALLOWED = -3;
    static final int ERROR_NO_RESOURCE = -4;
    static final int ERROR_SWAP_NOT_POSSIBLE = -10;

    /** Call-failure codes of CcApi.callErrMsgEvent. */
    static final int FAIL_NO_INTERFACE = 202;
    static final int FAIL_GENERAL = 205;

    /** Audio routes reported through CcApi.handleAudioRouteStatus(route, 1). */
    public static final int ROUTE_EARPIECE = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;

    private static final int CALL_TYPE_SIP = 1;
    private static final int MEDIA_AUDIO = 1;
    private static final int MEDIA_VIDEO = 3;
    /** VidyoApi commands sent through CcApi.videoApiCmd. */
    private static final int VIDYO_UNINITIALIZE = 1001;
    private static final int VIDYO_CALL_END = 1007;
    private static final long REGISTRATION_ALARM = 1;
    private static final long REGISTRATION_REFRESH_MILLIS = 30 * 60 * 1000L;

    /** One call and its far end. */
    static final class Call {
        final int id;
        int state = IDLE;
        String party;
        String partyName;
        int media;
        boolean ending;
        boolean videoOffered;
        /** The routing type the app asked for (CcApi.callCtrlMakeCall's third argument). */
        int routing;
        /** The number the app transferred the call to (CcApi.callCtrlTransfer). */
        String transferTarget;
        /** Other parties joined to this call by a merge: {number, name}. */
        final List<String[]> joined = new ArrayList<>();

        Call(int id, String party, String partyName, int media) {
            this.id = id;
            this.party = party;
            this.partyName = partyName;
            this.media = media;
        }
    }

    private final Call[] calls = new Call[2];
    private final Set<String> busyNumbers = new HashSet<>();
    private final List<String> dtmf = new ArrayList<>();
    private long stepMillis = 100;
    private long answerDelayMillis = 1500;
    private boolean thread;
    private boolean registered;
    private boolean networkUp = true;
    private boolean muted;
    private int route = ROUTE_EARPIECE;
    private int powerState;
    private int cellCallState;
    private String lastRegistrationChange = "";
    // Connection manager side.
    private boolean statusObserver;
    private String wifiSsid;
    private int wifiIp;
    private int wifiRssi;
    private int cellIp;
    private String pendingCertificate;
    private final Set<String> trustedCertificates = new HashSet<>();

    // ---------------------------------------------------------------------------------------
    // Settings and state a test reads

    /** Delay between one call event and the next (default 100 ms). */
    public synchronized void setStepMillis(long millis) {
        stepMillis = millis;
    }

    /** How long a far end lets an outgoing call alert before answering; negative: until FarEnd answers. */
    public synchronized void setAnswerDelayMillis(long millis) {
        answerDelayMillis = millis;
    }

    public synchronized void setBusy(String number, boolean busy) {
        if (busy) {
            busyNumbers.add(digits(number));
        } else {
            busyNumbers.remove(digits(number));
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    /** The state of call 0 or 1 as the engine sees it (0 when there is no call). */
    public synchronized int getState(int callId) {
        return callId >= 0 && callId < 2 && calls[callId] != null ? calls[callId].state : IDLE;
    }

    public synchronized String getParty(int callId) {
        return callId >= 0 && callId < 2 && calls[callId] != null ? calls[callId].party : null;
    }

    public synchronized int getRouting(int callId) {
        return callId >= 0 && callId < 2 && calls[callId] != null ? calls[callId].routing : -1;
    }

    public synchronized String getTransferTarget(int callId) {
        return callId >= 0 && callId < 2 && calls[callId] != null ? calls[callId].transferTarget : null;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int getRoute() {
        return route;
    }

    /** DTMF tones sent, as "callId:key". */
    public synchronized List<String> getDtmf() {
        return new ArrayList<>(dtmf);
    }

    public synchronized int getPowerState() {
        return powerState;
    }

    public synchronized int getCellCallState() {
        return cellCallState;
    }

    // ---------------------------------------------------------------------------------------
    // Registration

    synchronized int createThread() {
        thread = true;
        Engine.post(stepMillis, this::register);
        return SUCCESS;
    }

    synchronized void destroyThread() {
        thread = false;
        registered = false;
    }

    synchronized int sipRegister() {
        if (!thread) {
            return ERROR_NOT_ALLOWED;
        }
        Engine.post(stepMillis, this::register);
        return SUCCESS;
    }

    synchronized void setNetworkUp(boolean up) {
        networkUp = up;
        if (thread) {
            Engine.post(stepMillis, this::register);
        }
    }

    /** Registers the line if it can and reports the line state (on the main looper). */
    synchronized void register() {
        ConfigStore config = Engine.config();
        boolean now = thread && networkUp && pendingCertificate == null && Engine.server().reachable(config)
                && Engine.server().deviceListed(config);
        if (now != registered) {
            lastRegistrationChange = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
        registered = now;
        Engine.toCcApi("handleLineState", 0, now ? 0 : 1, CALL_TYPE_SIP);
        reportConnection();
        if (now) {
            EngineServer.Account a = Engine.server().client(config);
            if (a != null && a.voicemailCount > 0) {
                reportVoicemail(a);
            }
            if (Engine.alarmManager != null) {
                Engine.call(Engine.alarmManager, "setAlarm", REGISTRATION_ALARM, REGISTRATION_REFRESH_MILLIS, 1L);
            }
        }
    }

    /** An engine timer fired (AxAlarmManager.notifyTimerEvent). */
    synchronized void timerFired(long alarmId) {
        if (alarmId == REGISTRATION_ALARM && thread) {
            register();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Calls the app makes

    synchronized int makeCall(String callee, int routing, int media) {
        int id = freeSlot();
        if (!registered || id < 0 || callee == null || callee.isEmpty()) {
            int code = !registered ? FAIL_NO_INTERFACE : FAIL_GENERAL;
            Engine.post(stepMillis, () -> {
                report(new Call(-1, callee, "", media), IDLE, REASON_NORMAL);
                Engine.toCcApi("callErrMsgEvent", code);
            });
            return !registered ? ERROR_NOT_ALLOWED : id < 0 ? ERROR_NO_RESOURCE : ERROR_ARGS;
        }
        EngineServer.Account far = Engine.server().findByNumber(callee);
        Call c = new Call(id, callee, far != null ? far.fullName : "", media == MEDIA_VIDEO ? MEDIA_VIDEO : MEDIA_AUDIO);
        calls[id] = c;
        c.routing = routing;
        if (calls[1 - id] != null) {
            hold(1 - id);
        }
        later(c, IDLE, () -> {
            change(c, PROCEEDING, REASON_NORMAL);
            later(c, PROCEEDING, () -> {
                change(c, ALERTING, REASON_NORMAL);
                if (busyNumbers.contains(digits(callee))) {
                    end(c, REASON_BUSY);
                } else if (answerDelayMillis >= 0) {
                    Engine.post(answerDelayMillis, () -> farEndAnswers(c.id));
                }
            });
        });
        return SUCCESS;
    }

    synchronized int answer(int callId, int media) {
        Call c = call(callId);
        if (c == null || c.state != OFFERING || c.ending) {
            return ERROR_NOT_ALLOWED;
        }
        c.media = media == MEDIA_VIDEO ? MEDIA_VIDEO : MEDIA_AUDIO;
        later(c, OFFERING, () -> connect(c, REASON_NORMAL, false));
        return SUCCESS;
    }

    synchronized int ignore(int callId) {
        Call c = call(callId);
        if (c == null || c.state != OFFERING) {
            return ERROR_NOT_ALLOWED;
        }
        end(c, REASON_NORMAL);
        return SUCCESS;
    }

    synchronized int release(int callId) {
        Call c = call(callId);
        if (c == null || c.ending) {
            return ERROR_NOT_ALLOWED;
        }
        end(c, REASON_NORMAL);
        return SUCCESS;
    }

    synchronized int hold(int callId) {
        Call c = call(callId);
        if (c == null || (c.state != CONNECTED && c.state != CONFERENCE)) {
            return ERROR_NOT_ALLOWED;
        }
        later(c, c.state, () -> change(c, ON_HOLD, REASON_NORMAL));
        return SUCCESS;
    }

    synchronized int retrieve(int callId) {
        Call c = call(callId);
        if (c == null || c.state != ON_HOLD) {
            return ERROR_NOT_ALLOWED;
        }
        later(c, ON_HOLD, () -> change(c, CONNECTED, REASON_RETRIEVED));
        return SUCCESS;
    }

    synchronized int swap() {
        Call active = inState(CONNECTED);
        Call held = inState(ON_HOLD);
        if (active == null || held == null) {
            return ERROR_SWAP_NOT_POSSIBLE;
        }
        hold(active.id);
        retrieve(held.id);
        return SUCCESS;
    }

    /**
     * Joins both calls into one conference on the lower call id; the other call ends. A held call
     * comes back connected first, then each of the conference's parties is reported, its own first.
     */
    synchronized int merge() {
        Call a = calls[0];
        Call b = calls[1];
        if (a == null || b == null || !talking(a) || !talking(b)) {
            return ERROR_NOT_ALLOWED;
        }
        Engine.post(stepMillis, () -> {
            synchronized (this) {
                if (a.state == ON_HOLD) {
                    change(a, CONNECTED, REASON_RETRIEVED);
                }
                a.joined.add(new String[] {b.party, b.partyName});
                a.joined.addAll(b.joined);
                a.state = CONFERENCE;
                report(a, CONFERENCE, REASON_NORMAL);
                for (String[] party : a.joined) {
                    report(a, CONFERENCE, REASON_NORMAL, party[0], party[1]);
                }
                end(b, REASON_NORMAL);
            }
        });
        return SUCCESS;
    }

    /** Blind transfer (and, with consult, to the desk phone): the call leaves this phone. */
    synchronized int transfer(int callId, String destination) {
        Call c = call(callId);
        if (c == null || !talking(c)) {
            return ERROR_NOT_ALLOWED;
        }
        c.transferTarget = destination;
        if (destination == null || destination.trim().isEmpty()) {
            later(c, c.state, () -> change(c, c.state, REASON_TRANSFER_FAILED));
            return ERROR_ARGS;
        }
        end(c, REASON_TRANSFERRED);
        return SUCCESS;
    }

    /** Completes a consult transfer: the consulted call and the held one are put together. */
    synchronized int consultTransferComplete(int callId) {
        Call c = call(callId);
        Call other = call(1 - callId);
        if (c == null || other == null || !talking(c) || !talking(other)) {
            return ERROR_NOT_ALLOWED;
        }
        end(c, REASON_TRANSFERRED);
        end(other, REASON_TRANSFERRED);
        return SUCCESS;
    }

    synchronized int sendDtmf(int callId, int key) {
        Call c = call(callId);
        if (c == null || !talking(c)) {
            return ERROR_NOT_ALLOWED;
        }
        dtmf.add(callId + ":" + (char) key);
        return SUCCESS;
    }

    synchronized int setMute(boolean mute) {
        muted = mute;
        return SUCCESS;
    }

    synchronized int setRoute(int newRoute, boolean on) {
        route = on ? newRoute : route == newRoute ? ROUTE_EARPIECE : route;
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setSpeakerphoneOn(route == ROUTE_SPEAKER);
        int reported = route;
        Engine.post(stepMillis, () -> Engine.toCcApi("handleAudioRouteStatus", reported, 1));
        return SUCCESS;
    }

    synchronized int handover(int callId) {
        Call c = call(callId);
        if (c == null || c.state != CONNECTED) {
            return ERROR_NOT_ALLOWED;
        }
        later(c, CONNECTED, () -> {
            change(c, HANDOVER, REASON_HANDOVER);
            later(c, HANDOVER, () -> change(c, CONNECTED, REASON_HANDOVER));
        });
        return SUCCESS;
    }

    /** The network changed under the engine: it registers again. */
    synchronized int networkChange() {
        if (thread) {
            Engine.post(stepMillis, this::register);
        }
        return SUCCESS;
    }

    synchronized int addVideo(int callId, boolean accept) {
        Call c = call(callId);
        if (c == null || c.state != CONNECTED || (accept && !c.videoOffered)) {
            return ERROR_NOT_ALLOWED;
        }
        c.videoOffered = false;
        c.media = MEDIA_VIDEO;
        later(c, CONNECTED, () -> {
            change(c, CONNECTED, REASON_NORMAL);
            startVideo(c, !accept);
        });
        return SUCCESS;
    }

    synchronized int rejectVideo(int callId) {
        Call c = call(callId);
        if (c == null || !c.videoOffered) {
            return ERROR_NOT_ALLOWED;
        }
        c.videoOffered = false;
        return SUCCESS;
    }

    synchronized int dropVideo(int callId) {
        Call c = call(callId);
        if (c == null || c.media != MEDIA_VIDEO) {
            return ERROR_NOT_ALLOWED;
        }
        c.media = MEDIA_AUDIO;
        later(c, c.state, () -> {
            change(c, c.state, REASON_NORMAL);
            endVideo();
        });
        return SUCCESS;
    }

    synchronized int powerNotify(int state) {
        powerState = state;
        return SUCCESS;
    }

    /** The engine places the cellular leg through the phone (CcTelephony.makeCall): 0 dialled, -1 not. */
    public int cellMakeCall(String number) {
        return (Integer) Engine.call(Engine.ccTelephony, "makeCall", number, false);
    }

    synchronized int cellCall(int state) {
        cellCallState = state;
        return SUCCESS;
    }

    /** Voice call types the configuration allows: 1 Wi-Fi, 2 cell data, 4 cell voice, 8 reverse dial. */
    int allowedVoiceCallTypes() {
        ConfigStore c = Engine.config();
        int types = 0;
        if (c.getInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI) != 0
                && c.getInt(ConfigStore.COMM_MANAGER, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI) != 0) {
            types |= 1;
        }
        if (c.getInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA) == 1
                && c.getInt(ConfigStore.COMM_MANAGER, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA) != 0) {
            types |= 2;
        }
        if (c.getInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE) == 1
                && c.getInt(ConfigStore.COMM_MANAGER, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE) != 0) {
            types |= 4;
        }
        if (c.getInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_REVERSEDIAL_ADMIN) == 1
                && c.getInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_REVERSEDIAL_CLIENT) != 2) {
            types |= 8;
        }
        return types;
    }

    static boolean isEmergencyNumber(String number) {
        String d = digits(number);
        return d.equals("911") || d.equals("112") || d.equals("999") || d.equals("000") || d.equals("08")
                || d.equals("110") || d.equals("118") || d.equals("119");
    }

    synchronized boolean handoverAllowed(int callId) {
        Call c = call(callId);
        return c != null && c.state == CONNECTED && (allowedVoiceCallTypes() & 4) != 0;
    }

    // ---------------------------------------------------------------------------------------
    // The far end (FarEnd drives these)

    synchronized int incoming(String number, String name, int media, int reason) {
        int id = freeSlot();
        if (!registered || id < 0) {
            return -1;
        }
        Call c = new Call(id, number, name, media == MEDIA_VIDEO ? MEDIA_VIDEO : MEDIA_AUDIO);
        calls[id] = c;
        later(c, IDLE, () -> change(c, OFFERING, reason));
        return id;
    }

    synchronized boolean farEndAnswers(int callId) {
        Call c = call(callId);
        if (c == null || c.ending || c.state != ALERTING) {
            return false;
        }
        connect(c, REASON_NORMAL, true);
        return true;
    }

    /** The far end hangs up; in a conference only the party with that number leaves. */
    synchronized boolean farEndHangsUp(int callId, String number) {
        Call c = call(callId);
        if (c == null || c.ending) {
            return false;
        }
        if (number != null && !c.joined.isEmpty()) {
            String[] leaving = null;
            for (String[] p : c.joined) {
                if (p[0].equals(number)) {
                    leaving = p;
                }
            }
            if (leaving == null && c.party.equals(number)) {
                leaving = new String[] {c.party, c.partyName};
                String[] stays = c.joined.remove(0);
                c.party = stays[0];
                c.partyName = stays[1];
            } else if (leaving != null) {
                c.joined.remove(leaving);
            }
            if (leaving != null) {
                String[] left = leaving;
                Engine.post(stepMillis, () -> {
                    synchronized (this) {
                        if (c.state == CONFERENCE && c.joined.isEmpty()) {
                            c.state = CONNECTED;
                        }
                        report(c, CONFERENCE_TO_REGULAR, REASON_NORMAL, left[0], left[1]);
                    }
                });
                return true;
            }
        }
        end(c, REASON_NORMAL);
        return true;
    }

    synchronized boolean farEndAddsVideo(int callId) {
        Call c = call(callId);
        if (c == null || c.state != CONNECTED || c.media == MEDIA_VIDEO) {
            return false;
        }
        c.videoOffered = true;
        Engine.post(stepMillis, () -> Engine.toCcApi("callIncomingAddVideo", callId));
        return true;
    }

    /** Tells the app the mailbox counts of its user (message waiting). */
    void reportVoicemail(EngineServer.Account a) {
        int unheard = a.voicemailNew;
        if (Engine.server().getCas() != null && Engine.server().getCas().getUser(a.user) != null) {
            unheard = Engine.server().getCas().getUser(a.user).getUnheardCount();
        }
        int newCount = unheard;
        int oldCount = Math.max(0, a.voicemailCount - unheard);
        Engine.config().setInt(ConfigStore.CALL_CONTROL, configParams.RA_I_CC_MWISTATUS, newCount > 0 ? 1 : 0);
        Engine.post(0, () -> Engine.toCcApi("notifyVoiceMail", newCount > 0, newCount, oldCount, 0, newCount));
    }

    synchronized void certificateNeedsConfirm(int sslError, String subject) {
        if (trustedCertificates.contains(subject)) {
            return;
        }
        pendingCertificate = subject;
        registered = false;
        Engine.post(stepMillis, () -> {
            Engine.toCcApi("handleLineState", 0, 1, CALL_TYPE_SIP);
            Engine.toComManager("onCertNeedConfirm", sslError, subject);
        });
    }

    // ---------------------------------------------------------------------------------------
    // Connection manager

    synchronized void setWifi(String ssid, int ip, int rssi) {
        wifiSsid = ssid;
        wifiIp = ip;
        wifiRssi = rssi;
    }

    synchronized void setCellIp(int ip) {
        cellIp = ip;
    }

    synchronized boolean voiceRssiGood() {
        return wifiIp == 0 || wifiRssi == 0 || wifiRssi > -85;
    }

    synchronized void observeConnection(boolean on) {
        statusObserver = on;
        if (on) {
            Engine.post(0, this::reportConnection);
        }
    }

    synchronized void requestConnectionStatus() {
        Engine.post(0, () -> {
            synchronized (this) {
                boolean was = statusObserver;
                statusObserver = true;
                reportConnection();
                statusObserver = was;
            }
        });
    }

    synchronized void trustPendingCertificate(boolean trust) {
        if (pendingCertificate != null && trust) {
            trustedCertificates.add(pendingCertificate);
        }
        pendingCertificate = null;
        if (trust && thread) {
            Engine.post(stepMillis, this::register);
        }
    }

    synchronized void clearTrustedCertificates() {
        trustedCertificates.clear();
    }

    private void reportConnection() {
        if (!statusObserver) {
            return;
        }
        // The engine asks the app for each adapter's state (0 Wi-Fi, 2 cellular); false is down.
        for (int adapter : new int[] {0, 2}) {
            if (Engine.comManager != null && !(Boolean) Engine.call(Engine.comManager, "checkConnectionInfo", adapter)) {
                if (adapter == 0) {
                    wifiIp = 0;
                } else {
                    cellIp = 0;
                }
            }
        }
        boolean wifi = wifiIp != 0;
        String error = registered ? "" : !networkUp ? "Network unavailable"
                : pendingCertificate != null ? "Server certificate not trusted"
                : !Engine.server().reachable(Engine.config()) ? "Server not reachable" : "Not provisioned";
        Engine.toComManager("onConnectionChange", registered, wifi, registered,
                registered ? "Registered" : "Not registered", error, lastRegistrationChange,
                wifi ? "" + wifiSsid : (cellIp != 0 ? "cellular" : ""));
    }

    // ---------------------------------------------------------------------------------------

    private Call call(int callId) {
        return callId >= 0 && callId < 2 ? calls[callId] : null;
    }

    private int freeSlot() {
        return calls[0] == null ? 0 : calls[1] == null ? 1 : -1;
    }

    private Call inState(int state) {
        for (Call c : calls) {
            if (c != null && c.state == state && !c.ending) {
                return c;
            }
        }
        return null;
    }

    private static boolean talking(Call c) {
        return !c.ending && (c.state == CONNECTED || c.state == ON_HOLD || c.state == CONFERENCE);
    }

    /** Runs the step one stepMillis later if the call is still in that state and not ending. */
    private void later(Call c, int expected, Runnable step) {
        Engine.post(stepMillis, () -> {
            synchronized (this) {
                if (calls[c.id] == c && c.state == expected && !c.ending) {
                    step.run();
                }
            }
        });
    }

    private void connect(Call c, int reason, boolean outgoing) {
        change(c, CONNECTED, reason);
        if (c.media == MEDIA_VIDEO) {
            startVideo(c, outgoing);
        }
    }

    private void startVideo(Call c, boolean outgoing) {
        Engine.toCcApi("startVideoCall", c.id, "127.0.0.1", 5464, "127.0.0.1", 5464, "call-" + c.id,
                outgoing ? 1 : 0, Engine.tunnelConnected() ? 1 : 0);
    }

    private void endVideo() {
        Engine.toCcApi("videoApiCmd", VIDYO_CALL_END, 0, 0);
        Engine.toCcApi("videoApiCmd", VIDYO_UNINITIALIZE, 0, 0);
    }

    /** Disconnected, then Idle a step later; the slot is free again. */
    private void end(Call c, int reason) {
        c.ending = true;
        Engine.post(stepMillis, () -> {
            synchronized (this) {
                c.state = DISCONNECTED;
                report(c, DISCONNECTED, reason);
                Engine.post(stepMillis, () -> {
                    synchronized (this) {
                        c.state = IDLE;
                        report(c, IDLE, reason);
                        if (calls[c.id] == c) {
                            calls[c.id] = null;
                        }
                        if (c.media == MEDIA_VIDEO) {
                            endVideo();
                        }
                    }
                });
            }
        });
    }

    private void change(Call c, int state, int reason) {
        c.state = state;
        report(c, state, reason);
    }

    private void report(Call c, int state, int reason) {
        report(c, state, reason, c.party, c.partyName);
    }

    private void report(Call c, int state, int reason, String party, String partyName) {
        Engine.toCcApi("handleCallState", c.id, state, reason, CALL_TYPE_SIP, 0, party, partyName, party, null,
                c.media, c.media == MEDIA_VIDEO ? 1 : -1);
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9*#]", "");
    }
}
