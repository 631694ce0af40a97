/*
 * Collects the Java side of the platform engine's presence and instant-messaging interface:
 * integer result codes, message-type numbers and enum-like constant groups shared with native
 * code, feature bit masks, and helpers that turn codes into names or Android string resource ids.
 * The instance methods are native calls reached through getInstance, which returns the PeApi held
 * by the running RegisterService, or null when no service is running. initialize resets every IM
 * session in IMDatabase and closes it, then calls initializeJni. The static getters read typed
 * results from a native payload given as a long handle, and ReleaseDataPointer takes such a handle
 * separately.
 */
package com.belneza.RADialer.jni.peEngine;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------

/**
 * This class contains objects and constants that are used when communicating with the platform
 * engine layer.
 */
public class PeApi {

    /**
     * Fixed group-slot count. PeApiBuddy sizes its group array to this value and fills the unused
     * slots with -1, so changing it changes the array length of every buddy built by those
     * constructors.
     */
    public static final int MAX_PEGROUPS = 20;

    /**
     * Result codes 0 to 13 form one contiguous range. peApiErrorToString maps each of them back to
     * its constant's name, so a new code needs a matching case there.
     */
    public static final int PE_API_SUCCESS = 0;

    public static final int PE_API_ERROR = 1;

    public static final int PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS = 2;

    public static final int PE_API_SERVICE_ERROR_PRESENCE = 3;

    public static final int PE_API_BAD_PARAM = 4;

    public static final int PE_API_SERVICE_FAILED = 5;

    public static final int PE_API_IM_ERROR = 6;
    public static final int PE_API_IM_SESSION_DONOT_EXISTS = 7;

    public static final int PE_API_SERVICE_ERROR_PASSWORD_REQUEST = 8;

    public static final int PE_API_MESSAGE_SENT_SUCCESS = 9;

    public static final int PE_API_MESSAGE_SENT_ERROR = 10;

    public static final int PE_API_IM_REMOVE_PARTICIPANT_ERROR = 11;

    public static final int PE_API_IM_REMOVED_BY_OTHER = 12;
    public static final int PE_API_UI_CANNOT_SEND_MESSAGE = 13;

    //PresentityManager's resource types (enResourceType)
    public static final int PEMSG_TYPE_PRESENSE_STATUS = 0;
    /**
     * Message type numbers run from 0 through 27 with no gaps. MSG_TYPE_POWER_STATE_CHANGE takes
     * 15 inside the same sequence despite its different prefix, so a new type must use 28 or above
     * to avoid colliding with an existing one.
     */
    public static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE = 1;
    public static final int PEMSG_TYPE_OWNER_PRESENTITY_INFO = 2;
    public static final int PEMSG_TYPE_PRESENTITY_INFO = 3;
    public static final int PEMSG_TYPE_PRESENTITY_INFO_LIST = 4;
    public static final int PEMSG_TYPE_BODY_ADD = 5;
    public static final int PEMSG_TYPE_BODY_REMOVE = 6;
    public static final int PEMSG_TYPE_BODY_MODIFY = 7;
    public static final int PEMSG_TYPE_BODY_RESET = 8;
    public static final int PEMSG_TYPE_BODY_LIST_OPERATION = 9;
    public static final int PEMSG_TYPE_GROUP_ADD = 10;
    public static final int PEMSG_TYPE_GROUP_REMOVE = 11;
    public static final int PEMSG_TYPE_GROUP_MODIFY= 12;
    public static final int PEMSG_TYPE_GROUP_RESET = 13;
    public static final int PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED = 14;
    public static final int MSG_TYPE_POWER_STATE_CHANGE = 15;
    public static final int PEMSG_TYPE_ERROR = 16;
    public static final int PEMSG_TYPE_PRESENSE_APPOINTMENT = 17;
    public static final int PEMSG_TYPE_PRESENSE_LOGIN = 18;
    public static final int PEMSG_TYPE_PRESENSE_LOGIN_START = 19;
    public static final int PEMSG_TYPE_PRESENSE_LOGOFF = 20;
    public static final int PEMSG_TYPE_WATCHERINFO = 21;
    public static final int PEMSG_TYPE_SEARCH = 22;
    public static final int PEMSG_TYPE_PRESENCE_ENABLE = 23;
    public static final int PEMSG_TYPE_PESERVICE = 24;
    public static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS = 25;
    public static final int PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID = 26;
    public static final int PEMSG_TYPE_GROUP_ADD_ID = 27;

    /**
     * Held as a String because the IM session methods below take session ids as String values;
     * compare it with equals, not ==.
     */
    public static final String IM_SESSION_CONNECTING_ID = "-2";

//---------------------------------------------------------------------------
// PE_API_ENUM values
//---------------------------------------------------------------------------

    public static int PE_ENUM_MASK( int x ) {
        // Turns an enum ordinal into a single-bit mask, e.g. x = 3 gives 1 << 3 = 8. Java uses
        // only the low five bits of an int shift count, so x = 32 wraps back to 1 and x = -1 gives
        // 1 << 31, the sign bit.
        return 1 << x;
    }
    /**
     * -1 has all 32 bits set in two's complement, so it contains every mask PE_ENUM_MASK can
     * produce.
     */
    public static final int PE_BASESUPPORT_MASK_ALL = -1;
    public static final int PE_STATUS_CLOSED = 0;
    public static final int PE_STATUS_OPEN = 1;

    /**
     * Each e-prefixed group below follows one pattern: real values count up from 0, a *Last entry
     * equals the number of values before it (here eacLast = 4 after four activities), and negative
     * values mark undefined, unknown or none.
     */
    public static final int eacCall = 0;
    public static final int eacConference = 1;
    public static final int eacMeeting = 2;
    public static final int eacOutOfOffice = 3;
    public static final int eacLast = 4;
    public static final int eacUndefined = -1;
    public static final int eacNone = -2;

    public static final int eaccPersonal = 0;
    public static final int eaccTeam = 1;
    public static final int eaccCompany = 2;
    public static final int eaccPublic = 3;
    public static final int eaccBlocked = 4;
    public static final int eaccLast = 5;
    public static final int eaccUndefined = -1;

    public static final int ecomComposing = 0;
    public static final int ecomIdle = 1;
    public static final int ecomLast = 2;
    public static final int ecomUnknown = -1;

    public static final int edvActive = 0;
    public static final int edvInactive = 1;
    public static final int edvAway = 2;
    public static final int edvLast = 3;
    public static final int edvUndefined = -1;

    public static final int elocHome = 0;
    public static final int elocWork = 1;
    public static final int elocRoad = 2;
    public static final int elocCustom = 3;
    public static final int elocReset = 4;
    public static final int elocUnknown = 5;
    public static final int elocLast = 6;
    public static final int elocUndefined = -1;

    public static final int eMail = 0;
    public static final int ePost = 1;
    public static final int eWork = 2;
    public static final int eCell = 3;
    public static final int eHome = 4;
    public static final int eOther = 5;
    public static final int eExt = 6;
    public static final int eSMS = 7;
    public static final int eIM = 8;
    public static final int eLast = 9;
    public static final int eUnknown = -1;

    /**
     * Names a contact type by its constant's identifier; eLast and eUnknown are named too. The
     * switch has no default, so any other value, such as 10 or -2, keeps the fallback string set
     * before it.
     */
    public static final String contactTypeToString(int eType) {
        String result = "(unrecongized)";
        switch (eType) {
            case eMail:
                result = "eMail";
                break;
            case ePost:
                result = "ePost";
                break;
            case eWork:
                result = "eWork";
                break;
            case eCell:
                result = "eCell";
                break;
            case eHome:
                result = "eHome";
                break;
            case eOther:
                result = "eOther";
                break;
            case eExt:
                result = "eExt";
                break;
            case eSMS:
                result = "eSMS";
                break;
            case eIM:
                result = "eIM";
                break;
            case eLast:
                result = "eLast";
                break;
            case eUnknown:
                result = "eUnknown";
                break;
        }
        return result;
    }

    public static final int eimAvailabe = 0;
    public static final int eimBusy = 1;
    public static final int eimMetting = 2;
    public static final int eimDND = 3;
    public static final int eimBRB = 4;
    public static final int eimAway = 5;
    public static final int eimOffline = 6;
    public static final int eimReset = 7;
    /**
     * eimLastSettable = 8 divides the states: values 0 to 7 sit below it, while eimInactive,
     * eimIncall and eimOutOfOffice sit above it, between it and eimLast = 12.
     */
    public static final int eimLastSettable = 8;

    public static final int eimInactive = 9;
    public static final int eimIncall = 10;
    public static final int eimOutOfOffice = 11;
    public static final int eimLast = 12;
    public static final int eimUndefined = -1;

    /**
     * Maps a presence state to an Android string resource id. Only eight states get their own
     * string: available, busy, do-not-disturb, away, be-right-back, offline, inactive and reset.
     * Every other value, eimMetting, eimIncall and eimOutOfOffice included, returns
     * R.string.undefined.
     */
    public static int stateToStringId(int eim) {
        int res = R.string.undefined;
        switch (eim) {
            case PeApi.eimAvailabe:
                res = R.string.available;
                break;
            case PeApi.eimBusy:
                res = R.string.busy;
                break;
            case PeApi.eimDND:
                res = R.string.do_not_disturb;
                break;
            case PeApi.eimAway:
                res = R.string.away;
                break;
            case PeApi.eimBRB:
                res = R.string.be_right_back;
                break;
            case PeApi.eimOffline:
                res = R.string.offline;
                break;
            case PeApi.eimInactive:
                res = R.string.inactive;
                break;
            // eimReset shares R.string.reset with elocReset in locationToStringId, so both show
            // the same text.
            case PeApi.eimReset:
                res = R.string.reset;
                break;
        }
        return res;
    }

    /**
     * Only eacCall, eacMeeting and eacOutOfOffice get their own string. eacConference, eacLast and
     * the negative values all return R.string.undefined, so a caller cannot tell those apart by
     * the returned id.
     */
    public static int activityToStringId(int eac) {
        int res = R.string.undefined;
        switch (eac) {
            case PeApi.eacCall:
                res = R.string.in_a_call;
                break;
            case PeApi.eacOutOfOffice:
                res = R.string.out_off_office;
                break;
            case PeApi.eacMeeting:
                res = R.string.in_a_meeting;
                break;
        }
        return res;
    }

    /**
     * Covers the six location values 0 to 5, e.g. elocRoad = 2 yields R.string.on_the_road.
     * elocLast = 6 and elocUndefined = -1 both return R.string.undefined.
     */
    public static int locationToStringId(int eloc) {
        int res = R.string.undefined;
        switch (eloc) {
            case PeApi.elocHome:
                res = R.string.home;
                break;
            case PeApi.elocWork:
                res = R.string.work;
                break;
            case PeApi.elocRoad:
                res = R.string.on_the_road;
                break;
            case PeApi.elocCustom:
                res = R.string.custom;
                break;
            case PeApi.elocReset:
                res = R.string.reset;
                break;
            case PeApi.elocUnknown:
                res = R.string.unknown;
                break;
        }
        return res;
    }

    /**
     * Unlike the other name helpers, this switch has a default, so every int yields a string.
     * Values 0 to 13 return their constant's name, e.g. 4 gives "PE_API_BAD_PARAM", while 14 or -1
     * gives "(unrecognized)".
     */
    public static String peApiErrorToString(int error_val) {
        String result;
        switch (error_val) {
            case PE_API_SUCCESS:
                result = "PE_API_SUCCESS";
                break;
            case PE_API_ERROR:
                result = "PE_API_ERROR";
                break;
            case PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS:
                result = "PE_API_SERVICE_ERROR_LOGIN_CREDENCIALS";
                break;
            case PE_API_SERVICE_ERROR_PRESENCE:
                result = "PE_API_SERVICE_ERROR_PRESENCE";
                break;
            case PE_API_BAD_PARAM:
                result = "PE_API_BAD_PARAM";
                break;
            case PE_API_SERVICE_FAILED:
                result = "PE_API_SERVICE_FAILED";
                break;
            case PE_API_IM_ERROR:
                result = "PE_API_IM_ERROR";
                break;
            case PE_API_IM_SESSION_DONOT_EXISTS:
                result = "PE_API_IM_SESSION_DONOT_EXISTS";
                break;
            case PE_API_SERVICE_ERROR_PASSWORD_REQUEST:
                result = "PE_API_SERVICE_ERROR_PASSWORD_REQUEST";
                break;
            case PE_API_MESSAGE_SENT_SUCCESS:
                result = "PE_API_MESSAGE_SENT_SUCCESS";
                break;
            case PE_API_MESSAGE_SENT_ERROR:
                result = "PE_API_MESSAGE_SENT_ERROR";
                break;
            case PE_API_IM_REMOVE_PARTICIPANT_ERROR:
                result = "PE_API_IM_REMOVE_PARTICIPANT_ERROR";
                break;
            case PE_API_IM_REMOVED_BY_OTHER:
                result = "PE_API_IM_REMOVED_BY_OTHER";
                break;
            case PE_API_UI_CANNOT_SEND_MESSAGE:
                result = "PE_API_UI_CANNOT_SEND_MESSAGE";
                break;
            default:
                result = "(unrecognized)";
                break;
        }
        return result;
    }


    public static final int eimsesIncoming = 0;
    public static final int eimsesConnecting = 1;
    public static final int eimsesAccepted = 2;
    public static final int eimsesConnected = 3;
    public static final int eimsesUpgraded = 4;
    public static final int eimsesTerminated = 5;
    public static final int eimsesMessage = 6;
    public static final int eimsesComposing = 7;
    public static final int eimsesEjectBuddy = 8;
    public static final int eimsesAddBuddy = 9;
    public static final int eimsesModerator = 10;
    public static final int eimsesInviteFailed = 11;
    public static final int eimsesMessageSent = 12;
    public static final int eimsesSuspending = 13;
    public static final int eimsesRemoveBuddyFailed = 14;
    public static final int eimsesLast = 15;
    public static final int eimsesUnknown = -1;

    /**
     * Names an IM session event or state. All 15 real values plus eimsesLast and eimsesUnknown are
     * covered; anything else, such as 16 or -2, keeps "(unrecognized)".
     */
    public static String eimses_str(int eimses) {
        String result = "(unrecognized)";
        switch (eimses) {
            case eimsesIncoming:
                result = "eimsesIncoming";
                break;
            case eimsesConnecting:
                result ="eimsesConnecting";
                break;
            case eimsesAccepted:
                result = "eimsesAccepted";
                break;
            case eimsesConnected:
                result = "eimsesConnected";
                break;
            case eimsesUpgraded:
                result = "eimsesUpgraded";
                break;
            case eimsesTerminated:
                result = "eimsesTerminated";
                break;
            case eimsesMessage:
                result = "eimsesMessage";
                break;
            case eimsesComposing:
                result = "eimsesComposing";
                break;
            case eimsesEjectBuddy:
                result = "eimsesEjectBuddy";
                break;
            case eimsesAddBuddy:
                result = "eimsesAddBuddy";
                break;
            case eimsesModerator:
                result = "eimsesModerator";
                break;
            case eimsesInviteFailed:
                result = "eimsesInviteFailed";
                break;
            case eimsesMessageSent:
                result = "eimsesMessageSent";
                break;
            case eimsesSuspending:
                result = "eimsesSuspending";
                break;
            case eimsesRemoveBuddyFailed:
                result = "eimsesRemoveBuddyFailed";
                break;
            case eimsesLast:
                result = "eimsesLast";
                break;
            case eimsesUnknown:
                result = "eimsesUnknown";
                break;
        }
        return result;
    }

    //string encoder function
    public static native String encodeString( String str );

    //--- App commands ---
    public static final int opLogin = 0;
    public static final int opLogout = 1;
    public static final int opAppStart = 2;
    public static final int opAppStop = 3;
    public static final int opCallStart = 4;
    public static final int opCallEnd = 5;
    public static final int opPowerOn = 6;
    public static final int opPowerOff = 7;
    public static final int opUpdate = 8;
    public static final int opSet = 9;

    //---------------------------------------------------------------------------
// Support Mask bit values
//mgntSupport
    public static final int sv_mgntDisable = 0;
    /**
     * Each feature takes its own bit, shown in hex in the trailing comments, so features combine
     * with | and are tested with &. sv_mgntDisable = 0 means no bit is set.
     */
    public static final int sv_mgntContact = 1 << 0;  //01
    public static final int sv_mgntGroup = 1 << 1;  //02
    public static final int sv_mgntPublish = 1 << 2;  //04
    public static final int sv_mgntSubscribe = 1 << 3;  //08
    public static final int sv_mgntSearch = 1 << 4;  //10
    public static final int sv_mgntIMBrodcast = 1 << 5;  //20
    public static final int sv_mgntIMJoinSession = 1 << 6;  //40
    public static final int sv_mgntIMSendMessage = 1 << 7;  //80
    public static final int sv_mgntIMChatState = 1 << 8;  //100
    public static final int sv_mgntIMMutiparty = 1 << 9;  //200

    /**
     * Bits 5 to 9 combined: 0x20 + 0x40 + 0x80 + 0x100 + 0x200 = 0x3E0 (992).
     */
    public static final int sv_mgntIM =
            sv_mgntIMBrodcast | sv_mgntIMJoinSession | sv_mgntIMSendMessage | sv_mgntIMChatState
            | sv_mgntIMMutiparty;

    /**
     * Bits 0 to 4 combined: 0x01 + 0x02 + 0x04 + 0x08 + 0x10 = 0x1F (31).
     */
    public static final int sv_mgntPresence = sv_mgntContact | sv_mgntGroup
            | sv_mgntPublish | sv_mgntSubscribe |sv_mgntSearch;

    /**
     * Union of the two disjoint groups: 0x1F | 0x3E0 = 0x3FF (1023), all ten feature bits. A new
     * bit is only part of this value if it is added to one of the two groups above.
     */
    public static final int sv_mgntALL = sv_mgntPresence | sv_mgntIM;

    //resource type
    public static final int qUnknown = -1;
    /**
     * PeApiBuddy.operation holds these codes. qUnknown = -1 matches the -1 that the default
     * PeApiBuddy constructor stores.
     */
    public static final int qAdd = 0;         /* To create a new resource */
    public static final int qDelete = 1;         /* To delete a resource */
    public static final int qModify = 2;         /* To modify the resource */
    public static final int qUpdate = 3;         /* To update the resource */
    public static final int qActivate = 4;         /* To activate/reject a new resource */
    public static final int qDeactivate = 5;
    public static final int qSubscribe = 6;        /* To subscribe a set of resources */


    /** Get the singleton instance of this class, or null if the service is not running. */
    public static PeApi getInstance() {
        // Starts as null so that a missing service yields null; callers must check the result
        // before use. When the service exists, its getPeApi result is returned as is.
        PeApi res = null;
        RegisterService service = RegisterService.getService();
        if (service != null) {
            res = service.getPeApi();
        }
        return res;
    }

    public native void initializeJni();

    public void initialize() {
        // The IMDatabase.getInstance() result is used without a null check, so the database must
        // be obtainable whenever initialize runs.
        IMDatabase imdb = IMDatabase.getInstance();
        imdb.resetAllIMSessions();
        imdb.closeDatabase();

        initializeJni();
    }

    //--- Start/Stop presapi
    public native int Start();
    /**
     * Like the other native calls here, each returns an int. peApiErrorToString gives the
     * constant's name when that int is one of the PE_API_* codes 0 to 13.
     */
    public native int Stop( boolean stopPresenceChannel );

    //--- Status, Group, Buddy management
    public native int SetStatus( int value );
    public native int SetExtendedStatus( int value, int activity,
                                         String note, int language );
    public native int AddGroup( PeApiGroup pGroup );
    public native int ModifyGroup( PeApiGroup pGroup );
    public native int DeleteGroup( int id );
    public native int AddBuddy( PeApiBuddy pBuddy  );
    public native int AddBuddys( List<PeApiBuddy> pBuddys );
    public native int ModifyBuddy( int id, int access );
    public native int ModifyBuddys( List<PeApiBuddy> pBuddys );
    /**
     * Takes a short[] of the same element type as PeApiBuddy.group, whose unused slots hold -1
     * when a buddy is built by its non-Parcel constructors.
     */
    public native int ModifyBuddyGroups( int id, short[] pGroup );
    public native int DeleteBuddy( int handle );
    public native int DeleteBuddys( List<PeApiBuddy> pBuddys );
    public native int AcceptBuddyAdd(String buddy_id, int handle);
    public native int AcceptBuddiesAdd(List<String> buddy_ids, int handle);
    public native int AddNote(String msg);
    public native int Search( String respParam );

    //--- Instant Messaging
    public native int PeApiStartIMSession(PeApiIMSession peApiIMSession );
    /**
     * Session ids are passed as String values, the same type as IM_SESSION_CONNECTING_ID.
     */
    public native int PeApiAcceptIMSession(String session_id );

    public native int PeApiSendIM( PeIMMessage peIMMessage );
    public native int PeApiTerminateIMSession( String im_session_id );
    public native int PeApiIMParticipants( String session_id, List<PeApiBuddy> pBuddys, boolean addBuddy );
    public native int PeApiComposingState( String im_session_id, int eimComposingType );

    //--- Subscription handling
    public native int ActivateBuddy( int handle );
    public native int DeactivateBuddy( int handle );

    //--- Worker function
    public native int EnumerateBuddies( List<PeApiBuddyOperation> intents );

    //--- Presapi Discovery Member functions
    public native PeApiDiscoveryInfo PeApiGetServices();
    /**
     * Takes a PeApiDiscoveryInfo, the same type that PeApiGetServices returns and
     * GetPeApiDiscoveryInfo reads from a payload.
     */
    public native void SetServices( PeApiDiscoveryInfo discoveryInfoAuthorizationCred );


    //--- Functions to extract different responses and data types
    //--- from PeApiPayload object.
    public static native ArrayList<PeApiPresenceData> GetListPeApiPresenceData( long pPayload );
    /**
     * Each getter is static and takes the payload as a plain long, so the compiler cannot check
     * that the getter called matches what the payload holds. The list getters return an ArrayList;
     * the others return a single object, String or int.
     */
    public static native ArrayList<PeApiAckData> GetListPeApiAckData( long pPayload );
    public static native PeApiPresenceData GetPeApiPresenceData( long pPayload );
    public static native PeApiDiscoveryInfo GetPeApiDiscoveryInfo( long pPayload );
    public static native PeIMMessage GetPeIMMessage( long pPayload );
    public static native PeApiIMSessionStatus GetPeApiIMSessionStatus( long pPayload );
    public static native PeApiGroup GetPeApiGroup( long pPayload );
    public static native PeApiBuddy GetPeApiBuddy( long pPayload );
    public static native ArrayList<PeApiBuddy> GetListPeApiBuddy( long pPayload );
    public static native PeError GetPeError( long pPayload );
    public static native String GetStringValue( long pPayload );
    public static native int GetIntValue( long pPayload );

    //--- Release of native data
    public static native void ReleaseDataPointer( int req_type, long pRelease,
                                           boolean is_app_created );

}
