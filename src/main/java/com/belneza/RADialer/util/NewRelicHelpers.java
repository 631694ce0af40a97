/*
 * Turns app configuration and user actions into New Relic analytics. applyGlobalAttributes reads
 * user, line and server values from configMgr and sets them as session-wide attributes. Each
 * static recorder builds a fresh attribute map for one custom event and passes it to
 * NewRelic.recordEvent. Most identifying strings, such as phone numbers, URLs, message text and
 * IDs, are sent through anonymize, so they arrive as hex hash codes rather than raw text. Integer
 * codes are sent both as the raw number and as a readable label from one of the private switch
 * lookups. The only mutable shared state is lastVoipUrl.
 */
package com.belneza.RADialer.util;

import com.newrelic.agent.android.NewRelic;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only helper; every method works on the New Relic agent's process-wide state, so callers
 * need no instance.
 */
public class NewRelicHelpers {

    public static final String NEWRELIC_APPLICATION_TOKEN = "YOUR_NEWRELIC_APPLICATION_TOKEN";

    // Global Attributes
    private static final String NR_ATTR_APP_BUILD_CONFIGURATION = "appBuildConfiguration";
    private static final String NR_ATTR_USERNAME = "username";
    private static final String NR_ATTR_ENTERPRISE_PHONE_NUMBER = "enterprisePhoneNumber";
    private static final String NR_ATTR_ENTERPRISE_EXTENSION = "enterpriseExtension";
    private static final String NR_ATTR_CELL_PHONE_NUMBER = "cellPhoneNumber";
    private static final String NR_ATTR_SMR_IP_ADDRESS = "smrIpAddress";
    private static final String NR_ATTR_SMR_DEVICE_ID = "smrDeviceId";
    private static final String NR_ATTR_SMR_VERSION = "smrVersion";
    private static final String NR_ATTR_IS_PRIMARY_DEVICE = "isPrimaryDevice";
    private static final String NR_ATTR_IS_COMMUNICATOR_CONTROLLED_DEVICE = "isCommunicatorControlledDevice";
    private static final String NR_ATTR_USER_GUID = "userGuid";

    // Custom Event Names
    private static final String NR_EVENT_PROVISION_SUCCEEDED = "ProvisionSucceeded";
    private static final String NR_EVENT_CANCEL_UPDATE_NEW_APP = "CancelUpdateNewApp";
    private static final String NR_EVENT_ACCEPT_UPDATE_NEW_APP = "AcceptUpdateNewApp";
    private static final String NR_EVENT_ACCEPT_UPDATE_NEW_APP_FROM_MENU = "AcceptUpdateNewAppFromMenu";
    private static final String NR_EVENT_CALL_ATTEMPT = "CallAttempt";
    private static final String NR_EVENT_SEND_MESSAGE_ATTEMPT = "SendMessageAttempt";
    private static final String NR_EVENT_SET_CHM_ATTEMPT = "SetCallHandlingModeAttempt";
    private static final String NR_EVENT_SET_EA_ATTEMPT = "SetExternalAssignmentAttempt";
    private static final String NR_EVENT_SET_USE_NATIVE_DIALER = "SetUseNativeDialer";
    private static final String NR_EVENT_OPEN_SETTINGS = "OpenSettings";
    private static final String NR_EVENT_SEARCH = "SearchAttempt";
    private static final String NR_EVENT_OPEN_VOICEMAIL_ATTEMPT = "OpenVoicemailAttempt";
    private static final String NR_EVENT_PLAY_VOICEMAIL_ATTEMPT = "PlayVoicemailAttempt";
    private static final String NR_EVENT_CSTA_ATTEMPT = "CstaAttempt";


    // Custom Event Attribute Names
    private static final String NR_ATTR_CONNECTION_TYPE = "connectionType";
    private static final String NR_ATTR_PROVISIONING_TYPE = "provisioningType";
    private static final String NR_ATTR_UI_ORIGIN = "uiOrigin";
    private static final String NR_ATTR_TEXT_VALUE = "textValue";
    private static final String NR_ATTR_CONVERSATION_ID = "conversationId";
    private static final String NR_ATTR_DESTINATION_PHONE_NUMBER = "destinationPhoneNumber";
    private static final String NR_ATTR_NUMBER_VALUE = "numberValue";
    private static final String NR_ATTR_BOOLEAN_VALUE = "booleanValue";
    private static final String NR_ATTR_MESSAGE_ID = "messageId";
    private static final String NR_ATTR_URL = "url";
    private static final String NR_ATTR_CALL_ROUTE = "callRoute";

    /**
     * Holds the most recent non-null URL passed to one of the five URL-based call-attempt
     * recorders. The number-based call recorders leave it unchanged, and a null URL does not clear
     * it.
     */
    private static String lastVoipUrl = null;
    private static String lastPerson = null;

    /**
     * Clearing first matters: if a config value has changed, or is now null, the old attribute is
     * already gone before the new values are set. Every attribute set earlier is removed,
     * including any set by other code, and only this class's global set is put back.
     */
    public static void resetGlobalAttributes() {
        NewRelic.removeAllAttributes();
        applyGlobalAttributes();
    }


    /**
     * Reads every value again from configMgr on each call, so it reflects the configuration at the
     * time of the call. It must run after configMgr is loaded for the values to be meaningful.
     */
    public static void applyGlobalAttributes() {
        AxLog.d("NewRelicHelpers.applyGlobalAttributes() BuildConfig.DEBUG:false");
        // The build configuration attribute is always the fixed text "release", whatever build is
        // running.
        NewRelic.setAttribute(NR_ATTR_APP_BUILD_CONFIGURATION, "release");

        // The raw username is kept in a local variable because createGloballyUniqueUserId needs
        // the unhashed value. Only the hashed form is sent as an attribute.
        String username = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        NewRelic.setAttribute(NR_ATTR_USERNAME, anonymize(username));

        String enterprisePhoneNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER);
        NewRelic.setAttribute(NR_ATTR_ENTERPRISE_PHONE_NUMBER, anonymize(enterprisePhoneNumber));

        String enterpriseExtension = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
        NewRelic.setAttribute(NR_ATTR_ENTERPRISE_EXTENSION, anonymize(enterpriseExtension));

        String cellPhoneNumber = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM);
        NewRelic.setAttribute(NR_ATTR_CELL_PHONE_NUMBER, anonymize(cellPhoneNumber));

        String smrPublicIp = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
        NewRelic.setAttribute(NR_ATTR_SMR_IP_ADDRESS, anonymize(smrPublicIp));

        String smrDeviceId = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_ID);
        NewRelic.setAttribute(NR_ATTR_SMR_DEVICE_ID, anonymize(smrDeviceId));

        // The server image version is sent as-is, unlike the other string values here.
        String smrVersion = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION);
        NewRelic.setAttribute(NR_ATTR_SMR_VERSION, smrVersion);

        // The int cast turns the configMgr value into an int before it is sent, so the attribute
        // carries that number as is, not as a true or false value.
        int isPrimaryDevice = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY);
        NewRelic.setAttribute(NR_ATTR_IS_PRIMARY_DEVICE, isPrimaryDevice);

        int isCommControlledDevice = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE);
        NewRelic.setAttribute(NR_ATTR_IS_COMMUNICATOR_CONTROLLED_DEVICE, isCommControlledDevice);

        // Takes the four raw values read above, not their anonymized forms, so the GUID depends on
        // the same inputs as the separate username, IP, phone number and extension attributes.
        String guid = createGloballyUniqueUserId(username, smrPublicIp, enterprisePhoneNumber, enterpriseExtension);
        NewRelic.setAttribute(NR_ATTR_USER_GUID, guid);
    }

    /**
     * Builds a four-part ID from the String.hashCode of each input, each printed as eight
     * zero-padded hex digits. A null input counts as hash 0. Example: username "abc" (hash 96354)
     * with the other three null gives "00017862-00000000-00000000-00000000". Because the first
     * part uses the same hash as anonymize(username), it equals the username attribute padded to
     * eight digits.
     */
    private static String createGloballyUniqueUserId(String username, String SMRPublicIP, String enterprisePhoneNumber, String enterpriseExtension) {
        int userNameHashCode = 0;
        int smrIpHashCode = 0;
        int phoneNumberHashCode = 0;
        int extensionHashCode = 0;

        if(username != null) {
            userNameHashCode = username.hashCode();
        }

        if(SMRPublicIP != null) {
            smrIpHashCode = SMRPublicIP.hashCode();
        }

        if(enterprisePhoneNumber != null) {
            phoneNumberHashCode = enterprisePhoneNumber.hashCode();
        }

        if(enterpriseExtension != null) {
            extensionHashCode = enterpriseExtension.hashCode();
        }

        // With %08x, a negative hash prints as its 32-bit two's-complement form (-1 becomes
        // ffffffff), so each part is always exactly eight characters.
        return String.format("%08x-%08x-%08x-%08x", userNameHashCode, smrIpHashCode, phoneNumberHashCode, extensionHashCode);
    }


    /**
     * Replaces a string with its hashCode in lowercase hex, without padding. Example: "abc" has
     * hash 96354, so the result is "17862". Equal inputs always give equal outputs, so values can
     * still be grouped and counted, and different inputs can collide. A negative hash shows as
     * eight hex digits, for example "ffffffff" for -1.
     */
    private static String anonymize(String s) {
        // Null passes through as null, so callers that need the attribute left out check for null
        // before calling.
        if (s == null)
            return null;
        else
            return String.format("%x", s.hashCode());
    }

    /**
     * These three update-prompt events carry an empty attribute map, so only the event name tells
     * them apart.
     */
    public static void recordUpdateAppAttemptCancel() {
        NewRelic.recordEvent(NR_EVENT_CANCEL_UPDATE_NEW_APP, new HashMap<String, Object>());
    }

    public static void recordUpdateAppAttemptAccept() {
        NewRelic.recordEvent(NR_EVENT_ACCEPT_UPDATE_NEW_APP, new HashMap<String, Object>());
    }

    public static void recordUpdateAppAttemptAcceptFromMenu() {
        NewRelic.recordEvent(NR_EVENT_ACCEPT_UPDATE_NEW_APP_FROM_MENU, new HashMap<String, Object>());
    }

    /**
     * The URL is optional and is left out when null. The connection and provisioning types are
     * always present, mapped from the two flags, for example isRemote=false and isReprovision=true
     * give "local" and "reprovision".
     */
    public static void recordSuccessfulProvisioning(String url, boolean isRemote, boolean isReprovision) {

        Map<String, Object> attributes = new HashMap<>();
        if(url != null)
            attributes.put(NR_ATTR_URL, anonymize(url));
        attributes.put(NR_ATTR_CONNECTION_TYPE, isRemote ? "remote" : "local");
        attributes.put(NR_ATTR_PROVISIONING_TYPE, isReprovision ? "reprovision" : "initial");
        NewRelic.recordEvent(NR_EVENT_PROVISION_SUCCEEDED, attributes);
    }

    /**
     * The five URL-based call recorders share one pattern: a null URL records nothing at all.
     * Otherwise they send the origin label and the hashed URL, then store the raw URL in
     * lastVoipUrl. The field is written only after the event is recorded.
     */
    public static void recordCallAttemptFromMeetingReminder(String url) {
        Map<String, Object> attributes = new HashMap<>();
        if(url != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "meetingReminder");
            attributes.put(NR_ATTR_URL, anonymize(url));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
            lastVoipUrl = url;
        }
    }

    public static void recordCallAttemptFromTodayScreen(String url) {
        Map<String, Object> attributes = new HashMap<>();
        if(url != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "todayScreen");
            attributes.put(NR_ATTR_URL, anonymize(url));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
            lastVoipUrl = url;
        }
    }

    public static void recordCallAttemptFromCalendarEventDetailScreen(String url) {
        Map<String, Object> attributes = new HashMap<>();
        if(url != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "eventDetailScreen");
            attributes.put(NR_ATTR_URL, anonymize(url));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
            lastVoipUrl = url;
        }
    }

    public static void recordCallAttemptFromMeetingsSearch(String url) {
        Map<String, Object> attributes = new HashMap<>();
        if(url != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "meetingsSearch");
            attributes.put(NR_ATTR_URL, anonymize(url));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
            lastVoipUrl = url;
        }
    }

    public static void recordCallAttemptFromMissedCallNotification(String url) {
        Map<String, Object> attributes = new HashMap<>();
        if(url != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "missedCallNotification");
            attributes.put(NR_ATTR_URL, anonymize(url));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
            lastVoipUrl = url;
        }
    }

    /**
     * The number-based call recorders all send CallAttempt with a screen-specific uiOrigin and the
     * hashed destination. A null destination skips the event entirely, and lastVoipUrl is not
     * touched.
     */
    public static void recordCallAttemptFromRecentCallsScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "recentCallsScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromRecentCallDetailScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "recentCallDetailScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromContactListScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "contactListScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    /**
     * This overload adds a callRoute attribute, the text CcApi.callRoutingToText returns for the
     * routing code. Apart from that it matches the one-argument version with the same origin
     * label.
     */
    public static void recordCallAttemptFromContactListScreen(String dest, int callRouting) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "contactListScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromDetailContactScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "contactDetailsScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromFavoritesListScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "favoritesListScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromFavoritesListScreen(String dest, int callRouting) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "favoritesListScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromVoicemailScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "voicemailScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromConversationScreen(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "conversationScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromUACSTAEvent(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            // The origin label here is "csta", the same word recordCstaAttempt's event name uses,
            // but this sends a CallAttempt event, not a CstaAttempt event.
            attributes.put(NR_ATTR_UI_ORIGIN, "csta");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromReverseDialNotificationDialog(String dest, int callRouting){
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "reverseDialNotificationDialog");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromDialer(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "dialerScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromSupportScreen(String dest, int callRouting){
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "supportScreen");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptFromCallUsingPopUp(String dest, int callRouting){
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_UI_ORIGIN, "callUsingPopUp");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttemptToEnterpriseVoicemail(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            // Although this records a call to voicemail, the origin label marks the button, and
            // the destination is hashed like any other number.
            attributes.put(NR_ATTR_UI_ORIGIN, "voiceMailButton");
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    /**
     * A CallAttempt with no uiOrigin attribute at all, for callers that have no screen to report.
     */
    public static void recordCallAttempt(String dest) {
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    public static void recordCallAttempt(String dest, int callRouting){
        Map<String, Object> attributes = new HashMap<>();
        if(dest != null) {
            attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(dest));
            attributes.put(NR_ATTR_CALL_ROUTE, CcApi.callRoutingToText(callRouting));
            NewRelic.recordEvent(NR_EVENT_CALL_ATTEMPT, attributes);
        }
    }

    /**
     * Unlike the call recorders, the send-message recorders always record the event. A null
     * argument only leaves out the matching attribute, so every attempt is counted even when no
     * text is given.
     */
    public static void recordSendMessageAttemptFromNewConversationScreen(String text) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "newConversationScreen");
        if(text != null)
            attributes.put(NR_ATTR_TEXT_VALUE, anonymize(text));
        NewRelic.recordEvent(NR_EVENT_SEND_MESSAGE_ATTEMPT, attributes);
    }

    /**
     * Each optional field is checked on its own, so an event can carry the conversation ID, the
     * text, both, or neither, alongside the fixed origin.
     */
    public static void recordSendMessageAttemptFromConversationScreen(String conversationId, String text) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "conversationScreen");
        if(conversationId != null)
            attributes.put(NR_ATTR_CONVERSATION_ID, anonymize(conversationId));
        if(text != null)
            attributes.put(NR_ATTR_TEXT_VALUE, anonymize(text));
        NewRelic.recordEvent(NR_EVENT_SEND_MESSAGE_ATTEMPT, attributes);
    }

    /**
     * Labels call-handling codes as the availability screen names them. The same number can mean
     * different labels here and in chmAsText: 1 is "available" here but "standard" there, 4 is
     * "vacation" here but "extendedAbsence" there, and 6 ("doNotDisturb") exists only here. Any
     * code not listed becomes "unknown".
     */
    private static String availabilityStateAsText(int chm){
        String chmAsText = null;

        switch (chm) {
            case 1:
                chmAsText = "available";
                break;
            case 2:
                chmAsText = "inAMeeting";
                break;
            case 4:
                chmAsText = "vacation";
                break;
            case 6:
                chmAsText = "doNotDisturb";
                break;
            case 3:
                chmAsText = "outOfOffice";
                break;
            case 5:
                chmAsText = "custom";
                break;
            default:
                chmAsText = "unknown";
                break;
        }
        return chmAsText;
    }

    /**
     * Labels call-handling codes for the call-handling-mode screen. Codes outside 1 to 5 give
     * "unknown", so 6 is "unknown" here even though availabilityStateAsText names it.
     */
    private static String chmAsText(int chm){
        String chmAsText = null;

        switch (chm) {
            case 1:
                chmAsText = "standard";
                break;
            case 2:
                chmAsText = "inAMeeting";
                break;
            case 3:
                chmAsText = "outOfOffice";
                break;
            case 4:
                chmAsText = "extendedAbsence";
                break;
            case 5:
                chmAsText = "custom";
                break;
            default:
                chmAsText = "unknown";
                break;
        }
        return chmAsText;
    }


    /**
     * The raw code goes into numberValue next to the label, so events with an "unknown" label
     * still keep the exact value sent.
     */
    public static void recordSetCallHandlingModeAttemptFromAvailabilityStateScreen(int chm) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "availabilityStateScreen");
        attributes.put(NR_ATTR_TEXT_VALUE, availabilityStateAsText(chm));
        attributes.put(NR_ATTR_NUMBER_VALUE, chm);
        NewRelic.recordEvent(NR_EVENT_SET_CHM_ATTEMPT, attributes);

    }

    /**
     * Uses the same event name and attribute keys as the availability-screen variant, so uiOrigin
     * is the only field that shows which label table produced textValue.
     */
    public static void recordSetCallHandlingModeAttemptFromChmScreen(int chm) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "chmScreen");
        attributes.put(NR_ATTR_TEXT_VALUE, chmAsText(chm));
        attributes.put(NR_ATTR_NUMBER_VALUE, chm);
        NewRelic.recordEvent(NR_EVENT_SET_CHM_ATTEMPT, attributes);

    }

    /**
     * The raw type is always recorded. Type 2 is labeled "external" and is the only case that
     * sends the phone number, hashed and only when non-null. Type 0 is "primary". Any other value,
     * including 1, is labeled "unknown", and its phone number is dropped.
     */
    public static void recordSetEaAttemptFromEaScreen(int type, String phoneNumber) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "eaScreen");
        attributes.put(NR_ATTR_NUMBER_VALUE, type);
        switch(type) {
            case 2:
                attributes.put(NR_ATTR_TEXT_VALUE, "external");
                if(phoneNumber != null)
                    attributes.put(NR_ATTR_DESTINATION_PHONE_NUMBER, anonymize(phoneNumber));
                break;
            case 0:
                attributes.put(NR_ATTR_TEXT_VALUE, "primary");
                break;
            default:
                attributes.put(NR_ATTR_TEXT_VALUE, "unknown");
                break;
        }
        NewRelic.recordEvent(NR_EVENT_SET_EA_ATTEMPT, attributes);

    }

    /**
     * The flag is sent as a boolean attribute unchanged; the event is recorded for both true and
     * false.
     */
    public static void recordSetUseNativeDialerfromSetupSettingsScreen(boolean flag){
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "setupSettingsScreen");
        attributes.put(NR_ATTR_BOOLEAN_VALUE, flag);
        NewRelic.recordEvent(NR_EVENT_SET_USE_NATIVE_DIALER, attributes);
    }

    /**
     * The setting name is sent without hashing and without a null check, unlike the search query
     * and message text.
     */
    public static void recordOpenSettingsFromGlobalSearchScreen(String name) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "globalSearchScreen");
        attributes.put(NR_ATTR_TEXT_VALUE, name);
        NewRelic.recordEvent(NR_EVENT_OPEN_SETTINGS, attributes);
    }

    /**
     * The query is hashed, so identical searches can be grouped and counted without the text being
     * sent. A null query still records the event, without textValue.
     */
    public static void recordSearchEnterpriseDirectoryAttempt(String query) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "searchEnterpriseDirectoryButton");
        if(query != null)
            attributes.put(NR_ATTR_TEXT_VALUE, anonymize(query));
        NewRelic.recordEvent(NR_EVENT_SEARCH, attributes);
    }


    /**
     * The only attribute is the fixed origin. The event marks that the voicemail screen was opened
     * from a notification, with no message details.
     */
    public static void recordOpenVoicemailScreenFromVoicemailNotification() {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "voicemailNotification");
        NewRelic.recordEvent(NR_EVENT_OPEN_VOICEMAIL_ATTEMPT, attributes);
    }

    /**
     * Reuses the connectionType key, which the provisioning event fills with "remote" or "local",
     * for a different pair of values: true gives "streaming" and false gives "call-back".
     */
    public static void recordPlayVoicemailAttemptFromVoicemailScreen(String id, boolean isVoIPCall) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_UI_ORIGIN, "voicemailScreen");
        if(id != null)
            attributes.put(NR_ATTR_MESSAGE_ID, anonymize(id));
        attributes.put(NR_ATTR_CONNECTION_TYPE, isVoIPCall ? "streaming" : "call-back");
        NewRelic.recordEvent(NR_EVENT_PLAY_VOICEMAIL_ATTEMPT, attributes);
    }


    /**
     * Maps CSTA action codes 0 to 6 to names, for example 4 gives "singleStepTransferCall". Any
     * other value, such as 7 or a negative number, gives "unrecognized".
     */
    private static String cstaActionString(int value) {
        String actionString = null;

        switch (value) {
            case 0:
                actionString = "makeCall";
                break;
            case 1:
                actionString = "answerCall";
                break;
            case 2:
                actionString = "holdCall";
                break;
            case 3:
                actionString = "unHoldCall";
                break;
            case 4:
                actionString = "singleStepTransferCall";
                break;
            case 5:
                actionString = "conferenceCall";
                break;
            case 6:
                actionString = "muteCall";
                break;
            default:
                actionString = "unrecognized";
                break;
        }

        return actionString;
    }


    /**
     * Sends both the action name and the raw code, and unlike most recorders here it sets no
     * uiOrigin.
     */
    public static void recordCstaAttempt(int value) {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put(NR_ATTR_TEXT_VALUE, cstaActionString(value));
        attributes.put(NR_ATTR_NUMBER_VALUE, value);
        NewRelic.recordEvent(NR_EVENT_CSTA_ATTEMPT, attributes);
    }
}
