// Stand-in for the ABC bootstrapper and the business SMS server, which can't be had here. One HTTPS
// server on a loopback port (its self-signed certificate for 127.0.0.1 is made trusted for the
// JVM's HttpsURLConnection by start()) that answers what AbcUtils and SmsServerUtils send:
//   POST   /start, /shorestart/start        bootstrapper: {"svc":"sms","ticket":b64} -> {"svcLocation": this server}
//   POST   /sms/google_devices              registers a device's push registration id -> {"id": device id}
//   DELETE /sms/google_devices/<id>         unregisters it
//   GET    /sms/sms_phone_numbers[/<id>]    the user's SMS numbers: id, phone_number, sms_enabled, international_allowed
//   GET    /sms/sms_messages                a number's messages, last updated first, in pages (Pagination header)
//   POST   /sms/sms_messages                sends: the message is answered pending, then delivered or failed
//   GET    /sms/directory/lookup            users by phone number or user name -> {"users": [...]}
// The ticket is the engine stand-in's (raw JSON in the query, base64 in JSON bodies): its payload
// names the user, and an expired one is refused. Replies are computed from the server's state:
// users and their numbers, registered devices, and each number's messages both ways. Errors answer
// 401, 404 or 422 with {"errors": {field: [messages]}}; the bootstrapper answers 422 with
// {"reason": 480, "message": ...} for a user without SMS.
// A test plays the far end (receive, failDeliveriesTo) and collects the pushes the server sends
// to each registered device with takePushes(registrationId): each is the intent that
// GcmBroadcastReceiver receives from the push service.
package stubs.sms;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsStandInServer {

    // PKCS#12 with a self-signed EC key for 127.0.0.1 and localhost, password "standin".
    private static final String KEY_STORE = ""
            + "MIIELAIBAzCCA9YGCSqGSIb3DQEHAaCCA8cEggPDMIIDvzCCATYGCSqGSIb3DQEHAaCCAScEggEjMIIBHzCCARsGCyqG"
            + "SIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQNPKM329y1T6iiOHJ/tVtHw0jMegIC"
            + "JxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEM/eKOlrF6IhAlCc9h/4/oUEUGs6vF4IrzOO7FUM+3k8MPej"
            + "aH8mGRO8So6B5GV6D6e9HS2qIP4RDvHRbW+5/meBrWmioWTzfOC7f+HAfQ+2yg7kVHgXrdqZNboQ2nD3sEGWMUwwJwYJ"
            + "KoZIhvcNAQkUMRoeGABzAG0AcwAtAHMAdABhAG4AZAAtAGkAbjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3NDgyODkw"
            + "MDEzMIICgQYJKoZIhvcNAQcGoIICcjCCAm4CAQAwggJnBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcN"
            + "AQUMMCsEFDJJGgQO40fOePLvNN7IUUVH1Y0vAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQK/TdprlC"
            + "xljPo2uXO4CRAoCCAfAdHQVVLy/Gd8nOZaKqfRcjOuemj0nlIDikADFVgOQVuU1KXPQ/uhg4GNTYZJsPVkNPPbQIpDFQ"
            + "DtpkLOOSkrG0aVsZiEmPwexFOni33xDfC7hV02gMXJtfn5RnCBtJV/i1BSiBHN1hISsGjGzDRRC0syTZyIYGacd8VCq6"
            + "J5/bBwYxsLuqFnjGsfSCSuI3MHdZRBy3G9APz4sHdE2uk7+rBVEdPuJnPTxh0rGcLiKUMs/+tciyUGZz7vLz9K+dd097"
            + "2K/YTeyaJAEZWPOFuTiw2x4OUdMFSSyQPIsZZklcS3imA4GYyQolMKKBvqu/38ufMLEEIF6mtCHhoagHnO2N2nM9cuZE"
            + "Oj7QhdBTNLSbtVSTA1c+CwORTju4ongqI4kr+R9IiQO0SEP+34kLMcksSUsXYzlb+L3ilq3pu6EfoZMzMMsEZrPnvAUG"
            + "lXqJ4uVESpGQKqj0NQXtp+13sDiBGeaqo7y5k9vxvhNqh26hjSJnmJIZP+rhreuXralT8717xTzNp/+DohyNCTJQDwBe"
            + "dcIRK2EBWivmMwlRf1USuvrE79UH1Lfy719NLT02J+RihDPv+1EYTM7xyoJfk7nsoHasqRlpNYSzO7zbz182dAr6wM1U"
            + "dSTjPg8rxOrybl53GkTnqtrCxRZ+KcD+9IMFME0wMTANBglghkgBZQMEAgEFAAQgbK3MmbzvBr6Dt1w6/u8ARdocCY0s"
            + "Zq6z0BUMWl2ku/QEFKxi4e/GzOhy3vjk21sL2/DkzcXUAgInEA==";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    static final int MAX_PAGE_LENGTH = 200;

    /** A number that SMS can be sent from and to: its owner, settings and devices. */
    private static final class PhoneNumber {
        final long id;
        final String did;
        final String user;
        boolean smsEnabled = true;
        boolean internationalAllowed = false;

        PhoneNumber(long id, String did, String user) {
            this.id = id;
            this.did = did;
            this.user = user;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("phone_number", did)
                    .put("sms_enabled", smsEnabled).put("international_allowed", internationalAllowed);
        }
    }

    private static final class Device {
        final long id;
        final String registrationId;
        long numberId;

        Device(long id, String registrationId, long numberId) {
            this.id = id;
            this.registrationId = registrationId;
            this.numberId = numberId;
        }
    }

    /** One message of a number's history; sendPending is null for a received one. */
    private static final class Message {
        final long id;
        final long numberId;
        final String source;
        final String destination;
        final String text;
        final Date timestamp = new Date();
        Boolean sendPending;
        String sendFailedMessage;
        long lastUpdateId;
        Date updatedAt;
        Date sentAt;

        Message(long id, long numberId, String source, String destination, String text) {
            this.id = id;
            this.numberId = numberId;
            this.source = source;
            this.destination = destination;
            this.text = text;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("source", source).put("destination", destination)
                    .put("text", text).put("last_update_id", lastUpdateId).put("updated_at", iso(updatedAt))
                    .put("timestamp", iso(timestamp));
            if (sentAt != null) {
                json.put("sent_at", iso(sentAt));
            }
            if (sendPending != null) {
                json.put("send_pending", sendPending.booleanValue());
                json.put("send_failed_message", sendFailedMessage != null ? sendFailedMessage : JSONObject.NULL);
            }
            return json;
        }
    }

    /** A request refused with an HTTP status and a JSON body. */
    private static final class HttpError extends Exception {
        final int status;
        final JSONObject body;

        HttpError(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Object lock = new Object();
    private final Map<String, List<PhoneNumber>> numbersByUser = new LinkedHashMap<>();
    private final Map<Long, PhoneNumber> numbers = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** Far ends that cannot be reached: number to failure text. */
    private final Map<String, String> failingDestinations = new HashMap<>();
    /** Pushes not yet collected, per registration id: the data of each. */
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private long nextId = 1;
    private long nextUpdateId = 1;
    private long nextPushId = 1;

    private HttpsServer https;

    // ---------------------------------------------------------------------------------------
    // Life cycle

    /** Starts listening on 127.0.0.1 at a free port, and makes HttpsURLConnection trust it. */
    public SmsStandInServer start() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY_STORE)), KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.start();
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            return this;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
    }

    /** "127.0.0.1:port": the bootstrapper address for the app's configuration. */
    public String getBootstrapperAddress() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** The SMS server location the bootstrapper hands out. */
    public String getBaseUrl() {
        return "https://" + getBootstrapperAddress();
    }

    // ---------------------------------------------------------------------------------------
    // Test set-up and the far end

    /** Gives a user (the ticket's user name) an SMS number; returns its id. */
    public long addPhoneNumber(String user, String did) {
        synchronized (lock) {
            PhoneNumber number = new PhoneNumber(nextId++, did, user.toLowerCase(Locale.ROOT));
            numbers.put(number.id, number);
            numbersByUser.computeIfAbsent(number.user, u -> new ArrayList<>()).add(number);
            return number.id;
        }
    }

    public void setSmsEnabled(String did, boolean enabled) {
        synchronized (lock) {
            findNumber(did).smsEnabled = enabled;
            push(findNumber(did).id, "settings_changed");
        }
    }

    public void setInternationalAllowed(String did, boolean allowed) {
        synchronized (lock) {
            findNumber(did).internationalAllowed = allowed;
            push(findNumber(did).id, "settings_changed");
        }
    }

    /** A text from a far end to one of the numbers; returns the message id. */
    public long receive(String from, String toDid, String text) {
        synchronized (lock) {
            PhoneNumber number = findNumber(toDid);
            Message message = new Message(nextId++, number.id, from, number.did, text);
            message.sentAt = message.timestamp;
            messages.add(message);
            touch(message);
            push(number.id, "new_sms");
            return message.id;
        }
    }

    /** Texts to this far end fail with the given text (null: they get through again). */
    public void failDeliveriesTo(String number, String failureText) {
        synchronized (lock) {
            if (failureText == null) {
                failingDestinations.remove(number);
            } else {
                failingDestinations.put(number, failureText);
            }
        }
    }

    /** The server drops the number's history and tells its devices. */
    public void preventHistory(String did) {
        synchronized (lock) {
            long numberId = findNumber(did).id;
            messages.removeIf(m -> m.numberId == numberId);
            push(numberId, "history_prevented");
        }
    }

    /** The number's messages, oldest first, as the API shows them. */
    public List<JSONObject> getMessages(String did) {
        synchronized (lock) {
            List<JSONObject> result = new ArrayList<>();
            try {
                for (Message m : messages) {
                    if (m.numberId == findNumber(did).id) {
                        result.add(m.toJson());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** The push registration ids registered for the number. */
    public List<String> getRegistrationIds(String did) {
        synchronized (lock) {
            List<String> result = new ArrayList<>();
            for (Device d : devices.values()) {
                if (d.numberId == findNumber(did).id) {
                    result.add(d.registrationId);
                }
            }
            return result;
        }
    }

    /**
     * The pushes sent to the device since the last call, in order, as the intents the push
     * service hands to GcmBroadcastReceiver.
     */
    public List<Intent> takePushes(String registrationId) {
        List<Map<String, String>> taken;
        synchronized (lock) {
            taken = pushes.remove(registrationId);
        }
        List<Intent> intents = new ArrayList<>();
        if (taken != null) {
            for (Map<String, String> data : taken) {
                // The push service addresses the app by its package, as the category.
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belneza.RADialer");
                for (Map.Entry<String, String> e : data.entrySet()) {
                    intent.putExtra(e.getKey(), e.getValue());
                }
                intents.add(intent);
            }
        }
        return intents;
    }

    /** The push service gives up on the device's waiting pushes: one "deleted messages" push instead. */
    public void losePushes(String registrationId) {
        synchronized (lock) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("message_type", "deleted_messages");
            data.put("total_deleted", String.valueOf(pushes.getOrDefault(registrationId, new ArrayList<>()).size()));
            List<Map<String, String>> queue = new ArrayList<>();
            queue.add(data);
            pushes.put(registrationId, queue);
        }
    }

    private PhoneNumber findNumber(String did) {
        for (PhoneNumber n : numbers.values()) {
            if (n.did.equals(did)) {
                return n;
            }
        }
        throw new IllegalArgumentException("no such number: " + did);
    }

    /** Queues a push for every device of the number. */
    private void push(long numberId, String code, String... extras) {
        for (Device d : devices.values()) {
            if (d.numberId == numberId) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("message_type", "gcm");
                data.put("message", code);
                data.put("push_message_id", String.valueOf(nextPushId++));
                data.put("push_sent_at", String.valueOf(System.currentTimeMillis()));
                data.put("push_send_delay", "0");
                for (int i = 0; i + 1 < extras.length; i += 2) {
                    data.put(extras[i], extras[i + 1]);
                }
                pushes.computeIfAbsent(d.registrationId, r -> new ArrayList<>()).add(data);
            }
        }
    }

    private void touch(Message message) {
        message.lastUpdateId = nextUpdateId++;
        message.updatedAt = new Date();
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        Map<String, String> headers = new HashMap<>();
        try {
            synchronized (lock) {
                Object reply = dispatch(exchange, headers);
                status = exchange.getRequestMethod().equals("POST") ? 201 : 200;
                body = reply.toString();
            }
        } catch (HttpError e) {
            status = e.status;
            body = e.body.toString();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = errors(400, "request", String.valueOf(e.getMessage())).body.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private Object dispatch(HttpExchange exchange, Map<String, String> headers) throws HttpError, JSONException, IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject json = method.equals("POST") ? new JSONObject(readBody(exchange.getRequestBody())) : null;

        if (method.equals("POST") && (path.equals("/start") || path.equals("/shorestart/start"))) {
            return bootstrap(json);
        }
        if (method.equals("POST") && path.equals("/sms/google_devices")) {
            return registerDevice(userOfBodyTicket(json), json);
        }
        if (method.equals("DELETE") && path.startsWith("/sms/google_devices/")) {
            return unregisterDevice(userOfQueryTicket(query), idOf(path));
        }
        if (method.equals("GET") && path.equals("/sms/sms_phone_numbers")) {
            JSONArray result = new JSONArray();
            for (PhoneNumber n : numbersOf(userOfQueryTicket(query))) {
                result.put(n.toJson());
            }
            return result;
        }
        if (method.equals("GET") && path.startsWith("/sms/sms_phone_numbers/")) {
            return numberOf(userOfQueryTicket(query), String.valueOf(idOf(path)), "id").toJson();
        }
        if (method.equals("GET") && path.equals("/sms/sms_messages")) {
            return listMessages(userOfQueryTicket(query), query, headers);
        }
        if (method.equals("POST") && path.equals("/sms/sms_messages")) {
            return sendMessage(userOfBodyTicket(json), json);
        }
        if (method.equals("GET") && path.equals("/sms/directory/lookup")) {
            return lookup(userOfQueryTicket(query), query);
        }
        throw errors(404, "path", "no such resource: " + method + " " + path);
    }

    private JSONObject bootstrap(JSONObject json) throws HttpError, JSONException {
        if (!"sms".equals(json.optString("svc"))) {
            throw new HttpError(422, new JSONObject().put("reason", 481).put("message", "Unknown service " + json.optString("svc")));
        }
        String user = userOfBodyTicket(json);
        if (numbersOf(user).isEmpty()) {
            throw new HttpError(422, new JSONObject().put("reason", 480).put("message", "SMS is not available for " + user));
        }
        return new JSONObject().put("svcLocation", getBaseUrl());
    }

    private JSONObject registerDevice(String user, JSONObject json) throws HttpError, JSONException {
        PhoneNumber number = numberOf(user, json.optString("phone_number_id", null), "phone_number_id");
        JSONObject googleDevice = json.optJSONObject("google_device");
        String registrationId = (googleDevice != null) ? googleDevice.optString("google_registration_id") : "";
        if (registrationId.isEmpty()) {
            throw errors(422, "google_registration_id", "can't be blank");
        }
        Device device = null;
        for (Device d : devices.values()) {
            if (d.registrationId.equals(registrationId)) {
                device = d;
            }
        }
        if (device == null) {
            device = new Device(nextId++, registrationId, number.id);
            devices.put(device.id, device);
        }
        device.numberId = number.id;
        return new JSONObject().put("id", device.id).put("phone_number_id", number.id)
                .put("google_registration_id", registrationId);
    }

    private JSONObject unregisterDevice(String user, long deviceId) throws HttpError {
        Device device = devices.get(deviceId);
        if (device == null || !numbers.get(device.numberId).user.equals(user)) {
            throw errors(404, "id", "is not a device of yours");
        }
        devices.remove(deviceId);
        pushes.remove(device.registrationId);
        return new JSONObject();
    }

    private JSONObject listMessages(String user, Map<String, List<String>> query, Map<String, String> headers)
            throws HttpError, JSONException {
        PhoneNumber number = numberOf(user, first(query, "phone_number_id"), "phone_number_id");
        int length = intParam(query, "length", MAX_PAGE_LENGTH);
        int offset = intParam(query, "offset", 0);
        long updatedAfter = intParam(query, "updated_after_id", 0);
        if (length < 0 || length > MAX_PAGE_LENGTH) {
            throw errors(422, "length", "must be between 0 and " + MAX_PAGE_LENGTH);
        }
        List<Message> matching = new ArrayList<>();
        for (Message m : messages) {
            if (m.numberId == number.id && m.lastUpdateId > updatedAfter) {
                matching.add(m);
            }
        }
        matching.sort((a, b) -> Long.compare(b.lastUpdateId, a.lastUpdateId));
        JSONArray page = new JSONArray();
        for (int i = offset; i < matching.size() && i < offset + length; i++) {
            page.put(matching.get(i).toJson());
        }
        headers.put("Pagination", new JSONObject().put("offset", offset).put("length", page.length())
                .put("total", matching.size()).toString());
        return new JSONObject().put("sms_messages", page);
    }

    /**
     * Answers with the message still pending, then hands it to the far end: it is delivered, or
     * fails when the far end is set to fail, and the number's devices get a push either way.
     */
    private JSONObject sendMessage(String user, JSONObject json) throws HttpError, JSONException {
        PhoneNumber number = numberOf(user, json.optString("phone_number_id", null), "phone_number_id");
        JSONObject sms = json.optJSONObject("sms_message");
        String text = (sms != null) ? sms.optString("text") : "";
        String destination = (sms != null) ? sms.optString("destination").replaceAll("[\\s()-]", "") : "";
        if (!number.smsEnabled) {
            throw errors(422, "phone_number", "has SMS turned off");
        }
        if (!destination.matches("\\+?[0-9]{3,15}")) {
            throw errors(422, "destination", "is not a phone number");
        }
        if (destination.startsWith("+") && !destination.startsWith("+1") && !number.internationalAllowed) {
            throw errors(422, "destination", "is international, which this number may not text");
        }
        if (text.trim().isEmpty()) {
            throw errors(422, "text", "can't be blank");
        }
        Message message = new Message(nextId++, number.id, number.did, destination, text);
        message.sendPending = true;
        messages.add(message);
        touch(message);
        JSONObject reply = new JSONObject().put("sms_messages", new JSONArray().put(message.toJson()));

        message.sendPending = false;
        String failure = failingDestinations.get(destination);
        if (failure != null) {
            message.sendFailedMessage = failure;
            touch(message);
            push(number.id, "send_sms_failed", "sent_ids", "", "failed_ids", String.valueOf(message.id),
                    "error_message", failure);
        } else {
            message.sentAt = new Date();
            touch(message);
            push(number.id, "sms_sent", "ids", String.valueOf(message.id));
        }
        return reply;
    }

    private JSONObject lookup(String user, Map<String, List<String>> query) throws JSONException {
        List<String> wantedNumbers = query.getOrDefault("phone_numbers[]", new ArrayList<>());
        List<String> wantedUsers = query.getOrDefault("usernames[]", new ArrayList<>());
        JSONArray users = new JSONArray();
        for (PhoneNumber n : numbers.values()) {
            if (wantedNumbers.contains(n.did) || wantedUsers.contains(n.user)) {
                users.put(new JSONObject().put("username", n.user).put("phone_number", n.did));
            }
        }
        return new JSONObject().put("users", users);
    }

    // ---------------------------------------------------------------------------------------
    // Tickets, numbers and parameters

    private String userOfQueryTicket(Map<String, List<String>> query) throws HttpError {
        return userOfTicket(first(query, "ticket"));
    }

    private String userOfBodyTicket(JSONObject json) throws HttpError {
        String b64 = json.optString("ticket");
        try {
            return userOfTicket(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw errors(401, "ticket", "is not valid");
        }
    }

    /** The user a ticket names, when it has not expired. */
    private String userOfTicket(String ticket) throws HttpError {
        try {
            JSONObject payload = new JSONObject(ticket).getJSONObject("payload");
            String user = payload.getJSONObject("identity").getString("username").toLowerCase(Locale.ROOT);
            if (payload.getLong("expiry") > System.currentTimeMillis()) {
                return user;
            }
        } catch (JSONException | NullPointerException e) {
            // falls through
        }
        throw errors(401, "ticket", "is not valid");
    }

    private List<PhoneNumber> numbersOf(String user) {
        return numbersByUser.getOrDefault(user, new ArrayList<>());
    }

    /** The user's number with that id; the user's first number when no id is given. */
    private PhoneNumber numberOf(String user, String id, String field) throws HttpError {
        for (PhoneNumber n : numbersOf(user)) {
            if (id == null || id.isEmpty() || String.valueOf(n.id).equals(id)) {
                return n;
            }
        }
        throw errors(422, field, "is not one of your numbers");
    }

    /** {"errors": {field: [message]}}, the body SmsError reads. */
    private static HttpError errors(int status, String field, String message) {
        try {
            return new HttpError(status, new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long idOf(String path) throws HttpError {
        try {
            return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            throw errors(404, "id", "is not a number");
        }
    }

    private static int intParam(Map<String, List<String>> query, String name, int fallback) throws HttpError {
        String value = first(query, name);
        try {
            return (value == null) ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw errors(422, name, "is not a number");
        }
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
