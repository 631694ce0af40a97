// Part of the native-engine stand-in (see Engine): what a test drives from the other side. The
// far end of calls (an incoming call, answering or hanging up, busy numbers, adding video), the
// other users of chat and presence (a message, typing, leaving a chat, a status change, a buddy
// request), the mailbox (a new voicemail, also left in the CAS stand-in's box when one is
// attached) and the network and server (registration lost, a certificate to trust, a request to
// provision again, a new client version). Each reaches the app through the engine, on the main
// looper, as the real events do.
package stubs.engine;

public final class FarEnd {

    private FarEnd() {
    }

    /** A call from number (name as the caller id shows it); returns its call id, -1 when it can't ring. */
    public static int call(String number, String name) {
        return Engine.calls().incoming(number, name, 1, 0);
    }

    public static int videoCall(String number, String name) {
        return Engine.calls().incoming(number, name, 3, 0);
    }

    /** The callee of an outgoing call that is alerting answers. */
    public static boolean answer(int callId) {
        return Engine.calls().farEndAnswers(callId);
    }

    public static boolean hangUp(int callId) {
        return Engine.calls().farEndHangsUp(callId, null);
    }

    /** The party with that number leaves a conference call (or ends the call when it is the last). */
    public static boolean hangUp(int callId, String number) {
        return Engine.calls().farEndHangsUp(callId, number);
    }

    public static boolean addVideo(int callId) {
        return Engine.calls().farEndAddsVideo(callId);
    }

    /** Calls to the number get busy. */
    public static void setBusy(String number, boolean busy) {
        Engine.calls().setBusy(number, busy);
    }

    /** The desktop commands the phone (uaCSTA): method is one of CcApi's uaCSTA* callbacks. */
    public static void desktop(String method, Object... args) {
        Engine.post(0, () -> Engine.toCcApi(method, args));
    }

    /** The reverse-dial service reports a status (CcApi.reverseDialMsgEvent, eRV* codes). */
    public static void reverseDial(int status, int callId, String party, String reason) {
        Engine.post(0, () -> Engine.toCcApi("reverseDialMsgEvent", status, callId, party, reason));
    }

    /** The user sends the app's user a chat message. */
    public static boolean message(String fromUser, String text) {
        return Engine.presence().farEndMessage(account(fromUser), text);
    }

    public static boolean typing(String fromUser, boolean typing) {
        return Engine.presence().farEndComposing(account(fromUser), typing);
    }

    public static boolean leaveChat(String fromUser) {
        return Engine.presence().farEndLeaves(account(fromUser));
    }

    /** The user changes availability (PeApi.eim*) and, unless null, the note. */
    public static void status(String user, int imState, String note) {
        Engine.presence().farEndStatus(account(user), imState, note);
    }

    /** fromUser adds toUser as a buddy, which asks toUser to let it see its presence. */
    public static void buddyRequest(String fromUser, String toUser) {
        Engine.presence().farEndRequest(account(fromUser), account(toUser));
    }

    /** Leaves a voicemail for the user; the app's user hears of it (message waiting). */
    public static void voicemail(String forUser, String fromName, String fromNumber, boolean urgent) {
        EngineServer.Account a = account(forUser);
        synchronized (Engine.server()) {
            a.voicemailCount++;
            a.voicemailNew++;
        }
        if (Engine.server().getCas() != null && Engine.server().getCas().getUser(a.user) != null) {
            Engine.server().getCas().getUser(a.user).addVoicemail(fromName, fromNumber, 30000, "", urgent);
        }
        if (a == Engine.server().client(Engine.config()) && Engine.calls().isRegistered()) {
            Engine.calls().reportVoicemail(a);
        }
    }

    /** The server's certificate needs the user's trust before the line can register again. */
    public static void certificate(int sslError, String subject) {
        Engine.calls().certificateNeedsConfirm(sslError, subject);
    }

    /** The network is lost or back: the line unregisters or registers again. */
    public static void network(boolean up) {
        Engine.calls().setNetworkUp(up);
    }

    /** The server tells the client its configuration is no longer valid. */
    public static void reprovision() {
        Engine.post(0, () -> Engine.toCcApi("needReprovision"));
    }

    /** The server offers a new client version and tells the running client. */
    public static void newVersion(String version, String url) {
        Engine.server().offerClientVersion(version, url, 2);
        Engine.post(0, () -> Engine.toCcApi("promptDownLoadNewVersionDialog", version, url));
    }

    private static EngineServer.Account account(String user) {
        EngineServer.Account a = Engine.server().getAccount(user);
        if (a == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        return a;
    }
}
