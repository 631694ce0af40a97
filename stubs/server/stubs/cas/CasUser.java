// Part of the stand-in for the CAS server (see CasStandInServer): one user of the phone system,
// with the state the CAS commands read and change. Tests get one from CasStandInServer.addUser()
// and set it up with the methods below; every method takes the server's lock.
package stubs.cas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CasUser {

    /** Bits of "msg-flags". */
    public static final int FLAG_HEARD = 0x0001;
    public static final int FLAG_URGENT = 0x0002;
    public static final int FLAG_EXTERN_ORIGIN = 0x0004;

    /** Voicemail folders ("vm-folder"). */
    public static final int FOLDER_NEW = 0;
    public static final int FOLDER_SAVED = 1;
    public static final int FOLDER_SENT = 2;
    public static final int FOLDER_DELETED = 3;

    /** Bits of "ext-props"/"actions". */
    public static final int ACTION_CHANGE_OWN_CHM = 0x4000;
    public static final int ACTION_EXTERNAL_ASSIGNMENT = 0x400;

    /** One message of the voicemail box. */
    public static final class Voicemail {
        final String msgId;
        final String senderName;
        final String senderNumber;
        final long durationMs;
        final long receivedAt;
        final String subject;
        int flags;
        int folder = FOLDER_NEW;
        byte[] audio;

        Voicemail(String msgId, String senderName, String senderNumber, long durationMs, long receivedAt,
                String subject, int flags) {
            this.msgId = msgId;
            this.senderName = senderName;
            this.senderNumber = senderNumber;
            this.durationMs = durationMs;
            this.receivedAt = receivedAt;
            this.subject = subject;
            this.flags = flags;
        }
    }

    /** One conference (meeting) the user hosts or is invited to. */
    static final class Conference {
        final String confId;
        final String name;
        final String hostName;
        final int type;
        final long startAt;
        final String location;
        final String url;
        final String extension;
        final String localNumber;
        final String code;
        final List<String> participantEmails = new ArrayList<>();
        boolean inProgress;

        Conference(String confId, String name, String hostName, int type, long startAt, String location,
                String url, String extension, String localNumber, String code) {
            this.confId = confId;
            this.name = name;
            this.hostName = hostName;
            this.type = type;
            this.startAt = startAt;
            this.location = location;
            this.url = url;
            this.extension = extension;
            this.localNumber = localNumber;
            this.code = code;
        }
    }

    private final CasStandInServer server;

    final String name;
    String domain;
    String password;
    final String extension;
    final String addressId;
    String fullName;
    String email;
    String mobileDn;
    boolean mobileAccessAllowed = true;
    int licenseTypeId = 1;
    String sipServerId = null;
    boolean mailboxOnline = true;
    boolean mayChangeChm = true;
    boolean mayAssignExternal = true;
    int chmMode = 0;
    final List<String[]> externalExtensions = new ArrayList<>();
    String externalNumber = null;
    boolean externalInUse = false;
    int missedCalls = 0;
    int loginCount = 0;
    final List<Voicemail> voicemails = new ArrayList<>();
    final List<String> playCalls = new ArrayList<>();

    CasUser(CasStandInServer server, String name, String password, String extension, String addressId) {
        this.server = server;
        this.name = name;
        this.password = password;
        this.extension = extension;
        this.addressId = addressId;
        this.fullName = name;
        this.email = name + "@example.com";
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    /** The user may also log in as domain\name. */
    public CasUser setDomain(String domain) {
        synchronized (server.lock) {
            this.domain = domain;
        }
        return this;
    }

    public CasUser setPassword(String password) {
        synchronized (server.lock) {
            this.password = password;
        }
        return this;
    }

    public CasUser setFullName(String fullName) {
        synchronized (server.lock) {
            this.fullName = fullName;
        }
        return this;
    }

    public CasUser setEmail(String email) {
        synchronized (server.lock) {
            this.email = email;
        }
        return this;
    }

    /** The number the server calls to play a voicemail on the phone ("MobileDN"). */
    public CasUser setMobileDn(String mobileDn) {
        synchronized (server.lock) {
            this.mobileDn = mobileDn;
        }
        return this;
    }

    /** "MCMAllowed": whether the user may use the mobile client. */
    public CasUser setMobileAccessAllowed(boolean allowed) {
        synchronized (server.lock) {
            this.mobileAccessAllowed = allowed;
        }
        return this;
    }

    /** An extension-only user has license type 2, others 1. */
    public CasUser setExtensionOnly(boolean extensionOnly) {
        synchronized (server.lock) {
            this.licenseTypeId = extensionOnly ? 2 : 1;
        }
        return this;
    }

    /** A mailbox on an external (SIP) voicemail server; null for the server's own mailbox. */
    public CasUser setExternalVoicemailServer(String sipServerId) {
        synchronized (server.lock) {
            this.sipServerId = sipServerId;
        }
        return this;
    }

    /** Taking the mailbox online tells the subscribed sessions ("vm/mbox-online-evt"). */
    public CasUser setMailboxOnline(boolean online) {
        synchronized (server.lock) {
            boolean wasOnline = mailboxOnline;
            mailboxOnline = online;
            if (online && !wasOnline) {
                server.queueMailboxOnline(this);
            }
        }
        return this;
    }

    public CasUser setMayChangeChm(boolean may) {
        synchronized (server.lock) {
            this.mayChangeChm = may;
        }
        return this;
    }

    public CasUser setMayAssignExternal(boolean may) {
        synchronized (server.lock) {
            this.mayAssignExternal = may;
        }
        return this;
    }

    /** One of the predefined external numbers ("ExternalExtension" list). */
    public CasUser addExternalExtension(String number, String label) {
        synchronized (server.lock) {
            externalExtensions.add(new String[] {number, label});
        }
        return this;
    }

    public CasUser addMissedCall() {
        synchronized (server.lock) {
            missedCalls++;
        }
        return this;
    }

    public int getMissedCalls() {
        synchronized (server.lock) {
            return missedCalls;
        }
    }

    public int getChmMode() {
        synchronized (server.lock) {
            return chmMode;
        }
    }

    /** The external number ("PSTNAnyphoneNumber"), or null if none was ever assigned. */
    public String getExternalNumber() {
        synchronized (server.lock) {
            return externalNumber;
        }
    }

    public boolean isExternalAssignmentInUse() {
        synchronized (server.lock) {
            return externalInUse;
        }
    }

    /** Number of CAS logins (/Login) of this user so far. */
    public int getLoginCount() {
        synchronized (server.lock) {
            return loginCount;
        }
    }

    /** "dest msg-id" of every vm/play call the server made, oldest first. */
    public List<String> getPlayCalls() {
        synchronized (server.lock) {
            return Collections.unmodifiableList(new ArrayList<>(playCalls));
        }
    }

    /**
     * Leaves a new voicemail in the user's box and tells the subscribed sessions. Returns its
     * msg-id.
     */
    public String addVoicemail(String senderName, String senderNumber, long durationMs, String subject,
            boolean urgent) {
        return addVoicemail(senderName, senderNumber, durationMs, subject, urgent, System.currentTimeMillis(), null);
    }

    /**
     * As above, received at the given time (ms since the epoch), with the audio to serve (null
     * makes a tone as long as the message).
     */
    public String addVoicemail(String senderName, String senderNumber, long durationMs, String subject,
            boolean urgent, long receivedAt, byte[] audio) {
        synchronized (server.lock) {
            String msgId = server.nextMessageId();
            int flags = urgent ? FLAG_URGENT : 0;
            if (!server.isInternalNumber(senderNumber)) {
                flags |= FLAG_EXTERN_ORIGIN;
            }
            Voicemail vm = new Voicemail(msgId, senderName, senderNumber, durationMs, receivedAt, subject, flags);
            vm.audio = audio;
            voicemails.add(vm);
            server.queueMessagesModified(this, Collections.singletonList(vm));
            return msgId;
        }
    }

    /** Whether the message is marked heard; throws if there is no such message. */
    public boolean isHeard(String msgId) {
        synchronized (server.lock) {
            return (voicemailOrThrow(msgId).flags & FLAG_HEARD) != 0;
        }
    }

    /** Folder of the message, or -1 once it was deleted for good. */
    public int getFolder(String msgId) {
        synchronized (server.lock) {
            Voicemail vm = voicemail(msgId);
            return vm == null ? -1 : vm.folder;
        }
    }

    /** Number of unheard messages in the new-messages folder. */
    public int getUnheardCount() {
        synchronized (server.lock) {
            return unheardCount();
        }
    }

    /**
     * Adds a conference hosted by this user; invitees are matched by e-mail address. Returns its
     * conf-id.
     */
    public String addConference(String name, long startAt, String location, boolean inProgress,
            String... participantEmails) {
        synchronized (server.lock) {
            String confId = server.nextConferenceId();
            String code = String.valueOf(1000000 + Integer.parseInt(confId) * 7919 % 9000000);
            Conference c = new Conference(confId, name, fullName, 1, startAt, location,
                    "http://" + server.getHost() + ":" + server.getPort() + "/conference/" + code,
                    extension, server.getConferenceNumber(), code);
            c.inProgress = inProgress;
            c.participantEmails.add(email);
            Collections.addAll(c.participantEmails, participantEmails);
            server.conferences.add(c);
            return confId;
        }
    }

    // ---- used by the server, under its lock ----

    Voicemail voicemail(String msgId) {
        for (Voicemail vm : voicemails) {
            if (vm.msgId.equals(msgId)) {
                return vm;
            }
        }
        return null;
    }

    private Voicemail voicemailOrThrow(String msgId) {
        Voicemail vm = voicemail(msgId);
        if (vm == null) {
            throw new IllegalArgumentException("No voicemail " + msgId + " for " + name);
        }
        return vm;
    }

    int unheardCount() {
        int n = 0;
        for (Voicemail vm : voicemails) {
            if (vm.folder == FOLDER_NEW && (vm.flags & FLAG_HEARD) == 0) {
                n++;
            }
        }
        return n;
    }

    int actions() {
        int actions = 0;
        if (mayChangeChm) {
            actions |= ACTION_CHANGE_OWN_CHM;
        }
        if (mayAssignExternal) {
            actions |= ACTION_EXTERNAL_ASSIGNMENT;
        }
        return actions;
    }

    /** Whether the login name (user-id, with or without domain) names this user. */
    boolean matchesLogin(String userId) {
        if (userId.equalsIgnoreCase(name)) {
            return true;
        }
        int slash = userId.indexOf('\\');
        return slash >= 0 && domain != null && userId.substring(0, slash).equalsIgnoreCase(domain)
                && userId.substring(slash + 1).equalsIgnoreCase(name);
    }
}
