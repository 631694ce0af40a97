// Part of the native-engine stand-in (see Engine): the provisioning and mobility server the
// engine's transactions (TransMgrApi) go to, with its own data: the users and their devices, the
// company directory, the server configuration it hands to a provisioned client (pointing the app
// at the CAS and video stand-ins on this machine when attached), the client version on offer and the
// log files clients upload. Every answer is computed from the request and this data. The server
// answers at getAddress() (and at its remote address once remote access is set up), and a
// provisioning request through the tunnel whatever address it names; a client configured for
// another server gets status 15, "no response".
// Its users are also the presence users (PresenceEngine) and the far ends of calls (CallEngine).
package stubs.engine;

import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.AbcTicketRsp;
import com.belneza.RADialer.jni.transmgr.DirectoryUserQueryRsp;
import com.belneza.RADialer.jni.transmgr.GetRacProvisionRsp;
import com.belneza.RADialer.jni.transmgr.ProvisioningRacAppRsp;
import com.belneza.RADialer.jni.transmgr.RacConfigRsp;
import com.belneza.RADialer.jni.transmgr.RacImageUrlRsp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.cas.CasStandInServer;
import stubs.videos.VideoStandInServer;

public final class EngineServer {

    // Provisioning return codes (TransMgrApi.RAMP_ProvisioningReturnCodeType__*).
    static final int OK = 0;
    static final int USER_NOT_FOUND = 1;
    static final int DEVICE_NOT_FOUND = 2;
    static final int USER_NOT_AUTHORIZED = 3;
    static final int INVALID_PASSWORD = 4;
    static final int INVALID_INPUT = 6;
    static final int CELL_NUMBER_NOT_UNIQUE = 10;
    static final int UNSPECIFIED_ERROR = 14;
    static final int NO_RESPONSE = 15;

    /** A phone of a user, as the server lists it. */
    public static final class Device {
        final String id;
        String label;
        String model;
        String cellNumber;
        boolean primary;

        Device(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getCellNumber() {
            return cellNumber;
        }

        public boolean isPrimary() {
            return primary;
        }
    }

    /** A user of the phone system: login, numbers, devices, presence and buddy list, mailbox. */
    public static final class Account {
        final String user;
        String password;
        final String extension;
        String fullName;
        String enterpriseNumber;
        String cellNumber;
        String email;
        String uri;
        boolean presenceEnabled = true;
        boolean clientDisabled = false;
        final List<Device> devices = new ArrayList<>();
        /** The Communicator (CAS) login the server uses to issue ABC tickets for this user. */
        String casLogin;
        String casPassword;
        // Presence as others see it.
        int imState = 0;
        int activity = -1;
        int location = -1;
        String note = "";
        String custom;
        // Buddy list kept on the server.
        final List<PresenceEngine.Group> groups = new ArrayList<>();
        final List<PresenceEngine.Buddy> buddies = new ArrayList<>();
        /** Users who asked to watch this user's presence, not yet answered. */
        final List<String> watcherRequests = new ArrayList<>();
        /** Chat messages this user received: {from uri, text}. */
        final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
        int voicemailCount;
        int voicemailNew;

        Account(String user, String password, String extension, String domain) {
            this.user = user;
            this.password = password;
            this.extension = extension;
            this.fullName = user;
            this.email = user + "@" + domain;
            this.uri = user + "@" + domain;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public String getExtension() {
            return extension;
        }

        public String getUri() {
            return uri;
        }

        public String getFullName() {
            return fullName;
        }

        public Account setPassword(String password) {
            this.password = password;
            return this;
        }

        public Account setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Account setEnterpriseNumber(String number) {
            this.enterpriseNumber = number;
            return this;
        }

        public Account setCellNumber(String number) {
            this.cellNumber = number;
            return this;
        }

        public Account setEmail(String email) {
            this.email = email;
            return this;
        }

        public Account setPresenceEnabled(boolean enabled) {
            this.presenceEnabled = enabled;
            return this;
        }

        /** A disabled client is refused its configuration (and deprovisioned by the app). */
        public Account setClientDisabled(boolean disabled) {
            this.clientDisabled = disabled;
            return this;
        }

        /** Adds a device the user already has, as another phone's provisioning leaves it. */
        public Device addDevice(String id, String label, boolean primary) {
            Device d = new Device(id);
            d.label = label;
            d.primary = primary;
            devices.add(d);
            return d;
        }

        public List<Device> getDevices() {
            return devices;
        }

        /** Adds a group to the user's buddy list; returns its id. */
        public synchronized short addGroup(String name) {
            short id = 1;
            for (PresenceEngine.Group g : groups) {
                id = (short) Math.max(id, g.id + 1);
            }
            groups.add(new PresenceEngine.Group(id, name));
            return id;
        }

        /** Puts another user on this user's buddy list, in the given groups. */
        public synchronized Account addBuddy(Account other, short... groupIds) {
            PresenceEngine.Buddy b = new PresenceEngine.Buddy(nextBuddyHandle(), other.uri, other.fullName, 2);
            System.arraycopy(groupIds, 0, b.groups, 0, Math.min(groupIds.length, b.groups.length));
            buddies.add(b);
            return this;
        }

        /** Buddies on the user's list, by uri. */
        public synchronized List<String> getBuddyUris() {
            List<String> uris = new ArrayList<>();
            for (PresenceEngine.Buddy b : buddies) {
                uris.add(b.uri);
            }
            return uris;
        }

        public int getImState() {
            return imState;
        }

        public String getNote() {
            return note;
        }

        int nextBuddyHandle() {
            int handle = 1;
            for (PresenceEngine.Buddy b : buddies) {
                handle = Math.max(handle, b.handle + 1);
            }
            return handle;
        }

        /** Chat messages this user received, oldest first: {from uri, text}. */
        public List<String[]> getReceivedMessages() {
            synchronized (received) {
                return new ArrayList<>(received);
            }
        }

        public List<String> getWatcherRequests() {
            return watcherRequests;
        }

        Device device(String id) {
            for (Device d : devices) {
                if (d.id.equals(id)) {
                    return d;
                }
            }
            return null;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String[]> directory = new ArrayList<>();
    private final List<String> uploadedLogs = new ArrayList<>();
    private final Map<String, String> configOverrides = new LinkedHashMap<>();
    private CasStandInServer cas;
    private VideoStandInServer videos;
    private String address = "127.0.0.1";
    private String localFqdn = "localhost";
    private String remoteAddress;
    private String remoteFqdn;
    private int remoteTcpPort = 443;
    private String domain = "example.com";
    private String serverVersion = "9.1.0";
    private String vmAccessNumber = "8000";
    private String supportNumber = "8800";
    private String bootstrapAddress;
    private String clientVersion;
    private String clientUrl;
    private int updatePriority = RacImageUrlRsp.RAMP_ProvisioningUpdatePriority__normal;
    private int maxDevices = 3;
    private boolean deviceOverwriteAllowed = true;
    private int maxDirectoryResults = 50;
    private int nextDeviceId = 1;
    private int configVersion = 1;
    /** The user and device this client provisioned as, until the app stores them. */
    private Account clientAccount;
    private Device clientDevice;

    // ---------------------------------------------------------------------------------------
    // Set-up

    public synchronized Account addAccount(String user, String password, String extension) {
        if (findUser(user) != null) {
            throw new IllegalArgumentException("user exists: " + user);
        }
        Account a = new Account(user, password, extension, domain);
        accounts.put(user.toLowerCase(Locale.ROOT), a);
        if (cas != null && cas.getUser(user) == null) {
            cas.addUser(user, password, extension).setFullName(a.fullName);
        }
        return a;
    }

    public synchronized Account getAccount(String user) {
        return findUser(user);
    }

    /**
     * Points the server configuration at this CAS stand-in; each user gets a CAS user of the same
     * name, password and extension where it has none.
     */
    public synchronized void attachCas(CasStandInServer casServer) {
        this.cas = casServer;
        for (Account a : accounts.values()) {
            if (casServer.getUser(a.user) == null) {
                casServer.addUser(a.user, a.password, a.extension).setFullName(a.fullName);
            }
        }
    }

    public synchronized CasStandInServer getCas() {
        return cas;
    }

    /** Points the server configuration's tutorial video index at this video stand-in. */
    public synchronized void attachVideos(VideoStandInServer videoServer) {
        this.videos = videoServer;
    }

    /** The address users type to provision against (default 127.0.0.1). */
    public synchronized String getAddress() {
        return address;
    }

    public synchronized void setAddress(String address) {
        this.address = address;
    }

    /** Allows remote access (the tunnel) at this address and port. */
    public synchronized void setRemoteAccess(String remoteAddress, String remoteFqdn, int tcpPort) {
        this.remoteAddress = remoteAddress;
        this.remoteFqdn = remoteFqdn;
        this.remoteTcpPort = tcpPort;
    }

    /** Whether the remote access is at that address (or name) and TCP port. */
    synchronized boolean remoteAccessAt(String address, long tcpPort) {
        return remoteAddress != null && tcpPort == remoteTcpPort && address != null
                && (address.equalsIgnoreCase(remoteAddress) || address.equalsIgnoreCase(remoteFqdn));
    }

    /** The image version of the server ("9.1.0"); 8 and above carry video, 9 and above Cosmo. */
    public synchronized void setServerVersion(String version) {
        this.serverVersion = version;
    }

    /** The client version the server offers, and where to get it. */
    public synchronized void offerClientVersion(String version, String url, int priority) {
        this.clientVersion = version;
        this.clientUrl = url;
        this.updatePriority = priority;
    }

    public synchronized void setMaxDevices(int max, boolean overwriteAllowed) {
        this.maxDevices = max;
        this.deviceOverwriteAllowed = overwriteAllowed;
    }

    /** Where the app finds the SMS service (the ABC bootstrapper), written into its config. */
    public synchronized void setBootstrapAddress(String bootstrapAddress) {
        this.bootstrapAddress = bootstrapAddress;
    }

    public synchronized void setVoicemailAccessNumber(String number) {
        this.vmAccessNumber = number;
    }

    /** A directory entry that is no user of this server (a contact of the company). */
    public synchronized void addDirectoryEntry(String userId, String fullName, String dirNum, String entNum,
            String email, String imAddress, String cellNum, String homeNum) {
        directory.add(new String[] {userId, fullName, dirNum, entNum, email, imAddress, cellNum, homeNum});
    }

    public synchronized void setMaxDirectoryResults(int max) {
        this.maxDirectoryResults = max;
    }

    /**
     * Changes one value of the server configuration (group as configMgr numbers them); the
     * client gets it with its next configuration request.
     */
    public synchronized void setServerConfig(int group, String name, String value) {
        configOverrides.put(group + "/" + name, value);
        configVersion++;
    }

    /** The log files clients uploaded: name, a newline, then the log lines. */
    public synchronized List<String> getUploadedLogs() {
        return new ArrayList<>(uploadedLogs);
    }

    // ---------------------------------------------------------------------------------------
    // Transactions

    synchronized ProvisioningRacAppRsp provisioningApp(String server, String user, String password, String ticket) {
        ProvisioningRacAppRsp rsp = Engine.make(ProvisioningRacAppRsp.class);
        Account a = findUser(user);
        int status = answers(server) || Engine.tunnelConnected() ? authenticate(a, password, ticket) : NO_RESPONSE;
        rsp.setStatus(status);
        rsp.setStatusReason(reason(status, server));
        if (status != OK) {
            return rsp;
        }
        rsp.setLocalAddr(address);
        rsp.setLocalFqdn(localFqdn);
        rsp.setRemoteAddr(remoteAddress);
        rsp.setRemoteFqdn(remoteFqdn);
        rsp.setRemoteTcpPort(remoteTcpPort);
        rsp.setCellNumber(a.cellNumber);
        rsp.setEntNum(a.enterpriseNumber);
        rsp.setDirNum(a.extension);
        rsp.setMaxAllowedDeviceCount(maxDevices);
        rsp.setDeviceOverwriteAllowed(deviceOverwriteAllowed);
        for (Device d : a.devices) {
            rsp.addDeviceListEntry(d.label, d.id, d.model, null, null, null, null, d.cellNumber, null, d.primary);
        }
        return rsp;
    }

    synchronized GetRacProvisionRsp provisionDevice(String server, String user, String password, String ticket,
            String dirNum, String mobile, String label, String deviceId, boolean primary) {
        GetRacProvisionRsp rsp = Engine.make(GetRacProvisionRsp.class);
        Account a = findUser(user);
        int status = answers(server) || Engine.tunnelConnected() ? authenticate(a, password, ticket) : NO_RESPONSE;
        String reason = reason(status, server);
        Device d = null;
        if (status == OK && dirNum != null && dirNum.length() > 0 && !dirNum.equals(a.extension)) {
            status = INVALID_INPUT;
            reason = "Directory number " + dirNum + " is not the user's extension " + a.extension;
        } else if (status == OK && mobile != null && mobile.length() > 0 && cellNumberOwner(mobile, a) != null) {
            status = CELL_NUMBER_NOT_UNIQUE;
            reason = "Cell number " + mobile + " belongs to " + cellNumberOwner(mobile, a).user;
        } else if (status == OK && (deviceId == null || deviceId.length() == 0)) {
            if (a.devices.size() >= maxDevices) {
                status = UNSPECIFIED_ERROR;
                reason = "User " + a.user + " already has " + maxDevices + " devices";
            } else {
                d = a.addDevice("D" + nextDeviceId++, label, a.devices.isEmpty());
            }
        } else if (status == OK) {
            d = a.device(deviceId);
            if (d == null) {
                status = DEVICE_NOT_FOUND;
                reason = "No device " + deviceId;
            } else if (!deviceOverwriteAllowed) {
                status = USER_NOT_AUTHORIZED;
                reason = "Devices may not be replaced";
                d = null;
            }
        }
        if (d != null) {
            d.label = label;
            d.model = label;
            d.cellNumber = mobile;
            if (primary) {
                for (Device other : a.devices) {
                    other.primary = false;
                }
                d.primary = true;
            }
            clientAccount = a;
            clientDevice = d;
            if (cas != null && a.casLogin == null && casLoginWorks(a.user, a.password)) {
                a.casLogin = a.user;
                a.casPassword = a.password;
            }
        }
        rsp.setStatus(status);
        rsp.setStatusReason(reason);
        return rsp;
    }

    /** The configuration request: writes the server configuration into the client's store. */
    synchronized RacConfigRsp configure(ConfigStore config) {
        RacConfigRsp rsp = Engine.make(RacConfigRsp.class);
        int status = reachable(config) ? OK : NO_RESPONSE;
        Account a = status == OK ? client(config) : null;
        Device d = a == null ? null : a == clientAccount ? clientDevice : a.device(config.getString(ConfigStore.COMMON,
                configParams.RA_S_RAMP_DEV_ID));
        String reason = reason(status, serverAddress(config));
        if (status == OK && a == null) {
            status = USER_NOT_FOUND;
            reason = "This client is provisioned for no user of this server";
        } else if (status == OK && d == null) {
            status = DEVICE_NOT_FOUND;
            reason = "This device is no longer listed for " + a.user;
        } else if (status == OK && a.clientDisabled) {
            status = USER_NOT_AUTHORIZED;
            reason = "The client is disabled for " + a.user;
            rsp.setClientDisabled(true);
        }
        if (status == OK) {
            writeConfig(config, a, d);
        }
        rsp.setStatus(status);
        rsp.setReason(reason);
        return rsp;
    }

    synchronized RacImageUrlRsp imageUrl(ConfigStore config, String currentVersion) {
        RacImageUrlRsp rsp = Engine.make(RacImageUrlRsp.class);
        boolean up = reachable(config);
        rsp.setStatus(up ? OK : NO_RESPONSE);
        rsp.setReason(up ? "OK" : reason(NO_RESPONSE, serverAddress(config)));
        if (up) {
            boolean newer = clientVersion != null && compareVersions(clientVersion, currentVersion) > 0;
            rsp.setUpdateAvailable(newer);
            rsp.setImageVersion(newer ? clientVersion : currentVersion);
            rsp.setImageUrl(newer ? clientUrl : null);
            rsp.setConfigVersion(Integer.toString(configVersion));
            rsp.setUpdatePriority(newer ? updatePriority : RacImageUrlRsp.RAMP_ProvisioningUpdatePriority__none);
        }
        return rsp;
    }

    synchronized DirectoryUserQueryRsp queryDirectory(ConfigStore config, String query) {
        DirectoryUserQueryRsp rsp = Engine.make(DirectoryUserQueryRsp.class);
        if (!reachable(config)) {
            rsp.setStatus(NO_RESPONSE);
            rsp.setReason(reason(NO_RESPONSE, serverAddress(config)));
            return rsp;
        }
        if (query == null || query.trim().isEmpty()) {
            rsp.setStatus(2);
            rsp.setReason("Invalid query");
            return rsp;
        }
        List<String[]> entries = new ArrayList<>();
        for (Account a : accounts.values()) {
            entries.add(new String[] {a.user, a.fullName, a.extension, a.enterpriseNumber, a.email, a.uri,
                    a.cellNumber, null});
        }
        entries.addAll(directory);
        String q = query.trim().toLowerCase(Locale.ROOT);
        int found = 0;
        for (String[] e : entries) {
            if (matches(e, q)) {
                if (++found <= maxDirectoryResults) {
                    rsp.addDirectoryUserEntry(e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7]);
                }
            }
        }
        rsp.setStatus(found > maxDirectoryResults ? 6 : OK);
        rsp.setReason(found > maxDirectoryResults ? "Too many results: " + found : "OK");
        return rsp;
    }

    synchronized AbcTicketRsp abcTicket(ConfigStore config) {
        AbcTicketRsp rsp = Engine.make(AbcTicketRsp.class);
        Account a = reachable(config) ? client(config) : null;
        if (a == null) {
            rsp.setCode(AbcTicketRsp.CasReturnCode_InvalidServer);
        } else if (cas == null) {
            rsp.setCode(AbcTicketRsp.CasReturnCode_Ok);
            rsp.setTicket(ticket(a.user));
        } else if (a.casLogin == null) {
            rsp.setCode(AbcTicketRsp.CasReturnCode_NeedCredential);
        } else if (!casLoginWorks(a.casLogin, a.casPassword)) {
            rsp.setCode(AbcTicketRsp.CasReturnCode_AuthFail);
        } else {
            rsp.setCode(AbcTicketRsp.CasReturnCode_Ok);
            rsp.setTicket(ticket(a.casLogin));
        }
        return rsp;
    }

    /** The user's CAS login, checked against the CAS stand-in: 0 kept, 5 refused. */
    synchronized int casPasswordUpdate(String user, String casLogin, String casPassword) {
        Account a = findUser(user);
        if (a == null) {
            return AbcTicketRsp.CasReturnCode_InvalidSession;
        }
        if (cas != null && !casLoginWorks(casLogin, casPassword)) {
            return AbcTicketRsp.CasReturnCode_AuthFail;
        }
        a.casLogin = casLogin;
        a.casPassword = casPassword;
        return AbcTicketRsp.CasReturnCode_Ok;
    }

    /** Changes a user's password when the old one is right (presence and ABC password change). */
    synchronized boolean changePassword(String user, String oldPassword, String newPassword) {
        Account a = findUser(user);
        if (a == null || !a.password.equals(oldPassword) || newPassword == null || newPassword.isEmpty()) {
            return false;
        }
        a.password = newPassword;
        if (cas != null && cas.getUser(a.user) != null) {
            cas.getUser(a.user).setPassword(newPassword);
            if (a.user.equalsIgnoreCase(a.casLogin)) {
                a.casPassword = newPassword;
            }
        }
        return true;
    }

    synchronized boolean uploadLog(ConfigStore config, String name, List<String> lines) {
        if (!reachable(config) || client(config) == null) {
            return false;
        }
        uploadedLogs.add(name + "\n" + String.join("\n", lines));
        return true;
    }

    /**
     * Leaves the client as a finished provisioning does: a new device for the user, the server
     * configuration, and the values the app writes itself afterwards (ProvisionActivity and
     * Provision), so that a test can start the service provisioned.
     */
    public synchronized void provisionClient(String user) {
        ConfigStore config = Engine.config();
        Account a = findUser(user);
        if (a == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        config.setString(ConfigStore.COMMON, configParams.RA_S_RASERVER_ADDRESS, address);
        GetRacProvisionRsp p = provisionDevice(address, user, a.password, null, null, a.cellNumber, "Robolectric", null,
                true);
        if (p.getStatus() != OK || configure(config).getStatus() != OK) {
            throw new IllegalStateException("cannot provision " + user + ": " + p.getStatusReason());
        }
        config.setInt(ConfigStore.COMMON, configParams.RA_APP_PROVISIONED, 1);
        config.setString(ConfigStore.COMMON, configParams.RA_S_RAMP_USR_ID, a.user);
        config.setString(ConfigStore.CALL_CONTROL, configParams.RA_S_CC_LINE1_NUMBER, a.extension);
        // As ProvisionActivity stores it: AxDevice.getPhoneNumber() gives "" for a phone without one.
        config.setString(ConfigStore.COMMON, configParams.RA_S_RAMP_DEV_CELLNUM, a.cellNumber == null ? "" : a.cellNumber);
        config.setString(ConfigStore.PE_ENGINE, configParams.RA_S_PE_USRER_NAME, a.user);
        // ProvisionActivity keeps the device's MAC address, the key of the app's encryption.
        Engine.callStatic("com.belneza.RADialer.jni.ax.AxDevice", "getMacAddress",
                org.robolectric.RuntimeEnvironment.getApplication());
        config.setString(ConfigStore.PE_ENGINE, configParams.RA_S_PE_USRER_PASSWORD,
                (String) Engine.callStatic("com.belneza.RADialer.jni.ax.AxUtils", "encryptData", a.password));
        config.setInt(ConfigStore.PE_ENGINE, configParams.RA_I_PE_USRER_PASSWORD_SAVE, 1);
        config.setInt(ConfigStore.PE_ENGINE, configParams.RA_I_PE_ENABLED, 1);
    }

    // ---------------------------------------------------------------------------------------
    // What the other parts ask

    Account findUser(String user) {
        return user == null ? null : accounts.get(user.toLowerCase(Locale.ROOT));
    }

    /** The user with that login name or e-mail address. */
    synchronized Account findByLogin(String login) {
        for (Account a : accounts.values()) {
            if (a.user.equalsIgnoreCase(login) || (a.email != null && a.email.equalsIgnoreCase(login))) {
                return a;
            }
        }
        return null;
    }

    /** Where the ABC (authentication) service of this server is. */
    synchronized String abcUrl() {
        return "https://" + address + "/abc";
    }

    synchronized Account findByUri(String uri) {
        for (Account a : accounts.values()) {
            if (a.uri.equalsIgnoreCase(uri) || a.user.equalsIgnoreCase(uri)) {
                return a;
            }
        }
        return null;
    }

    /** The user a dialled number reaches: extension, enterprise number or cell number. */
    synchronized Account findByNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        for (Account a : accounts.values()) {
            if (digits.equals(a.extension) || digits.equals(digitsOf(a.enterpriseNumber))
                    || digits.equals(digitsOf(a.cellNumber))) {
                return a;
            }
        }
        return null;
    }

    synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The user this client is provisioned for, or null. */
    synchronized Account client(ConfigStore config) {
        Account a = findUser(config.getString(ConfigStore.COMMON, configParams.RA_S_RAMP_USR_ID));
        return a != null ? a : clientAccount;
    }

    /** Whether the client's configured server is this one (directly or through the tunnel). */
    /** The server address the client is configured for. */
    private static String serverAddress(ConfigStore config) {
        return config.getString(ConfigStore.COMMON, configParams.RA_S_RASERVER_ADDRESS);
    }

    synchronized boolean reachable(ConfigStore config) {
        return answers(serverAddress(config)) || (Engine.tunnelConnected() && answers(config.getString(ConfigStore.COMMON,
                configParams.RA_S_RASERVER_REMOTE_ADDRESS)));
    }

    /** Whether the user's device is still listed, so that the line can register. */
    synchronized boolean deviceListed(ConfigStore config) {
        Account a = findUser(config.getString(ConfigStore.COMMON, configParams.RA_S_RAMP_USR_ID));
        return a != null && a.device(config.getString(ConfigStore.COMMON, configParams.RA_S_RAMP_DEV_ID)) != null;
    }

    synchronized String ticket(String login) {
        long now = System.currentTimeMillis();
        try {
            JSONObject payload = new JSONObject()
                    .put("identity", new JSONObject().put("username", login))
                    .put("created", now)
                    .put("renewBy", now + 30 * 60 * 1000L)
                    .put("expiry", now + 60 * 60 * 1000L);
            return new JSONObject().put("payload", payload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user a ticket of this server names, or null when it is malformed or expired. */
    synchronized Account ticketUser(String ticket) {
        try {
            JSONObject payload = new JSONObject(ticket).getJSONObject("payload");
            if (payload.getLong("expiry") < System.currentTimeMillis()) {
                return null;
            }
            String login = payload.getJSONObject("identity").getString("username");
            for (Account a : accounts.values()) {
                if (login.equalsIgnoreCase(a.user) || login.equalsIgnoreCase(a.casLogin)) {
                    return a;
                }
            }
        } catch (JSONException e) {
            // not a ticket
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------

    private boolean answers(String server) {
        return server != null && (server.equalsIgnoreCase(address) || server.equalsIgnoreCase(localFqdn)
                || server.equalsIgnoreCase(remoteAddress) || server.equalsIgnoreCase(remoteFqdn));
    }

    private int authenticate(Account a, String password, String ticket) {
        if (a == null) {
            return USER_NOT_FOUND;
        }
        if (ticket != null) {
            return ticketUser(ticket) == a ? OK : INVALID_PASSWORD;
        }
        return a.password.equals(password) ? OK : INVALID_PASSWORD;
    }

    private String reason(int status, String server) {
        switch (status) {
            case OK:
                return "OK";
            case USER_NOT_FOUND:
                return "User Not Found";
            case INVALID_PASSWORD:
                return "Invalid Password";
            case NO_RESPONSE:
                return "No response from server " + server;
            default:
                return "Error " + status;
        }
    }

    private Account cellNumberOwner(String mobile, Account except) {
        String digits = digitsOf(mobile);
        for (Account a : accounts.values()) {
            if (a == except) {
                continue;
            }
            for (Device d : a.devices) {
                if (digits.equals(digitsOf(d.cellNumber))) {
                    return a;
                }
            }
        }
        return null;
    }

    private static String digitsOf(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static boolean matches(String[] entry, String q) {
        for (String field : entry) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int cmp = Integer.compare(part(x, i), part(y, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("[^0-9]", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Checks a Communicator login the way the mobility server does: a SessionManager login. */
    private boolean casLoginWorks(String login, String password) {
        if (login == null || password == null) {
            return false;
        }
        StringBuilder jumbled = new StringBuilder("7f00");
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
            jumbled.append(String.format("%02x", b & 0xff));
        }
        try {
            URL url = new URL(cas.getBaseUrl() + "/sm_login/sm_login.asp?user-id=" + URLEncoder.encode(login, "UTF-8")
                    + "&password=" + jumbled + "&app-id=smr");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject reply = new JSONObject(body);
                return reply.optInt("error", -1) == 0 && reply.has("results")
                        && reply.getJSONArray("results").getJSONObject(0).optInt("error", -1) == 0;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void writeConfig(ConfigStore c, Account a, Device d) {
        final int cc = ConfigStore.CALL_CONTROL;
        final int cm = ConfigStore.COMM_MANAGER;
        final int common = ConfigStore.COMMON;
        final int pe = ConfigStore.PE_ENGINE;
        String adminBefore = c.getString(cc, configParams.RA_I_CC_REVERSEDIAL_ADMIN);
        String modeBefore = c.getString(cc, configParams.RA_I_CC_REVERSEDIAL_MODE);
        c.setString(common, configParams.RA_S_RAMP_CMN_IMGVERSION, serverVersion);
        c.setString(common, configParams.RA_S_RAMP_CMN_CFGVERSION, Integer.toString(configVersion));
        c.setString(common, configParams.RA_S_RAMP_DEV_ID, d.id);
        c.setString(common, configParams.RA_S_RAMP_DEV_LABEL, d.label);
        c.setString(common, configParams.RA_S_RAMP_USR_NAME, a.fullName);
        c.setString(common, configParams.RA_S_ABCSERVER_ADDRESS, abcUrl());
        c.setString(common, configParams.RA_S_BOOTSTRAPSERVER_ADDRESS, bootstrapAddress);
        c.setString(common, configParams.RA_S_SUPPORT_PHONE_NUMBER, supportNumber);
        c.setString(common, configParams.RA_S_SUPPORT_EMAIL_ADDRESS, "support@" + domain);
        c.setString(cc, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, a.enterpriseNumber);
        c.setString(cc, configParams.RA_S_CC_LINE1_EVM_NUMBER, vmAccessNumber);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING, 0);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE, a.cellNumber == null ? 0 : 1);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_ROAMING_CELLULAR_VOICE, 0);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VIDEO_WIFI, 1);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA, 1);
        c.setInt(cc, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING, 0);
        c.setInt(cc, configParams.RA_I_CC_DND_SUPPORTED, 1);
        c.setInt(cc, configParams.RA_I_CC_XFER_DESK_SUPPORTED, 1);
        c.setInt(cc, configParams.RA_I_CC_CALL_FWD_SUPPORTED, 1);
        c.setInt(cc, configParams.RA_I_CC_ENABLE_SIP_EMERGENCY, 0);
        c.setInt(cc, configParams.RA_I_CC_REVERSEDIAL_ADMIN, 0);
        c.setInt(cc, configParams.RA_I_CC_REVERSEDIAL_MODE, 2);
        c.setInt(cc, configParams.RA_S_PRIVATE_MODE, 0);
        c.setInt(cm, configParams.RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA, 1);
        c.setInt(cm, configParams.RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING, 0);
        c.setInt(cm, configParams.RA_I_COMM_SERV_ENABLE_VIDEO_CALL, 1);
        c.setInt(pe, configParams.RA_I_PE_ENABLE_USRE_PRESENCE, a.presenceEnabled ? 1 : 0);
        c.setInt(pe, configParams.RA_I_IM_HISTORY, 30);
        c.setInt(common, configParams.RA_I_AUTH_DIRECTORY, cas == null ? 0 : 1);
        c.setInt(ConfigStore.CAS, configParams.RA_S_BELNEZA_ENABLED, cas == null ? 0 : 1);
        c.setInt(ConfigStore.CAS, configParams.RA_S_BELNEZA_EXT_ONLY, 0);
        c.setInt(ConfigStore.CAS, configParams.RA_S_BELNEZA_EXTERNAL_VM, 0);
        if (cas != null) {
            c.setString(ConfigStore.CAS, configParams.RA_S_CAS_SERVER, cas.getHost());
            c.setString(ConfigStore.CAS, configParams.RA_S_CAS_SMLOGIN_PORT, Integer.toString(cas.getPort()));
            c.setString(ConfigStore.CAS, configParams.RA_S_CAS_PORT, Integer.toString(cas.getPort()));
            c.setString(ConfigStore.CAS, configParams.RA_S_CAS_SERVER_URL, cas.getBaseUrl());
        }
        if (videos != null) {
            c.setString(common, com.belneza.RADialer.TutorialVideosManager.INDEX_URL_KEY, videos.getIndexUrl());
        }
        for (Map.Entry<String, String> e : configOverrides.entrySet()) {
            int slash = e.getKey().indexOf('/');
            c.setString(Integer.parseInt(e.getKey().substring(0, slash)), e.getKey().substring(slash + 1), e.getValue());
        }
        reportChange(configParams.RA_I_CC_REVERSEDIAL_ADMIN, adminBefore, c.getString(cc, configParams.RA_I_CC_REVERSEDIAL_ADMIN));
        reportChange(configParams.RA_I_CC_REVERSEDIAL_MODE, modeBefore, c.getString(cc, configParams.RA_I_CC_REVERSEDIAL_MODE));
    }

    /** The engine tells the app about server changes to the reverse-dial keys. */
    private static void reportChange(String key, String before, String after) {
        if (before != null && after != null && !after.equals(before)) {
            Engine.post(0, () -> Engine.toCcApi("configUpdated", key, after));
        }
    }
}
