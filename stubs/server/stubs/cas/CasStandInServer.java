// Stand-in for the CAS server (the phone system's client application server) and its
// SessionManager login, which can't be had here. A small HTTP server on a loopback port that
// speaks the JSON protocol the app's CAS commands use (com.belneza.cas.network):
//   GET  /sm_login/sm_login.asp   SessionManager login: checks the jumbled password, hands out a token
//   POST /Login                   trades the token (or an ABC ticket) for a CAS SessionId
//   POST /Execute?SessionId=...   one command object, or an array of them answered by an array
//   GET  /GetEvents?SessionId=... waits a little for the next queued event of the session
//   GET  /vm-audio/<key>/<msg-id>.wav   the audio of a prepared voicemail
// Every reply is computed from the request and the server's state: users and passwords,
// sessions, each user's voicemail box, call handling mode, external assignment, missed calls,
// conferences and the events queued for each session. Errors go in the JSON fields the client
// reads ("error", "error-key", "error-message", "response"); an unknown SessionId answers
// error -33 "invalid_session", which makes the client log in again.
// Point the app's CAS settings at it: server address getHost(), SessionManager port and CAS
// port both getPort(), auth directory other than 3.
package stubs.cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasStandInServer {

    // SessionManager "error" codes.
    static final int SM_SUCCESS = 0;
    static final int SM_INVALID_USER = 1;
    static final int SM_INVALID_CREDENTIALS = 2;
    static final int SM_INVALID_CHARACTERS_IN_USERNAME = 10;
    // SessionManager "results" error codes.
    static final int SM_RESULT_MISSING_APP_ID = -104;
    static final int SM_RESULT_MISSING_USER_ID = -119;

    // /Login error codes.
    static final int LOGIN_AUTH_FAILURE = 0x80000004;
    static final int LOGIN_INVALID_CREDENTIALS = 0x80000002;

    // Command error codes ("error" < 0).
    static final int ERR_GENERAL = -100;
    static final int ERR_INVALID_ACTION = -101;
    static final int ERR_INVALID_REQUEST = -103;
    static final int ERR_UNAUTHORIZED = -120;
    static final int ERR_NOT_FOUND = -7;
    static final int ERR_INVALID_SESSION = -33;
    static final int ERR_MAILBOX_OFFLINE = -34;

    // vm/play "response" codes.
    static final int VM_INVALID_OPERATION = 0xF0000060;
    static final int VM_INVALID_EXTENSION = 0xF0000080;

    static final String[] VM_COLUMNS = {"msg-id", "dur-msec", "vm-folder", "rcvd-timestamp", "sender-name",
            "sender-number", "sender-canonical", "msg-flags", "subject"};
    static final String[] CONFERENCE_COLUMNS = {"conf-id", "name", "host", "type", "start-timestamp", "location",
            "in-progress", "url", "extension", "local-number", "code"};

    /** Guards all state below, and the users' state. */
    final Object lock = new Object();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, CasUser> users = new LinkedHashMap<>();
    /** SessionManager tokens not yet traded for a SessionId: token to user. */
    private final Map<String, CasUser> smTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Prepared voicemail downloads: key to message. */
    private final Map<String, Download> downloads = new HashMap<>();
    final List<CasUser.Conference> conferences = new ArrayList<>();

    private String host = "127.0.0.1";
    private String homeServer = null;
    private String serverVersion = "18.1.0";
    private String product = "BelneZa Connect CAS stand-in";
    private String countryCode = "1";
    private String areaCode = "408";
    private String trunkAccessCode = "9";
    private String conferenceNumber = "+14085550100";
    private int extensionLength = 4;
    private long eventWaitMillis = 5000;
    private int nextMessageId = 1;
    private int nextConferenceId = 1;
    private int nextAddressId = 1;

    private HttpServer http;
    private ExecutorService executor;

    /** A CAS session: its user and the events waiting for GetEvents. */
    private static final class Session {
        final String id;
        final CasUser user;
        final Set<String> subscriptions = new HashSet<>();
        final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

        Session(String id, CasUser user) {
            this.id = id;
            this.user = user;
        }
    }

    private static final class Download {
        final CasUser user;
        final String msgId;

        Download(CasUser user, String msgId) {
            this.user = user;
            this.msgId = msgId;
        }
    }

    /** A command failure, answered as {"error": code, "error-message": message}. */
    private static final class CommandError extends Exception {
        final int code;

        CommandError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle and settings

    /** Starts listening on 127.0.0.1 at a free port. */
    public CasStandInServer start() throws IOException {
        return start(0);
    }

    /** Starts listening on 127.0.0.1 at the given port (0 = any free port). */
    public CasStandInServer start(int port) throws IOException {
        synchronized (lock) {
            if (http != null) {
                throw new IllegalStateException("already started");
            }
            http = HttpServer.create(new InetSocketAddress(host, port), 0);
            http.createContext("/", this::handle);
            // GetEvents waits, so requests need threads of their own.
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cas-stand-in");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(executor);
            http.start();
            return this;
        }
    }

    public void stop() {
        HttpServer h;
        synchronized (lock) {
            h = http;
            http = null;
        }
        if (h != null) {
            h.stop(0);
            executor.shutdownNow();
        }
    }

    public String getHost() {
        return host;
    }

    /** The port listened on; -1 before start(). */
    public int getPort() {
        synchronized (lock) {
            return http == null ? -1 : http.getAddress().getPort();
        }
    }

    /** Base URL of the CAS commands, as the client builds it: http://host:port */
    public String getBaseUrl() {
        return "http://" + host + ":" + getPort();
    }

    /**
     * The "home-server" SessionManager hands out (the host the client sends its CAS commands
     * to); by default this server's own host.
     */
    public void setHomeServer(String homeServer) {
        synchronized (lock) {
            this.homeServer = homeServer;
        }
    }

    /** "version" of config/get-server-version; a major version of 18 or more streams voicemail. */
    public void setServerVersion(String version) {
        synchronized (lock) {
            this.serverVersion = version;
        }
    }

    /** Site dialing plan used by phone-number/parse. */
    public void setDialingPlan(String countryCode, String areaCode, String trunkAccessCode, int extensionLength) {
        synchronized (lock) {
            this.countryCode = countryCode;
            this.areaCode = areaCode;
            this.trunkAccessCode = trunkAccessCode;
            this.extensionLength = extensionLength;
        }
    }

    /** How long GetEvents waits for an event before answering that there is none (below 10 s). */
    public void setEventWaitMillis(long millis) {
        synchronized (lock) {
            this.eventWaitMillis = millis;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Test set-up

    /** Adds a user; the extension is also the user's DN. */
    public CasUser addUser(String userName, String password, String extension) {
        synchronized (lock) {
            if (users.containsKey(userName.toLowerCase())) {
                throw new IllegalArgumentException("user exists: " + userName);
            }
            if (findUserByExtension(extension) != null) {
                throw new IllegalArgumentException("extension in use: " + extension);
            }
            CasUser u = new CasUser(this, userName, password, extension, String.valueOf(nextAddressId++));
            users.put(userName.toLowerCase(), u);
            return u;
        }
    }

    public CasUser getUser(String userName) {
        synchronized (lock) {
            return users.get(userName.toLowerCase());
        }
    }

    /** Ends the user's CAS sessions: their next command gets "invalid_session". */
    public void invalidateSessions(String userName) {
        synchronized (lock) {
            CasUser u = users.get(userName.toLowerCase());
            sessions.values().removeIf(s -> s.user == u);
        }
    }

    public void invalidateAllSessions() {
        synchronized (lock) {
            sessions.clear();
        }
    }

    /** Number of open CAS sessions of the user. */
    public int getSessionCount(String userName) {
        synchronized (lock) {
            CasUser u = users.get(userName.toLowerCase());
            int n = 0;
            for (Session s : sessions.values()) {
                if (s.user == u) {
                    n++;
                }
            }
            return n;
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.equalsIgnoreCase("/sm_login/sm_login.asp")) {
                if (!method.equals("GET")) {
                    sendStatus(ex, 405);
                    return;
                }
                sendJson(ex, smLogin(query).toString());
            } else if (path.equalsIgnoreCase("/Login")) {
                if (!method.equals("POST")) {
                    sendStatus(ex, 405);
                    return;
                }
                sendJson(ex, login(readBody(ex)).toString());
            } else if (path.equalsIgnoreCase("/Execute")) {
                if (!method.equals("POST")) {
                    sendStatus(ex, 405);
                    return;
                }
                sendJson(ex, execute(query.get("SessionId"), readBody(ex)));
            } else if (path.equalsIgnoreCase("/GetEvents")) {
                if (!method.equals("GET")) {
                    sendStatus(ex, 405);
                    return;
                }
                sendJson(ex, getEvents(query.get("SessionId")).toString());
            } else if (path.startsWith("/vm-audio/")) {
                byte[] audio = audio(path.substring("/vm-audio/".length()));
                if (audio == null) {
                    sendStatus(ex, 404);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "audio/wav");
                    ex.sendResponseHeaders(200, audio.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        if (!method.equals("HEAD")) {
                            os.write(audio);
                        }
                    }
                }
            } else {
                sendStatus(ex, 404);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            sendStatus(ex, 500);
        } finally {
            ex.close();
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Plain JSON, never compressed (the client asks for gzip but reads the body as text). */
    private static void sendJson(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendStatus(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(name, value);
            }
        }
        return params;
    }

    // ---------------------------------------------------------------------------------------
    // SessionManager and login

    private JSONObject smLogin(Map<String, String> query) throws JSONException {
        JSONObject reply = new JSONObject();
        String userId = query.get("user-id");
        String password = query.get("password");
        if (userId == null || userId.length() == 0) {
            return smResultError(reply, SM_RESULT_MISSING_USER_ID);
        }
        if (query.get("app-id") == null || query.get("app-id").length() == 0) {
            return smResultError(reply, SM_RESULT_MISSING_APP_ID);
        }
        for (int i = 0; i < userId.length(); i++) {
            char c = userId.charAt(i);
            if (c < 0x20 || c == '"' || c == '<' || c == '>') {
                return reply.put("error", SM_INVALID_CHARACTERS_IN_USERNAME);
            }
        }
        synchronized (lock) {
            CasUser user = findUserByLogin(userId);
            if (user == null) {
                return reply.put("error", SM_INVALID_USER);
            }
            // With ismd5=1 the jumbled text is the hex MD5 of the password, else the password.
            String sent = unjumble(password == null ? "" : password);
            boolean good = "1".equals(query.get("ismd5")) ? sent.equalsIgnoreCase(md5Hex(user.password))
                    : sent.equals(user.password);
            if (!good) {
                return reply.put("error", SM_INVALID_CREDENTIALS);
            }
            String token = newToken();
            smTokens.put(token, user);
            JSONObject result = new JSONObject();
            result.put("error", SM_SUCCESS);
            result.put("user-dn", user.extension);
            result.put("session-id", token);
            result.put("home-server", homeServer != null ? homeServer : host);
            reply.put("error", SM_SUCCESS);
            reply.put("results", new JSONArray().put(result));
            return reply;
        }
    }

    private static JSONObject smResultError(JSONObject reply, int resultError) throws JSONException {
        reply.put("error", SM_SUCCESS);
        reply.put("results", new JSONArray().put(new JSONObject().put("error", resultError)));
        return reply;
    }

    private JSONObject login(String body) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return reply.put("error", LOGIN_AUTH_FAILURE);
        }
        if (request.optString("app-id", "").length() == 0) {
            return reply.put("error", LOGIN_AUTH_FAILURE);
        }
        synchronized (lock) {
            CasUser user;
            if (request.has("ticket")) {
                user = userOfTicket(request.optString("ticket", ""));
                if (user == null) {
                    return reply.put("error", LOGIN_AUTH_FAILURE);
                }
            } else {
                // A token is good for one login.
                user = smTokens.remove(request.optString("user-auth-token", ""));
                if (user == null) {
                    return reply.put("error", LOGIN_AUTH_FAILURE);
                }
                String userName = decode(request.optString("username", ""));
                if (!userName.equalsIgnoreCase(user.name)) {
                    return reply.put("error", LOGIN_INVALID_CREDENTIALS);
                }
            }
            Session s = new Session(newToken(), user);
            sessions.put(s.id, s);
            user.loginCount++;
            reply.put("error", 0);
            reply.put("SessionId", s.id);
            return reply;
        }
    }

    /**
     * The user an ABC ticket names: base64 of a JSON ticket whose payload has identity.username
     * and expiry (ms). The stand-in cannot check a signature; it takes any unexpired ticket of a
     * known user.
     */
    private CasUser userOfTicket(String ticketBase64) {
        try {
            String json = new String(Base64.getDecoder().decode(ticketBase64), StandardCharsets.UTF_8);
            JSONObject payload = new JSONObject(json).getJSONObject("payload");
            if (payload.has("expiry") && payload.getLong("expiry") < System.currentTimeMillis()) {
                return null;
            }
            return findUserByLogin(payload.getJSONObject("identity").getString("username"));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Commands

    private String execute(String sessionId, String body) throws JSONException {
        Session session;
        synchronized (lock) {
            session = sessionId == null ? null : sessions.get(sessionId);
        }
        if (session == null) {
            return invalidSession().toString();
        }
        String trimmed = body.trim();
        try {
            if (trimmed.startsWith("[")) {
                JSONArray requests = new JSONArray(trimmed);
                JSONArray replies = new JSONArray();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.optJSONObject(i);
                    replies.put(request == null
                            ? errorReply(new JSONObject(), ERR_INVALID_REQUEST, "Command is not an object")
                            : command(session, request));
                }
                return replies.toString();
            }
            return command(session, new JSONObject(trimmed)).toString();
        } catch (JSONException e) {
            return errorReply(new JSONObject(), ERR_INVALID_REQUEST, "Invalid JSON: " + e.getMessage()).toString();
        }
    }

    private static JSONObject invalidSession() throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("error", ERR_INVALID_SESSION);
        reply.put("error-key", "invalid_session");
        reply.put("error-message", "Invalid session");
        return reply;
    }

    private static JSONObject errorReply(JSONObject reply, int code, String message) throws JSONException {
        reply.put("error", code);
        reply.put("error-message", message);
        return reply;
    }

    /** Answers one command object. The reply repeats topic, message and sequence-id. */
    private JSONObject command(Session session, JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject();
        String topic = request.optString("topic", null);
        String message = request.optString("message", null);
        if (request.has("sequence-id")) {
            reply.put("sequence-id", request.get("sequence-id"));
        }
        if (topic == null || message == null) {
            return errorReply(reply, ERR_INVALID_REQUEST, "Missing topic or message");
        }
        reply.put("topic", topic);
        reply.put("message", message);
        synchronized (lock) {
            if (!sessions.containsKey(session.id)) {
                return invalidSession();
            }
            try {
                dispatch(session, session.user, topic + "/" + message, request, reply);
            } catch (CommandError e) {
                JSONObject error = new JSONObject();
                error.put("topic", topic);
                error.put("message", message);
                if (reply.has("sequence-id")) {
                    error.put("sequence-id", reply.get("sequence-id"));
                }
                return errorReply(error, e.code, e.getMessage());
            }
        }
        return reply;
    }

    private void dispatch(Session session, CasUser user, String command, JSONObject request, JSONObject reply)
            throws JSONException, CommandError {
        switch (command) {
        case "config/get-user-extension":
            reply.put("response", 0);
            reply.put("extension", user.extension);
            break;
        case "config/get-active-chm":
            reply.put("response", 0);
            reply.put("mode", user.chmMode);
            break;
        case "config/set-active-chm": {
            if (!user.mayChangeChm) {
                throw new CommandError(ERR_UNAUTHORIZED, "Not permitted to change the call handling mode");
            }
            int mode = requireInt(request, "mode");
            if (mode < 0 || mode > 4) {
                throw new CommandError(ERR_INVALID_REQUEST, "Invalid call handling mode " + mode);
            }
            user.chmMode = mode;
            reply.put("response", 0);
            break;
        }
        case "config/get-server-version":
            reply.put("response", 0);
            reply.put("version", serverVersion);
            reply.put("product", product);
            break;
        case "system/config":
            systemConfig(user, request, reply);
            break;
        case "tel/get-ext-props": {
            JSONObject status = new JSONObject();
            status.put("unheard-msgs", user.unheardCount());
            status.put("missed-calls", user.missedCalls);
            JSONObject props = new JSONObject();
            props.put("actions", user.actions());
            reply.put("response", 0);
            reply.put("ext-status", status);
            reply.put("ext-props", props);
            break;
        }
        case "tel/reset-missed-call-count":
            user.missedCalls = 0;
            reply.put("response", 0);
            break;
        case "tel/assign-home":
            user.externalInUse = false;
            queueDeviceChange(user);
            reply.put("response", 0);
            break;
        case "tel/assign-external": {
            if (!user.mayAssignExternal) {
                throw new CommandError(ERR_UNAUTHORIZED, "Not permitted to assign an external number");
            }
            String number = request.optString("external-number", "");
            CasPhoneNumbers.Parsed parsed = parseNumber(number);
            if (number.length() == 0 || !parsed.valid) {
                throw new CommandError(ERR_INVALID_REQUEST, "Invalid external number '" + number + "'");
            }
            user.externalNumber = number;
            user.externalInUse = true;
            queueDeviceChange(user);
            reply.put("response", 0);
            break;
        }
        case "vm/get-online":
            reply.put("response", 0);
            reply.put("online", user.mailboxOnline);
            break;
        case "vm/get-msgs":
            getMessages(user, request, reply, true);
            break;
        case "vm/get-msgs-summaries":
            getMessages(user, request, reply, false);
            break;
        case "vm/play":
            play(user, request, reply);
            break;
        case "vm/prepare-download":
            prepareDownload(session, user, request, reply);
            break;
        case "vm/set-heard":
            setHeard(user, request, reply);
            break;
        case "vm/move-msgs":
            moveMessages(user, request, reply);
            break;
        case "subscribe/subscribe-events":
            subscribe(session, request, reply);
            break;
        case "phone-number/parse": {
            CasPhoneNumbers.Parsed parsed = parseNumber(request.optString("input", ""));
            if (!parsed.valid) {
                // A negative response without "error": the number could not be parsed.
                reply.put("response", -1);
                break;
            }
            reply.put("response", 0);
            reply.put("input", request.optString("input", ""));
            reply.put("tac-plus-canonical", parsed.tacPlusCanonical);
            reply.put("canonical", parsed.canonical);
            reply.put("displayable", parsed.displayable);
            break;
        }
        case "ucb/get-conferences":
            getConferences(user, request, reply);
            break;
        default:
            throw new CommandError(ERR_INVALID_ACTION, "Invalid action " + command);
        }
    }

    private static int requireInt(JSONObject request, String name) throws CommandError {
        try {
            return request.getInt(name);
        } catch (JSONException e) {
            throw new CommandError(ERR_INVALID_REQUEST, "Missing or bad \"" + name + "\"");
        }
    }

    // ---- system/config ----

    private void systemConfig(CasUser user, JSONObject request, JSONObject reply) throws JSONException, CommandError {
        JSONArray actions = request.optJSONArray("actions");
        if (actions == null) {
            throw new CommandError(ERR_INVALID_REQUEST, "Missing \"actions\"");
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            results.put(action == null ? configError(ERR_INVALID_REQUEST, "Action is not an object")
                    : configAction(user, action));
        }
        reply.put("response", 0);
        reply.put("system.config.response", new JSONObject().put("results", results));
    }

    private static JSONObject configError(int code, String message) throws JSONException {
        return new JSONObject().put("error", code).put("error-message", message);
    }

    private JSONObject configAction(CasUser user, JSONObject action) throws JSONException {
        JSONObject key = action.optJSONObject("key");
        String verb = action.optString("action", "");
        String object = action.optString("object", "");
        if (key == null) {
            return configError(ERR_INVALID_REQUEST, "Missing key");
        }
        if (object.equals("DirectoryEntry") && verb.equals("read")) {
            CasUser entry = findUserByAddressId(key.optString("AddressID", ""));
            if (entry == null) {
                return configError(ERR_NOT_FOUND, "No directory entry " + key.optString("AddressID", ""));
            }
            JSONObject values = new JSONObject();
            values.put("AddressID", entry.addressId);
            values.put("DisplayName", entry.fullName);
            values.put("EmailAddress", entry.email);
            values.put("WorkNumber", entry.extension);
            return new JSONObject().put("error", 0).put("values", values);
        }

        String dn = key.optString("UserDN", "");
        CasUser target = findUserByExtension(dn);
        if (target == null) {
            return configError(ERR_NOT_FOUND, "No user with DN " + dn);
        }
        if (target != user) {
            // An individual session reads only its own user's settings.
            return configError(ERR_UNAUTHORIZED, "Unauthorized access");
        }
        switch (object + "/" + verb) {
        case "User/read": {
            JSONObject values = new JSONObject();
            values.put("UserDN", target.extension);
            values.put("UserName", target.name);
            values.put("DisplayName", target.fullName);
            values.put("MCMAllowed", target.mobileAccessAllowed);
            values.put("LicenseTypeID", target.licenseTypeId);
            values.put("AddressID", target.addressId);
            values.put("SIPServerID", target.sipServerId == null ? "null" : target.sipServerId);
            values.put("MobileDN", target.mobileDn == null ? "" : target.mobileDn);
            return new JSONObject().put("error", 0).put("values", values);
        }
        case "ExternalExtension/list": {
            JSONArray rowset = new JSONArray();
            rowset.put(new JSONArray().put("PSTNAnyphoneNumber").put("PSTNAnyphoneLabel"));
            for (String[] ea : target.externalExtensions) {
                rowset.put(new JSONArray().put(ea[0]).put(ea[1]));
            }
            return new JSONObject().put("error", 0).put("count", target.externalExtensions.size())
                    .put("rowset", rowset);
        }
        case "DNFollowDestination/read": {
            if (target.externalNumber == null) {
                return configError(ERR_NOT_FOUND, "No external assignment");
            }
            JSONObject values = new JSONObject();
            values.put("PSTNAnyphoneNumber", target.externalNumber);
            values.put("PSTNAnyphoneInUse", target.externalInUse);
            return new JSONObject().put("error", 0).put("values", values);
        }
        case "Mailbox/read": {
            int count = 0;
            for (CasUser.Voicemail vm : target.voicemails) {
                if (vm.folder != CasUser.FOLDER_DELETED) {
                    count++;
                }
            }
            JSONObject values = new JSONObject();
            values.put("MailboxDN", target.extension);
            values.put("Online", target.mailboxOnline);
            values.put("MessageCount", count);
            values.put("UnheardCount", target.unheardCount());
            return new JSONObject().put("error", 0).put("values", values);
        }
        default:
            return configError(ERR_INVALID_ACTION, "Invalid action " + verb + " on " + object);
        }
    }

    // ---- voicemail ----

    private void requireOnline(CasUser user) throws CommandError {
        if (!user.mailboxOnline) {
            throw new CommandError(ERR_MAILBOX_OFFLINE, "Mailbox is offline");
        }
    }

    /**
     * Messages of a folder (-1 = every folder), newest first unless "forward" is true. With
     * paging, the list starts after "msg-id" ("0" = from the start) and holds at most "max".
     */
    private void getMessages(CasUser user, JSONObject request, JSONObject reply, boolean paged)
            throws JSONException, CommandError {
        requireOnline(user);
        int folder = request.optInt("vm-folder", CasUser.FOLDER_NEW);
        boolean forward = request.optBoolean("forward", false);
        List<CasUser.Voicemail> list = new ArrayList<>();
        for (CasUser.Voicemail vm : user.voicemails) {
            if (folder == -1 || vm.folder == folder) {
                list.add(vm);
            }
        }
        Comparator<CasUser.Voicemail> order = Comparator.comparingLong((CasUser.Voicemail vm) -> vm.receivedAt)
                .thenComparing(vm -> Integer.parseInt(vm.msgId));
        list.sort(forward ? order : order.reversed());

        if (paged) {
            String after = request.optString("msg-id", "0");
            if (!after.equals("0")) {
                CasUser.Voicemail start = user.voicemail(after);
                if (start == null) {
                    throw new CommandError(ERR_NOT_FOUND, "No message " + after);
                }
                List<CasUser.Voicemail> rest = new ArrayList<>();
                for (CasUser.Voicemail vm : list) {
                    int c = order.compare(vm, start);
                    if (forward ? c > 0 : c < 0) {
                        rest.add(vm);
                    }
                }
                list = rest;
            }
            int max = request.optInt("max", list.size());
            if (max >= 0 && list.size() > max) {
                list = list.subList(0, max);
            }
        }
        reply.put("response", 0);
        reply.put("vm-messages", messageTable(list));
    }

    private JSONArray messageTable(List<CasUser.Voicemail> list) throws JSONException {
        JSONArray table = new JSONArray();
        JSONArray columns = new JSONArray();
        for (String c : VM_COLUMNS) {
            columns.put(c);
        }
        table.put(columns);
        for (CasUser.Voicemail vm : list) {
            JSONArray row = new JSONArray();
            row.put(vm.msgId);
            row.put(vm.durationMs);
            row.put(vm.folder);
            row.put(vm.receivedAt);
            row.put(vm.senderName == null ? "" : vm.senderName);
            row.put(vm.senderNumber == null ? "" : vm.senderNumber);
            row.put(vm.senderNumber == null ? "" : parseNumber(vm.senderNumber).canonical);
            row.put(vm.flags);
            row.put(vm.subject == null ? "" : vm.subject);
            table.put(row);
        }
        return table;
    }

    private List<CasUser.Voicemail> requireMessages(CasUser user, JSONObject request) throws CommandError {
        JSONArray ids = request.optJSONArray("msg-ids");
        if (ids == null || ids.length() == 0) {
            throw new CommandError(ERR_INVALID_REQUEST, "Missing \"msg-ids\"");
        }
        List<CasUser.Voicemail> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            CasUser.Voicemail vm = user.voicemail(id);
            if (vm == null) {
                throw new CommandError(ERR_NOT_FOUND, "No message " + id);
            }
            list.add(vm);
        }
        return list;
    }

    /**
     * Calls "dest" (or the user's MobileDN) and plays the message. A bad destination or message
     * is answered in "response", with "error" 0, as the client expects.
     */
    private void play(CasUser user, JSONObject request, JSONObject reply) throws JSONException {
        String dest = request.optString("dest", user.mobileDn);
        CasUser.Voicemail vm = user.voicemail(request.optString("msg-id", ""));
        reply.put("error", 0);
        if (dest == null || !parseNumber(dest).valid || dest.trim().length() == 0) {
            reply.put("response", VM_INVALID_EXTENSION);
            return;
        }
        if (vm == null || vm.folder == CasUser.FOLDER_DELETED || !user.mailboxOnline) {
            reply.put("response", VM_INVALID_OPERATION);
            return;
        }
        user.playCalls.add(dest + " " + vm.msgId);
        boolean wasHeard = (vm.flags & CasUser.FLAG_HEARD) != 0;
        vm.flags |= CasUser.FLAG_HEARD;
        if (!wasHeard) {
            queueMessagesModified(user, Collections.singletonList(vm));
        }
        JSONObject event = new JSONObject();
        event.put("topic", "tel");
        event.put("message", "tel-completion-evt");
        event.put("dest", dest);
        event.put("msg-id", vm.msgId);
        queueEvent(user, "tel", event);
        reply.put("response", 0);
    }

    /**
     * Makes the message downloadable and queues "download-location-evt" with its URL for the
     * asking session. Servers before version 18 have no download.
     */
    private void prepareDownload(Session session, CasUser user, JSONObject request, JSONObject reply)
            throws JSONException, CommandError {
        if (majorVersion() < 18) {
            throw new CommandError(ERR_INVALID_ACTION, "Invalid action vm/prepare-download");
        }
        requireOnline(user);
        String msgId = request.optString("msg-id", "");
        CasUser.Voicemail vm = user.voicemail(msgId);
        if (vm == null) {
            throw new CommandError(ERR_NOT_FOUND, "No message " + msgId);
        }
        String key = newToken();
        downloads.put(key, new Download(user, msgId));
        JSONObject event = new JSONObject();
        event.put("topic", "vm");
        event.put("message", "download-location-evt");
        event.put("msg-id", msgId);
        event.put("location", "http://" + host + ":" + http.getAddress().getPort() + "/vm-audio/" + key + "/"
                + msgId + ".wav");
        session.events.add(event);
        reply.put("response", 0);
    }

    private void setHeard(CasUser user, JSONObject request, JSONObject reply) throws JSONException, CommandError {
        List<CasUser.Voicemail> list = requireMessages(user, request);
        boolean heard = request.optBoolean("heard", true);
        List<CasUser.Voicemail> changed = new ArrayList<>();
        for (CasUser.Voicemail vm : list) {
            int flags = heard ? vm.flags | CasUser.FLAG_HEARD : vm.flags & ~CasUser.FLAG_HEARD;
            if (flags != vm.flags) {
                vm.flags = flags;
                changed.add(vm);
            }
        }
        if (!changed.isEmpty()) {
            queueMessagesModified(user, changed);
        }
        reply.put("response", 0);
    }

    /**
     * Moves messages to a folder. Moving a message that already is in the deleted folder there
     * again removes it for good.
     */
    private void moveMessages(CasUser user, JSONObject request, JSONObject reply) throws JSONException, CommandError {
        int folder = requireInt(request, "vm-folder");
        if (folder < CasUser.FOLDER_NEW || folder > CasUser.FOLDER_DELETED) {
            throw new CommandError(ERR_INVALID_REQUEST, "Invalid folder " + folder);
        }
        List<CasUser.Voicemail> list = requireMessages(user, request);
        for (CasUser.Voicemail vm : list) {
            if (vm.folder == CasUser.FOLDER_DELETED && folder == CasUser.FOLDER_DELETED) {
                user.voicemails.remove(vm);
                for (Iterator<Download> it = downloads.values().iterator(); it.hasNext();) {
                    Download d = it.next();
                    if (d.user == user && d.msgId.equals(vm.msgId)) {
                        it.remove();
                    }
                }
            } else {
                vm.folder = folder;
            }
        }
        queueMessagesModified(user, list);
        reply.put("response", 0);
    }

    private byte[] audio(String keyAndFile) {
        int slash = keyAndFile.indexOf('/');
        if (slash < 0) {
            return null;
        }
        String key = keyAndFile.substring(0, slash);
        String file = keyAndFile.substring(slash + 1);
        synchronized (lock) {
            Download d = downloads.get(key);
            if (d == null || !file.equals(d.msgId + ".wav")) {
                return null;
            }
            CasUser.Voicemail vm = d.user.voicemail(d.msgId);
            if (vm == null) {
                return null;
            }
            return vm.audio != null ? vm.audio : toneWav(vm.durationMs);
        }
    }

    /** A quiet 8 kHz 8-bit mono tone as long as the message. */
    private static byte[] toneWav(long durationMs) {
        int rate = 8000;
        int samples = (int) Math.min(Integer.MAX_VALUE - 44, durationMs * rate / 1000);
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putLe(wav, 4, 36 + samples, 4);
        putAscii(wav, 8, "WAVEfmt ");
        putLe(wav, 16, 16, 4);
        putLe(wav, 20, 1, 2);            // PCM
        putLe(wav, 22, 1, 2);            // mono
        putLe(wav, 24, rate, 4);
        putLe(wav, 28, rate, 4);         // bytes per second
        putLe(wav, 32, 1, 2);            // block align
        putLe(wav, 34, 8, 2);            // bits per sample
        putAscii(wav, 36, "data");
        putLe(wav, 40, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + (int) (16 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putLe(byte[] b, int off, long value, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (value >> (8 * i));
        }
    }

    // ---- subscriptions and events ----

    private void subscribe(Session session, JSONObject request, JSONObject reply) throws JSONException, CommandError {
        JSONArray add = request.optJSONArray("subscribe");
        JSONArray remove = request.optJSONArray("unsubscribe");
        if (add == null && remove == null) {
            throw new CommandError(ERR_INVALID_REQUEST, "Missing \"subscribe\" or \"unsubscribe\"");
        }
        for (String topic : topics(add)) {
            session.subscriptions.add(topic);
        }
        for (String topic : topics(remove)) {
            session.subscriptions.remove(topic);
        }
        reply.put("response", 0);
    }

    /** The topics of [["vm","tel"], ...]; plain strings in the outer array count too. */
    private static List<String> topics(JSONArray lists) {
        List<String> topics = new ArrayList<>();
        if (lists == null) {
            return topics;
        }
        for (int i = 0; i < lists.length(); i++) {
            JSONArray inner = lists.optJSONArray(i);
            if (inner != null) {
                for (int j = 0; j < inner.length(); j++) {
                    topics.add(inner.optString(j, ""));
                }
            } else {
                topics.add(lists.optString(i, ""));
            }
        }
        return topics;
    }

    /** Queues an event for every session of the user subscribed to the topic. */
    private void queueEvent(CasUser user, String topic, JSONObject event) {
        for (Session s : sessions.values()) {
            if (s.user == user && s.subscriptions.contains(topic)) {
                s.events.add(event);
            }
        }
    }

    /** "vm/msg-modified-evt" with the changed messages; called under the lock. */
    void queueMessagesModified(CasUser user, List<CasUser.Voicemail> changed) {
        try {
            JSONObject event = new JSONObject();
            event.put("topic", "vm");
            event.put("message", "msg-modified-evt");
            event.put("vm-messages", messageTable(changed));
            queueEvent(user, "vm", event);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "vm/mbox-online-evt"; called under the lock. */
    void queueMailboxOnline(CasUser user) {
        try {
            JSONObject event = new JSONObject();
            event.put("topic", "vm");
            event.put("message", "mbox-online-evt");
            event.put("online", true);
            queueEvent(user, "vm", event);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void queueDeviceChange(CasUser user) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("topic", "tel");
        event.put("message", "device-change-evt");
        event.put("external-number", user.externalNumber == null ? "" : user.externalNumber);
        event.put("external-in-use", user.externalInUse);
        queueEvent(user, "tel", event);
    }

    /**
     * The session's next event, waiting up to the event wait time; without one the reply says
     * topic "none".
     */
    private JSONObject getEvents(String sessionId) throws JSONException {
        Session session;
        long wait;
        synchronized (lock) {
            session = sessionId == null ? null : sessions.get(sessionId);
            wait = eventWaitMillis;
        }
        if (session == null) {
            return invalidSession();
        }
        JSONObject event;
        try {
            event = session.events.poll(wait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            event = null;
        }
        if (event != null) {
            return event;
        }
        synchronized (lock) {
            if (!sessions.containsKey(session.id)) {
                return invalidSession();
            }
        }
        return new JSONObject().put("topic", "none").put("message", "none").put("response", 0);
    }

    // ---- conferences ----

    /**
     * Conferences of "email-address" (host or invitee), by start time, after "conf-id" ("0" =
     * from the start), at most "max". filter-type 1 keeps those in progress, 2 those starting
     * today.
     */
    private void getConferences(CasUser user, JSONObject request, JSONObject reply) throws JSONException, CommandError {
        String email = request.optString("email-address", user.email);
        int filter = request.optInt("filter-type", 0);
        boolean forward = request.optBoolean("forward", false);
        long dayStart = System.currentTimeMillis() / 86400000L * 86400000L;
        List<CasUser.Conference> list = new ArrayList<>();
        for (CasUser.Conference c : conferences) {
            boolean invited = false;
            for (String p : c.participantEmails) {
                invited |= p.equalsIgnoreCase(email);
            }
            if (!invited || (filter == 1 && !c.inProgress)
                    || (filter == 2 && (c.startAt < dayStart || c.startAt >= dayStart + 86400000L))) {
                continue;
            }
            list.add(c);
        }
        Comparator<CasUser.Conference> order = Comparator.comparingLong((CasUser.Conference c) -> c.startAt)
                .thenComparing(c -> Integer.parseInt(c.confId));
        list.sort(forward ? order.reversed() : order);
        String after = request.optString("conf-id", "0");
        if (!after.equals("0")) {
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).confId.equals(after)) {
                    at = i;
                }
            }
            if (at < 0) {
                throw new CommandError(ERR_NOT_FOUND, "No conference " + after);
            }
            list = list.subList(at + 1, list.size());
        }
        int max = request.optInt("max", list.size());
        if (max >= 0 && list.size() > max) {
            list = list.subList(0, max);
        }
        JSONArray table = new JSONArray();
        JSONArray columns = new JSONArray();
        for (String c : CONFERENCE_COLUMNS) {
            columns.put(c);
        }
        table.put(columns);
        for (CasUser.Conference c : list) {
            table.put(new JSONArray().put(c.confId).put(c.name).put(c.hostName).put(c.type).put(c.startAt)
                    .put(c.location).put(c.inProgress).put(c.url).put(c.extension).put(c.localNumber).put(c.code));
        }
        reply.put("response", 0);
        reply.put("conferences", table);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers (under the lock)

    String nextMessageId() {
        return String.valueOf(nextMessageId++);
    }

    String nextConferenceId() {
        return String.valueOf(nextConferenceId++);
    }

    String getConferenceNumber() {
        return conferenceNumber;
    }

    boolean isInternalNumber(String number) {
        return number != null && parseNumber(number).internal;
    }

    private CasPhoneNumbers.Parsed parseNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return CasPhoneNumbers.parse(number, countryCode, areaCode, trunkAccessCode,
                findUserByExtension(digits) != null, extensionLength);
    }

    private int majorVersion() {
        int dot = serverVersion.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? serverVersion : serverVersion.substring(0, dot));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private CasUser findUserByLogin(String userId) {
        for (CasUser u : users.values()) {
            if (u.matchesLogin(userId)) {
                return u;
            }
        }
        return null;
    }

    private CasUser findUserByExtension(String extension) {
        for (CasUser u : users.values()) {
            if (u.extension.equals(extension)) {
                return u;
            }
        }
        return null;
    }

    private CasUser findUserByAddressId(String addressId) {
        for (CasUser u : users.values()) {
            if (u.addressId.equals(addressId)) {
                return u;
            }
        }
        return null;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Undoes the client's password jumble: hex of [0x7F, fill, byte + fill ...]. Anything else
     * is taken as it is.
     */
    static String unjumble(String hex) {
        if (hex.length() < 4 || hex.length() % 2 != 0 || !hex.regionMatches(true, 0, "7f", 0, 2)) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return hex;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        byte fill = bytes[1];
        byte[] plain = new byte[bytes.length - 2];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (bytes[i + 2] - fill);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** Lowercase hex MD5 of the UTF-8 password, as the client sends it with ismd5=1. */
    static String md5Hex(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
