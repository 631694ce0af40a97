// Part of the native-engine stand-in (see Engine): presence and chat behind PeApi. It logs the
// configured presence user in with the stored password (decrypted as the app encrypted it), then
// sends the user's groups, buddies and their presence, own presence and pending buddy requests,
// all kept by EngineServer for that user. Availability, location and note, buddy and group edits,
// search and buddy requests change that data and are reported back; chats run in sessions with
// the other users, whose messages the FarEnd sends. Every event reaches the app as native code
// delivers it: CcApi.peEvent(type, payload, false) on the main looper, the payload a handle that
// the PeApi readers (GetPeApiBuddy, ...) turn into the Java object and ReleaseDataPointer frees.
package stubs.engine;

import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApiAckData;
import com.belneza.RADialer.jni.peEngine.PeApiBuddyOperation;
import com.belneza.RADialer.jni.peEngine.PeApiDiscoveryInfo;
import com.belneza.RADialer.jni.peEngine.PeApiGroup;
import com.belneza.RADialer.jni.peEngine.PeApiPresenceData;
import com.belneza.RADialer.jni.peEngine.PeApiTuple;
import com.belneza.RADialer.jni.peEngine.PeError;
import com.belneza.RADialer.jni.peEngine.PeIMSessionTerminated;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PresenceEngine {

    // Event types (PeApi.PEMSG_TYPE_*).
    static final int OWNER_PRESENTITY_INFO = 2;
    static final int PRESENTITY_INFO = 3;
    static final int PRESENTITY_INFO_LIST = 4;
    static final int BODY_ADD = 5;
    static final int BODY_REMOVE = 6;
    static final int BODY_MODIFY = 7;
    static final int BODY_LIST_OPERATION = 9;
    static final int GROUP_ADD = 10;
    static final int GROUP_REMOVE = 11;
    static final int GROUP_MODIFY = 12;
    static final int BODYLIST_UPDATED = 14;
    static final int ERROR = 16;
    static final int LOGIN = 18;
    static final int LOGIN_START = 19;
    static final int LOGOFF = 20;
    static final int WATCHERINFO = 21;
    static final int SEARCH = 22;
    static final int PRESENCE_ENABLE = 23;
    static final int PESERVICE = 24;
    static final int IM_STATUS = 25;
    static final int IM_ID = 26;
    static final int GROUP_ADD_ID = 27;

    // Results (PeApi.PE_API_*).
    static final int SUCCESS = 0;
    static final int ERROR_CREDENTIALS = 2;
    static final int ERROR_PRESENCE = 3;
    static final int BAD_PARAM = 4;
    static final int SERVICE_FAILED = 5;
    static final int IM_SESSION_MISSING = 7;
    static final int PASSWORD_REQUEST = 8;

    // Chat session states (PeApi.eimses*).
    static final int SES_INCOMING = 0;
    static final int SES_CONNECTED = 3;
    static final int SES_TERMINATED = 5;
    static final int SES_MESSAGE = 6;
    static final int SES_COMPOSING = 7;
    static final int SES_EJECT = 8;
    static final int SES_ADD = 9;
    static final int SES_SENT = 12;

    static final int IM_OFFLINE = 6;
    static final int Q_ADD = 0;
    static final int Q_DELETE = 1;
    static final int Q_MODIFY = 2;
    static final int MAX_GROUPS = 20;

    private static final String PKG = "com.belneza.RADialer.jni.peEngine.";

    /** A group of the user's buddy list. */
    static final class Group {
        final short id;
        String name;

        Group(short id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** An entry of the user's buddy list. */
    static final class Buddy {
        final int handle;
        final String uri;
        String name;
        int access;
        boolean active = true;
        short[] groups = noGroups();

        Buddy(int handle, String uri, String name, int access) {
            this.handle = handle;
            this.uri = uri;
            this.name = name;
            this.access = access;
        }
    }

    /** A chat: its id and the other users in it (uris). */
    static final class Session {
        final String id;
        final List<String> others = new ArrayList<>();

        Session(String id) {
            this.id = id;
        }
    }

    private final Map<Long, Object> payloads = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private long nextPayload = 1;
    private int nextSession = 1;
    private EngineServer.Account user;
    private String password;
    private PeApiDiscoveryInfo services;

    // ---------------------------------------------------------------------------------------
    // Payloads

    synchronized Object payload(long handle) {
        return payloads.get(handle);
    }

    synchronized void release(long handle) {
        payloads.remove(handle);
    }

    /** Sends one event the way the engine does; the payload stays until the app releases it. */
    private void event(int type, Object data) {
        Engine.post(0, () -> {
            if (Engine.ccApi == null) {
                return;
            }
            long handle = 0;
            if (data != null) {
                synchronized (this) {
                    handle = nextPayload++;
                    payloads.put(handle, data);
                }
            }
            Engine.toCcApi("peEvent", type, handle, false);
        });
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    public synchronized String getUser() {
        return user == null ? null : user.user;
    }

    /** The chat sessions open on the engine, by id. */
    public synchronized List<String> getSessionIds() {
        return new ArrayList<>(sessions.keySet());
    }

    // ---------------------------------------------------------------------------------------
    // Log in and out

    synchronized int start() {
        ConfigStore c = Engine.config();
        event(LOGIN_START, null);
        String name = c.getString(ConfigStore.PE_ENGINE, configParams.RA_S_PE_USRER_NAME);
        String stored = c.getString(ConfigStore.PE_ENGINE, configParams.RA_S_PE_USRER_PASSWORD);
        String pw = stored == null || stored.isEmpty() ? password
                : (String) Engine.callStatic("com.belneza.RADialer.jni.ax.AxUtils", "decryptData", stored);
        EngineServer.Account a = Engine.server().findUser(name);
        int result = !Engine.server().reachable(c) ? SERVICE_FAILED
                : pw == null || pw.isEmpty() ? PASSWORD_REQUEST
                : a == null || !a.password.equals(pw) ? ERROR_CREDENTIALS
                : !a.presenceEnabled ? ERROR_PRESENCE : SUCCESS;
        if (result != SUCCESS) {
            event(PRESENCE_ENABLE, result == ERROR_PRESENCE ? 0 : 1);
            event(ERROR, new PeError(result, null));
            event(LOGIN, result);
            return result;
        }
        user = a;
        password = pw;
        event(PRESENCE_ENABLE, 1);
        event(PESERVICE, services());
        event(LOGIN, SUCCESS);
        for (Group g : a.groups) {
            event(GROUP_ADD, group(g));
        }
        for (Buddy b : a.buddies) {
            event(BODY_ADD, buddy(b, -1));
        }
        event(BODYLIST_UPDATED, null);
        ArrayList<Object> presence = new ArrayList<>();
        for (Buddy b : a.buddies) {
            presence.add(presence(b.handle, Engine.server().findByUri(b.uri), b.uri));
        }
        event(PRESENTITY_INFO_LIST, presence);
        event(OWNER_PRESENTITY_INFO, presence(0, a, a.uri));
        if (!a.watcherRequests.isEmpty()) {
            event(WATCHERINFO, requests(a));
        }
        return SUCCESS;
    }

    synchronized int stop() {
        if (user != null) {
            user = null;
            sessions.clear();
            event(LOGOFF, null);
        }
        return SUCCESS;
    }

    /** The password the engine logs in with when none is stored (set by a password update). */
    synchronized void rememberPassword(String pw) {
        password = pw;
    }

    synchronized PeApiDiscoveryInfo services() {
        if (services != null) {
            return new PeApiDiscoveryInfo(services);
        }
        PeApiDiscoveryInfo info = new PeApiDiscoveryInfo();
        boolean on = user == null || user.presenceEnabled;
        info.setMaskServices(on ? 0x3FF : 0);
        info.setMaskServicesAck(on ? 0x3FF : 0);
        info.setMaskAccessLevel(0x1F);
        info.setMaskIMState(0x3F);
        info.setMaskLocation(0x1F);
        info.setMaskIMActivity(0xF);
        info.setMaskDevice(0x7);
        return info;
    }

    synchronized void setServices(PeApiDiscoveryInfo info) {
        services = info == null ? null : new PeApiDiscoveryInfo(info);
    }

    // ---------------------------------------------------------------------------------------
    // Own presence

    synchronized int setStatus(int imState) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        user.imState = imState;
        event(OWNER_PRESENTITY_INFO, presence(0, user, user.uri));
        return SUCCESS;
    }

    /** PresenceUIEngine sends the location here, with the custom text as note. */
    synchronized int setLocation(int location, int activity, String custom) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        user.location = location;
        user.activity = activity;
        user.custom = custom;
        event(OWNER_PRESENTITY_INFO, presence(0, user, user.uri));
        return SUCCESS;
    }

    synchronized int setNote(String note) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        user.note = note == null ? "" : note;
        event(OWNER_PRESENTITY_INFO, presence(0, user, user.uri));
        return SUCCESS;
    }

    // ---------------------------------------------------------------------------------------
    // Buddy list

    synchronized int addGroup(PeApiGroup g) {
        if (user == null || g == null || g.getDisplayName() == null) {
            return BAD_PARAM;
        }
        Group added = findGroup(user.addGroup(g.getDisplayName()));
        event(GROUP_ADD_ID, group(added));
        return SUCCESS;
    }

    synchronized int modifyGroup(PeApiGroup g) {
        Group own = g == null ? null : findGroup(g.getUid());
        if (own == null) {
            return BAD_PARAM;
        }
        own.name = g.getDisplayName();
        event(GROUP_MODIFY, group(own));
        return SUCCESS;
    }

    synchronized int deleteGroup(int id) {
        Group own = findGroup(id);
        if (own == null) {
            return BAD_PARAM;
        }
        user.groups.remove(own);
        event(GROUP_REMOVE, (int) own.id);
        for (Buddy b : user.buddies) {
            short[] left = withoutGroup(b.groups, own.id);
            if (!Arrays.equals(left, b.groups)) {
                b.groups = left;
                event(BODY_MODIFY, buddy(b, Q_MODIFY));
            }
        }
        return SUCCESS;
    }

    /** Adds the buddies (users of the server) and reports them with their presence. */
    synchronized int addBuddies(List<?> apiBuddies) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        ArrayList<Object> added = new ArrayList<>();
        ArrayList<Object> presence = new ArrayList<>();
        int result = SUCCESS;
        for (Object o : apiBuddies) {
            String uri = (String) Engine.call(o, "getUri");
            EngineServer.Account a = Engine.server().findByUri(uri);
            if (a == null || a == user || findBuddy(a.uri) != null) {
                result = BAD_PARAM;
                continue;
            }
            Buddy b = new Buddy(user.nextBuddyHandle(), a.uri, a.fullName, (Integer) Engine.call(o, "getAccessLevel"));
            short[] groups = (short[]) Engine.call(o, "getGroup");
            if (groups != null) {
                b.groups = Arrays.copyOf(groups, MAX_GROUPS);
            }
            user.buddies.add(b);
            a.watcherRequests.remove(user.uri);
            added.add(buddy(b, Q_ADD));
            presence.add(presence(b.handle, a, a.uri));
        }
        if (!added.isEmpty()) {
            event(BODY_LIST_OPERATION, added);
            event(PRESENTITY_INFO_LIST, presence);
        }
        return result;
    }

    synchronized int deleteBuddies(List<?> apiBuddies) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        ArrayList<Object> removed = new ArrayList<>();
        for (Object o : apiBuddies) {
            Buddy b = findBuddy((Integer) Engine.call(o, "getBuddyHandle"));
            if (b != null) {
                user.buddies.remove(b);
                removed.add(buddy(b, Q_DELETE));
            }
        }
        if (!removed.isEmpty()) {
            event(BODY_LIST_OPERATION, removed);
        }
        return removed.isEmpty() ? BAD_PARAM : SUCCESS;
    }

    synchronized int deleteBuddy(int handle) {
        Buddy b = findBuddy(handle);
        if (b == null) {
            return BAD_PARAM;
        }
        user.buddies.remove(b);
        event(BODY_REMOVE, handle);
        return SUCCESS;
    }

    synchronized int modifyBuddy(int handle, int access, short[] groups, Boolean active) {
        Buddy b = findBuddy(handle);
        if (b == null) {
            return BAD_PARAM;
        }
        if (access != Integer.MIN_VALUE) {
            b.access = access;
        }
        if (groups != null) {
            b.groups = Arrays.copyOf(groups, MAX_GROUPS);
        }
        if (active != null) {
            b.active = active;
        }
        event(BODY_MODIFY, buddy(b, Q_MODIFY));
        return SUCCESS;
    }

    /** Carries out buddy-list operations: add (key = uri), delete and modify (by handle). */
    synchronized int enumerate(List<PeApiBuddyOperation> operations) {
        for (PeApiBuddyOperation op : operations) {
            if (op.getQuery() == Q_ADD) {
                Object b = Engine.make(PKG + "PeApiBuddy");
                Engine.call(b, "setUri", op.getKey());
                Engine.call(b, "setAccessLevel", op.getAccessLevel());
                Engine.call(b, "setGroup", op.getGroup() == null ? noGroups() : op.getGroup());
                addBuddies(Arrays.asList(b));
            } else if (op.getQuery() == Q_DELETE) {
                deleteBuddy(op.getBuddyHandle());
            } else if (op.getQuery() == Q_MODIFY) {
                modifyBuddy(op.getBuddyHandle(), op.getAccessLevel(), op.getGroup(), op.getActive() != 0);
            }
        }
        return SUCCESS;
    }

    /** Answers buddy requests; an access level other than -1 also adds the requester as a buddy. */
    synchronized int acceptRequests(List<String> uris, int access) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        List<Object> toAdd = new ArrayList<>();
        for (String uri : uris) {
            if (user.watcherRequests.remove(uri) && access != -1 && findBuddy(uri) == null) {
                Object b = Engine.make(PKG + "PeApiBuddy");
                Engine.call(b, "setUri", uri);
                Engine.call(b, "setAccessLevel", access);
                toAdd.add(b);
            }
        }
        if (!toAdd.isEmpty()) {
            addBuddies(toAdd);
        }
        return SUCCESS;
    }

    synchronized int search(String text) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        ArrayList<Object> found = new ArrayList<>();
        for (EngineServer.Account a : Engine.server().accounts()) {
            if (a != user && a.presenceEnabled && !q.isEmpty() && (a.user.toLowerCase(Locale.ROOT).contains(q)
                    || a.fullName.toLowerCase(Locale.ROOT).contains(q) || a.uri.toLowerCase(Locale.ROOT).contains(q))) {
                found.add(apiBuddy(0, a.uri, a.fullName, 0, noGroups(), -1));
            }
        }
        event(SEARCH, found);
        return SUCCESS;
    }

    // ---------------------------------------------------------------------------------------
    // Chat

    synchronized int startSession(Object apiSession) {
        if (user == null) {
            return ERROR_PRESENCE;
        }
        Session s = new Session("im-" + nextSession++);
        List<?> participants = (List<?>) Engine.call(apiSession, "getParticipants");
        if (participants != null) {
            for (Object p : participants) {
                s.others.add((String) Engine.call(p, "getUri"));
            }
        }
        sessions.put(s.id, s);
        event(IM_ID, s.id);
        event(IM_STATUS, status(s.id, SES_CONNECTED, null));
        Object first = Engine.call(apiSession, "getMessage");
        if (first != null) {
            Engine.call(first, "setSessionID", s.id);
            send(first);
        }
        return SUCCESS;
    }

    synchronized int accept(String sessionId) {
        if (!sessions.containsKey(sessionId)) {
            return IM_SESSION_MISSING;
        }
        event(IM_STATUS, status(sessionId, SES_CONNECTED, null));
        return SUCCESS;
    }

    /** Delivers the user's message to the other users of the session. */
    synchronized int send(Object message) {
        Session s = sessions.get((String) Engine.call(message, "getSessionID"));
        if (s == null) {
            return IM_SESSION_MISSING;
        }
        String text = (String) Engine.call(message, "getMessage");
        for (String uri : s.others) {
            EngineServer.Account a = Engine.server().findByUri(uri);
            if (a != null) {
                a.received.add(new String[] {user.uri, text});
            }
        }
        event(IM_STATUS, status(s.id, SES_SENT, String.valueOf(Engine.call(message, "getSendingID"))));
        return SUCCESS;
    }

    synchronized int terminate(String sessionId) {
        if (sessions.remove(sessionId) == null) {
            return IM_SESSION_MISSING;
        }
        PeIMSessionTerminated t = new PeIMSessionTerminated();
        t.setTimeStamp(now());
        event(IM_STATUS, status(sessionId, SES_TERMINATED, t));
        return SUCCESS;
    }

    synchronized int participants(String sessionId, List<?> apiBuddies, boolean add) {
        Session s = sessions.get(sessionId);
        if (s == null) {
            return IM_SESSION_MISSING;
        }
        ArrayList<Object> changed = new ArrayList<>();
        for (Object o : apiBuddies) {
            String uri = (String) Engine.call(o, "getUri");
            if (add ? !s.others.contains(uri) && s.others.add(uri) : s.others.remove(uri)) {
                EngineServer.Account a = Engine.server().findByUri(uri);
                changed.add(apiBuddy(0, uri, a == null ? null : a.fullName, 0, noGroups(), -1));
            }
        }
        event(IM_STATUS, status(sessionId, add ? SES_ADD : SES_EJECT, changed));
        return SUCCESS;
    }

    // ---------------------------------------------------------------------------------------
    // The far end (FarEnd drives these)

    /** The user with that name changes availability and note; buddies of it see it. */
    synchronized void farEndStatus(EngineServer.Account a, int imState, String note) {
        a.imState = imState;
        if (note != null) {
            a.note = note;
        }
        Buddy b = user == null ? null : findBuddy(a.uri);
        if (b != null) {
            event(PRESENTITY_INFO, presence(b.handle, a, a.uri));
        }
    }

    /** A message from another user: in the chat with just that user, or a new chat. */
    synchronized boolean farEndMessage(EngineServer.Account from, String text) {
        if (user == null) {
            return false;
        }
        Session s = null;
        for (Session open : sessions.values()) {
            if (open.others.size() == 1 && open.others.get(0).equalsIgnoreCase(from.uri)) {
                s = open;
            }
        }
        Object sender = apiBuddy(0, from.uri, from.fullName, 0, noGroups(), -1);
        if (s == null) {
            s = new Session("im-" + nextSession++);
            s.others.add(from.uri);
            sessions.put(s.id, s);
            Object incoming = Engine.make(PKG + "PeApiIMSession");
            Engine.call(incoming, "setSessionID", s.id);
            Engine.call(incoming, "setParticipants", new ArrayList<>(Arrays.asList(sender)));
            Engine.call(incoming, "setState", SES_INCOMING);
            Engine.call(incoming, "setMessage", message(s.id, sender, text));
            event(IM_STATUS, status(s.id, SES_INCOMING, incoming));
        } else {
            event(IM_STATUS, status(s.id, SES_MESSAGE, message(s.id, sender, text)));
        }
        return true;
    }

    synchronized boolean farEndComposing(EngineServer.Account from, boolean composing) {
        for (Session s : sessions.values()) {
            if (s.others.contains(from.uri)) {
                Object c = Engine.make(PKG + "PeApiIMComposing");
                Engine.call(c, "setState", composing ? 0 : 1);
                Engine.call(c, "setBuddies", new ArrayList<>(Arrays.asList(apiBuddy(0, from.uri, from.fullName, 0,
                        noGroups(), -1))));
                event(IM_STATUS, status(s.id, SES_COMPOSING, c));
                return true;
            }
        }
        return false;
    }

    synchronized boolean farEndLeaves(EngineServer.Account from) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.others.remove(from.uri)) {
                if (s.others.isEmpty()) {
                    sessions.remove(s.id);
                    PeIMSessionTerminated t = new PeIMSessionTerminated();
                    t.setTimeStamp(now());
                    event(IM_STATUS, status(s.id, SES_TERMINATED, t));
                } else {
                    event(IM_STATUS, status(s.id, SES_EJECT, new ArrayList<>(Arrays.asList(apiBuddy(0, from.uri,
                            from.fullName, 0, noGroups(), -1)))));
                }
                return true;
            }
        }
        return false;
    }

    /** Another user asks to see this user's presence (added it as a buddy). */
    synchronized void farEndRequest(EngineServer.Account from, EngineServer.Account to) {
        if (!to.watcherRequests.contains(from.uri)) {
            to.watcherRequests.add(from.uri);
        }
        if (user == to) {
            event(WATCHERINFO, requests(to));
        }
    }

    // ---------------------------------------------------------------------------------------
    // The app's objects

    private static Object group(Group g) {
        return new PeApiGroup(g.name, g.id, g.id);
    }

    private static Object buddy(Buddy b, int operation) {
        return apiBuddy(b.handle, b.uri, b.name, b.access, b.groups, operation);
    }

    private static Object apiBuddy(int handle, String uri, String name, int access, short[] groups, int operation) {
        Object o = Engine.make(PKG + "PeApiBuddy");
        Engine.call(o, "setBuddyHandle", handle);
        Engine.call(o, "setUri", uri);
        Engine.call(o, "setId", uri);
        Engine.call(o, "setDisplayName", name);
        Engine.call(o, "setAccessLevel", access);
        Engine.call(o, "setGroup", Arrays.copyOf(groups, MAX_GROUPS));
        Engine.call(o, "setOperation", operation);
        EngineServer.Account a = Engine.server().findByUri(uri);
        if (a != null) {
            Engine.call(o, "setDn", a.extension);
            Engine.call(o, "setEn", a.enterpriseNumber);
        }
        return o;
    }

    /** A user's presence as a buddy (or the owner, handle 0) sees it; unknown users are offline. */
    private static PeApiPresenceData presence(int handle, EngineServer.Account a, String uri) {
        PeApiTuple t = new PeApiTuple();
        t.setId(uri);
        t.setDisplayName(a == null ? uri : a.fullName);
        boolean online = a != null && a.presenceEnabled && a.imState != IM_OFFLINE;
        t.setBasicStatic(online ? 1 : 0);
        t.setImState(a == null ? IM_OFFLINE : a.imState);
        t.setDevice(0);
        t.setActivity(a == null ? -1 : a.activity);
        t.setLocation(a == null ? -1 : a.location);
        t.setCustom(a == null ? null : a.custom);
        t.setNote(a == null ? "" : a.note);
        t.setTimestamp(now());
        PeApiPresenceData p = Engine.make(PeApiPresenceData.class);
        p.setBuddyHandle(handle);
        p.setEntity(uri);
        p.setTuple(t);
        return p;
    }

    private static ArrayList<Object> requests(EngineServer.Account to) {
        ArrayList<Object> list = new ArrayList<>();
        for (String uri : to.watcherRequests) {
            EngineServer.Account from = Engine.server().findByUri(uri);
            list.add(new PeApiAckData(uri, from == null ? uri : from.fullName, false));
        }
        return list;
    }

    private Object message(String sessionId, Object from, String text) {
        Object m = Engine.make(PKG + "PeIMMessage");
        Engine.call(m, "setSessionID", sessionId);
        Engine.call(m, "setToFrom", from);
        Engine.call(m, "setMessage", text);
        Engine.call(m, "setTimestamp", now());
        return m;
    }

    private static Object status(String sessionId, int state, Object data) {
        Object s = Engine.make(PKG + "PeApiIMSessionStatus");
        Engine.call(s, "setSessionID", sessionId);
        Engine.call(s, "setState", state);
        Engine.call(s, "setLpData", data);
        return s;
    }

    private Group findGroup(int id) {
        if (user != null) {
            for (Group g : user.groups) {
                if (g.id == id) {
                    return g;
                }
            }
        }
        return null;
    }

    private Buddy findBuddy(int handle) {
        if (user != null) {
            for (Buddy b : user.buddies) {
                if (b.handle == handle) {
                    return b;
                }
            }
        }
        return null;
    }

    private Buddy findBuddy(String uri) {
        if (user != null) {
            for (Buddy b : user.buddies) {
                if (b.uri.equalsIgnoreCase(uri)) {
                    return b;
                }
            }
        }
        return null;
    }

    static short[] noGroups() {
        short[] groups = new short[MAX_GROUPS];
        Arrays.fill(groups, (short) -1);
        return groups;
    }

    private static short[] withoutGroup(short[] groups, short id) {
        short[] left = noGroups();
        int n = 0;
        for (short g : groups) {
            if (g != -1 && g != id) {
                left[n++] = g;
            }
        }
        return left;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
