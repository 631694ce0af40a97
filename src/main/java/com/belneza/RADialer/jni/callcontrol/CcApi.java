/*
 * Connects the native call-control engine with the Android UI: native methods send call commands,
 * and the other public methods turn line, call, audio, presence, voicemail and error events into
 * Handler messages for one observer set with setMessageHandler. Each such method picks a msg.what
 * from the Message* constants and carries its data in arg1/arg2, in obj (callStateObject,
 * reverseDialMsgObj and the other holder classes) or in a Bundle keyed by the string constants.
 * initialize must run first: it resets the line state, builds the CcTelephony helper, sets up both
 * JNI layers and starts the native thread, and registers the phone state listener only if that
 * thread starts. The class also keeps the last line and audio-route state, turns state and type
 * codes into log text, and forwards video and media commands to the RegisterService video manager.
 */
package com.belneza.RADialer.jni.callcontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.RADialer.Provision;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApi;
import com.belneza.RADialer.ui.mainscreen.SettingsCallSettingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.ViewManager;

public class CcApi {
	private final String TAG = "CcApi";

	/**
	 * Last line state given to handleLineState; initialize sets it to LineStateNotRegistered, and
	 * isRegistered reads it.
	 */
	private int m_line_state;
	/**
	 * State argument of the most recent handleAudioRouteStatus call.
	 */
	private int m_audio_route_state;

	/**
	 * The single Handler that receives every event message; null until setMessageHandler is
	 * called, and while null most events are dropped after logging.
	 */
	private Handler m_observer;

	/**
	 * Created in initialize with this instance and the service, so it stays null until initialize
	 * runs.
	 */
	public CcTelephony m_telephony;
	
	public static int ServiceTypeSIP = 0;
	public static int ServiceTypeSIPData = 1;
	public static int ServiceTypeCellData = 2;
	public static int ServiceTypeUnknown = 3;
	
	public static int CallDirectionOutgoing = 0;
	public static int CallDirectionIncoming = 1;
	
	public static int MAX_CALLS = 2;
	public static int MAX_LINES = 1;

	public static final int CALL_USING_MASK = 0x00000001;
	
	/**
	 * Result codes: success is 1, a general failure is 0 and each specific failure is negative, so
	 * a caller that tests for CC_SUCCESS catches every failure, while one that tests only for zero
	 * misses the negative ones.
	 */
	public static final int CC_SUCCESS = 1;
	public static final int CC_ERROR_GENERAL = 0;
	public static final int CC_ERROR_ARGS = -1;
	public static final int CC_ERROR_NOTSUPPORTED = -2;
	public static final int CC_ERROR_NOTALLOWED = -3;
	public static final int CC_ERROR_NORESOURCE = -4;
	public static final int CC_ERROR_NOINTERFACE = -5;
	public static final int CC_ERROR_VOICEENGINE = -6;
	public static final int CC_ERROR_RADVISION = -7;
	public static final int CC_ERROR_RV_NOACTIVE_CELLULARTUNNEL = -8;
	public static final int CC_ERROR_RV_MISSINGCONDITION = -9;
	public static final int CC_ERROR_SWAP_NOT_POSSIBLE = -10;
	public static final int CC_ERROR_ADDVIDEO_TO_CELLULARVOICE = -11;
	public static final int CC_ERROR_EMERGENCY_INPROGRESS = -12;
	public static final int CC_ERROR_ANOTHERCALL_INITIATING = -13;
	public static final int CC_ERROR_CONFERENCE_ON_CDMA = -14;
	public static final int CC_ERROR_REINVITE_FAILED = -15;

	/**
	 * Request type codes numbered 0 to 33; CCMSG_TYPE_LAST_CCMSG is one past the highest.
	 */
	public static final int CMSG_TYPE_MAKE_CALL = 0;
	public static final int CCMSG_TYPE_HOLD_CALL = 1;
	public static final int CCMSG_TYPE_RETRIEVE_CALL = 2;
	public static final int CCMSG_TYPE_RELEASE_CALL = 3;
	public static final int CCMSG_TYPE_ANSWER_CALL = 4;
	public static final int CCMSG_TYPE_IGNORE_CALL = 5;
	public static final int CCMSG_TYPE_SILENT_CALL = 6;
	public static final int CCMSG_TYPE_CELL_LINE_CALLBACK = 7;
	public static final int CCMSG_TYPE_NETWORK_CHANGE = 8;
	public static final int CCMSG_TYPE_BEGIN_HANDOVER = 9;
	public static final int CCMSG_TYPE_SET_MUTE = 10;
	public static final int CCMSG_TYPE_ACTIVATE_SPEAKER = 11;
	public static final int CCMSG_TYPE_ACTIVATE_BLUETOOTH = 12;
	public static final int CCMSG_TYPE_SEND_DTMF = 13;
	public static final int CCMSG_TYPE_TRANSFER = 14;
	public static final int CCMSG_TYPE_SWAP = 15;
	public static final int CCMSG_TYPE_CONFIG_UPDATE = 16;
	public static final int CCMSG_TYPE_SET_VOLUME = 17;
	public static final int CCMSG_TYPE_SET_MANDATORY = 18;
	public static final int CCMSG_TYPE_APP_INIT = 19;
	public static final int CCMSG_TYPE_MERGECALLS = 20;
	public static final int CCMSG_TYPE_GET_RTPLOSS = 21;
	public static final int CCMSG_TYPE_CALLFORWARD = 22;
	public static final int CCMSG_TYPE_SENDFLASH = 23;
	public static final int CCMSG_TYPE_SET_INCALLEC = 24;
	public static final int CCMSG_TYPE_POWERNOTIFY = 25;
	public static final int CCMSG_TYPE_CALLEDAREVENT = 26;
	public static final int CCMSG_TYPE_SET_APPSTATE = 27;
    public static final int CCMSG_TYPE_SIP_REGISTER = 28;
    public static final int CCMSG_TYPE_TUNNEL_CONNECTIVITY_CALLBACK = 29;
    public static final int CCMSG_TYPE_PLAYMESSAGEALERT = 30;
    public static final int CCMSG_TYPE_AUDIOROUTESTATUSCHANGE = 31;
    public static final int CCMSG_TYPE_AUDIORESUME = 32;
    public static final int CCMSG_TYPE_SHUTDOWN_VOICE_ENGINE = 33;
    public static final int CCMSG_TYPE_LAST_CCMSG = 34;

    /**
     * Subtypes sent in arg1 of a MessageUACSTAEvent message by the uaCSTA methods below.
     */
    public static final int CCUACSTAMSG_TYPE_MAKE_CALL = 0;
    public static final int CCUACSTAMSG_TYPE_ANSWER_CALL = 1;
    public static final int CCUACSTAMSG_TYPE_HOLD_CALL = 2;
    public static final int CCUACSTAMSG_TYPE_UNHOLD_CALL = 3;
    public static final int CCUACSTAMSG_TYPE_SINGLE_STEP_TRANSFER_CALL = 4;
    public static final int CCUACSTAMSG_TYPE_CONFERENCE_CALL = 5;
    public static final int CCUACSTAMSG_TYPE_MUTE_CALL = 6;

    public static final int GUI_NETWORK_QUALITY_EXCELLENT = 0;
    public static final int GUI_NETWORK_QUALITY_GOOD = 1;
    public static final int GUI_NETWORK_QUALITY_POOR = 2;
    public static final int GUI_NETWORK_QUALITY_UNUSABLE= 3;    
    public static final int GUI_VIDEO_REMOTE_IP= 0;    
	
	/**
	 * The RV variants equal a base type plus 16 (17 = 1 + 16, 20 = 4 + 16, 24 = 8 + 16);
	 * callTypeToText matches these exact values and does not test bits.
	 */
	public static final int CallTypeUnknown =			0;
	public static final int CallTypeSIP = 			1;
	public static final int CallTypeCell = 			2;
	public static final int CallTypeCellData = 		4;
	public static final int CallTypeSIPData = 		8;
	public static final int CallTypeSIPRV = 			17;
	public static final int CallTypeCellDataRV =		20;
	public static final int CallTypeSIPDataRV = 		24;

	/**
	 * Call states from 0 to 15; stateToText turns each into text and maps anything else to
	 * "Unknown".
	 */
	public static final int CallStateIdle =			0;
	public static final int CallStateDialling = 		1;
	public static final int CallStateProceeding = 	2;
	public static final int CallStateAlerting = 		3;
	public static final int CallStateOffering =		4;
	public static final int CallStateAnswering = 		5;
	public static final int CallStateConnected = 		6;
	public static final int CallStateOnHold = 		7;
	public static final int CallStateDisconnecting = 	8;
	public static final int CallStateDisconnected = 	9;
	public static final int CallStateHandover = 		10;
	public static final int CallStateTransfer = 		11;
	public static final int CallStateCallInfo = 		12;
	public static final int CallStateConferenceConnected =13;
    public static final int CallStateConferenceBecomingRegularCall = 14;
    public static final int CallStateReserved = 15;    

	/**
	 * Reasons that go with a call state; handleCallState only tests AnsweredElsewhere and
	 * ReverseDialCallRequired, and passes the others through unchanged.
	 */
	public static final int CallStateReasonNormal = 			0;
	public static final int CallStateReasonBusy = 			1;
	public static final int CallStateReasonNetworkBusy = 		2;
	public static final int CallStateReasonNetworkError = 	3;
	public static final int CallStateReasonRetrieved = 		4;
	public static final int CallStateReasonTransfering = 		5;
	public static final int CallStateReasonTransfered = 		6;
	public static final int CallStateReasonTransferFailed = 	7;
	public static final int CallStateReasonHandover = 		8;
	public static final int CallStateReasonHangupNotAllowed = 9;
	public static final int CallStateReasonDirectCall = 		10;
	public static final int CallStateReasonDoesNotExist =		11;	
	public static final int CallStateReasonUserNotFound = 	12;	
	public static final int CallStateReasonMediaError =		13;
	public static final int CallStateReasonPrivateCall =		14;
	public static final int CallStateReasonReverseDialCall =	15;
	public static final int CallStateReasonCallAdmissionControlBusy = 16;
	public static final int CallStateReasonServerError =		17;
	public static final int CallStateReasonOfferingSilence =	18;
	public static final int CallStateReasonCallRejected =		19;
	public static final int CallStateReasonClickToConferenceFailed = 20;
	public static final int CallStateReasonPartyDropped = 	21;
	public static final int CallStateReasonBadRequest = 		22;
	public static final int CallStateReasonAnsweredElsewhere = 23;
	public static final int CallStateReasonInterfaceUnavailable =24;
    public static final int CallStateReasonReverseDialCallCancel =25;
    public static final int CallStateReasonReverseDialCallFailed =26;
    public static final int CallStateReasonReverseDialCallRequired =27;
    public static final int CallStateReasonIntercom =28;
    public static final int CallStateReasonWhisperPage =29;
    public static final int CallStateReasonInterfaceUnavailableForVideoCall =30;
    public static final int CallStateReasonPark = 31;
    
	/**
	 * Line states; only LineStateRegistered (0) makes isRegistered return true.
	 */
	public static final int LineStateRegistered =		0;
	public static final int LineStateNotRegistered = 	1;

	public static final int eCallCellNormal = 0;
	public static final int eCallCellReverseDial = 1;
	public static final int eCallCellDirect = 2;


	public static final int eDirectCall= 1;
	public static final int eReverDialCall = 2;
	public static final int eNonReverseDialCall= 3;
	public static final int eNormalCall = 0;


	/**
	 * Status codes used by reverseDialMsgEvent; eRVSip406 is the one code whose message is posted
	 * with a delay.
	 */
	public static final int eRVNone = 0;
	public static final int eRVSip2xx = 1;
	public static final int eRVSipReject = 2;
	public static final int eRVSipUnauthenticated = 3;
	public static final int eRVSipTerminated = 4;
	public static final int eRVSipSendFailure = 5;
	public static final int eRVSip406 = 6;
	public static final int eRVSipHandoutFailed = 7;
	public static final int eRVSipNoActiveConnection = 8;
	public static final int eRVSip2xxHandout = 9;
	public static final int eRVSipForbidden = 10;
	public static final int eRVSipReverseDialTimeout = 11;
	public static final int eRVSipReverseHandoutTimeout = 12;
	public static final int eRVSipIVRTimeout = 13;

	public static final int ePowerOn = 0;
	public static final int ePowerUseridle = 1;
	public static final int ePowerScreenoff = 2;

	/**
	 * Routing values are distinct powers of two, but callRoutingToText matches single values only,
	 * so a combined value such as 3 becomes "unknown".
	 */
	public static final int eVoiceOverDefaultIntf = 0;
	public static final int eVoiceOverWiFi = 1;
	public static final int eVoiceOverCellularData = 2;
	public static final int eVoiceCellularForwardDial = 4;
	public static final int eVoiceCellularReverseDial = 8;
	public static final int eVoiceCellularDirect = 16;

	/**
	 * Values for callStateObject.reverseErrorReason; handleCallState sets only
	 * ReverseErrorRequired.
	 */
	public static final int ReverseErrorNone = 0;
	public static final int ReverseErrorNotPermitted = 1;
    public static final int ReverseErrorRequired = 2;

    /**
     * msg.what codes sent to m_observer; the observer's handleMessage tells the events apart by
     * these values.
     */
    public final static int MessageLineStatus = 0;
	public final static int MessageCallStatus = 1;
	public final static int MessageAudioRouteStatus = 2;
	public final static int MessageNewVersionAvailable = 3;
	public final static int MessageNewVoiceMail = 4;
	public final static int MessageUploadEvent = 5;
	public final static int MessageNeedReprovision = 6;
	public final static int MessagePeEvent = 7;
	public final static int MessageCallFailedEvent = 8;
	public final static int MessageApiErrMsg = 9;
	public final static int MessageReverseDialEvent = 10;
	public final static int MessageUACSTAEvent = 11;
	public final static int MessageIncomingAddVideoEvent = 12;
	public final static int MessageContinueWithAudioCallEvent = 13;
	public final static int MessageNetworkStatusEvent = 14;

	/**
	 * Bundle keys written by notifyVoiceMail; the observer must read them with the same keys.
	 */
	public final static String MessageNewVoiceMail_MWI = "mwi";
	public final static String MessageNewVoiceMail_NewVmail = "newVmail";
	public final static String MessageNewVoiceMail_OldVmail = "oldVmail";
	public final static String MessageNewVoiceMail_HighPriVmail = "highPriVmail";
	public final static String MessageNewVoiceMail_NormalVmail = "normalVmail";

	/**
	 * Bundle keys written by promptDownLoadNewVersionDialog.
	 */
	public final static String MessageNewVersionAvailable_Version = "newVersion";
	public final static String MessageNewVersionAvailable_URL = "imgUrl";

	/**
	 * Bundle key for the presence payload; its value is a Parcelable, a Parcelable list, an int or
	 * a String, depending on the event type.
	 */
	public final static String MessagePeEvent_Data = "peData";
	
	/**
	 * Default for callStateObject.videoClient until handleCallState copies in the engine's value.
	 */
	public static final int VIDEO_CLIENT_NONE = -1;
	public static final int VIDEO_CLIENT_SVC = 0;
	public static final int VIDEO_CLIENT_AVC = 1;
	
	public static final int CallMediaNone = 0;
	public static final int CallMediaAudioOnly = 1;
	public static final int CallMediaVideoOnly = 2;
	public static final int CallMediaVideoAudio = 3;
	
	// Returns the text for a specific call state
	public static String stateToText(int state, boolean final_state) {
		String stateText = null;
		// final_state picks display text over log text for some states; for example,
		// CallStateAlerting gives "Calling" when final_state is true and "Alerting" when it is
		// false.
		switch (state)
		{	
		case CallStateIdle:
			// When final_state is true an idle call shows as an empty string, so the caller shows
			// no status text.
			stateText = (final_state ? "" : "Idle");
			break;
		case CallStateDialling:
			stateText = "Dialing";
			break;
		case CallStateProceeding:
			stateText = (final_state ? "Calling" : "Proceeding");
			break;
		case CallStateAlerting:
			stateText = (final_state ? "Calling" : "Alerting");
			break;
		case CallStateOffering:
			stateText = (final_state ? "Incoming call" : "Offering");
			break;
		case CallStateAnswering:
			stateText = "Answering";
			break;
		case CallStateOnHold:
			stateText = (final_state ? "On Hold" : "OnHold");
			break;
		case CallStateConnected:
			stateText = "Connected";
			break;
		case CallStateHandover:
			stateText = "Handover";
			break;
		case CallStateTransfer:
			stateText = "Transfer";
			break;
		case CallStateDisconnecting:
			stateText = "Disconnecting";
			break;
		case CallStateDisconnected:
			stateText = "Disconnected";
			break;
        case CallStateCallInfo:
            stateText = "CallInfo";
            break;
        case CallStateConferenceBecomingRegularCall:
            stateText = "ConferenceBecomingRegularCall";
            break;
        case CallStateConferenceConnected:
            stateText = "CallStateConferenceConnected";
            break;
        case CallStateReserved:
            stateText = "Reserved";
            break;
		// Any value outside 0 to 15, such as 16, falls through to "Unknown", so this never returns
		// null.
		default:
			stateText = "Unknown";
		}
		return stateText;
	}
	
	// Return text for a specific CallRouting value.
	public static String callRoutingToText(int callRouting) {
		String text;
		
		// Each case matches one exact value, so combined bit values are not split into names.
		switch (callRouting) {
			case eVoiceOverDefaultIntf:
				text = "eVoiceOverDefaultIntf";
				break;
			case eVoiceOverWiFi:
				text = "eVoiceOverWiFi";
				break;
			case eVoiceOverCellularData:
				text = "eVoiceOverCellularData";
				break;
			case eVoiceCellularDirect:
				text = "eVoiceCellularDirect";
				break;
			case eVoiceCellularReverseDial:
				text = "eVoiceCellularReverseDial";
				break;
			case eVoiceCellularForwardDial:
				text = "eVoiceCellularForwardDial";
				break;
			default:
				text = "unknown";
				break;
		}
		return text;
	}
	
	// Return text for a specific CallType value.
	public static String callTypeToText(int callType) {
		String text;
		
		// For example, 17 gives "CallTypeSIPRV", and an unlisted value such as 3 gives "unknown".
		switch (callType) {
			case CallTypeUnknown:
				text = "CallTypeUnknown";
				break;
			case CallTypeSIP:
				text = "CallTypeSIP";
				break;
			case CallTypeCell:
				text = "CallTypeCell";
				break;
			case CallTypeCellData:
				text = "CallTypeCellData";
				break;
			case CallTypeSIPData:
				text = "CallTypeSIPData";
				break;
			case CallTypeSIPRV:
				text = "CallTypeSIPRV";
				break;
			case CallTypeCellDataRV:
				text = "CallTypeCellDataRV";
				break;
			case CallTypeSIPDataRV:
				text = "CallTypeSIPDataRV";
				break;
			default:
				text = "unknown";
				break;
		}
		return text;
	}

	// Returns the text for a specific line state
	public static String LineState_str(int state) 
	{
		String result = null;
		
		// Any value other than 0 or 1 gives "(unrecognized)" and not null.
		switch(state) 
		{
		case  LineStateRegistered:
			result = "LineStateRegistered";
			break;
			
		case LineStateNotRegistered:
			result = "LineStateNotRegistered";
			break;
			
		default:
			result = "(unrecognized)";
			break;
		}

		return result;
	}

	/**
	 * Returns the instance held by the running RegisterService, or null when the service is not
	 * available, so every caller must check for null.
	 */
	static public CcApi getInstance()
	{
		RegisterService regService = RegisterService.getService();
		if (regService != null)
			return regService.getCcApi();
		else
		{
			AxLog.d("CcApi.getInstance(): getService() returned null.\n");
			return null;
		}
	}

	/**
	 * Startup order matters: the telephony helper and both JNI layers are set up before the native
	 * thread starts, and the phone listener is registered only once that thread is running.
	 * regService also serves as the Context for the JNI setup.
	 */
	public boolean initialize(RegisterService regService)
	{
		// Starts out not registered, so isRegistered returns false until handleLineState reports
		// LineStateRegistered.
		m_line_state = LineStateNotRegistered;

		m_telephony  = new CcTelephony(this, regService);
		m_telephony.initializeJni();
        initializeJniCallControl(regService);
		// The argument is 0; a return value of 0 is treated as failure.
		int ret = callCtrlCreateThread(0);
		// On failure, initialize returns false without registering the phone state listener, but
		// m_telephony is already created and its JNI layer set up.
		if (ret == 0)
			return false;
		else
			m_telephony.registerPhoneStateListener();
		return true;
	}

	/**
	 * Replaces any earlier observer; messages already queued on the old Handler stay there.
	 * Passing null makes the event methods drop their messages.
	 */
	public void setMessageHandler(Handler observer)
	{
		m_observer = observer;
	}
	
	/**
	 * Holds one call-state event for the observer; handleCallState fills the engine fields, and
	 * the defaults (callId -1, reason -1, state idle, type CallTypeCell) apply to any field it
	 * does not set.
	 */
	public static class callStateObject
	{
		public int videoClient = VIDEO_CLIENT_NONE;
		public long date;
		public String entityKey;
		public int q850;
		public String q850Reason;
		public boolean isAnsweredElsewhere = false;
		
		/**
		 * Changes from ReverseErrorNone only when handleCallState gets reason
		 * CallStateReasonReverseDialCallRequired.
		 */
		public int reverseErrorReason = ReverseErrorNone;
		public boolean isAnswering = false;
		public int callId = -1;
		public String party = "";
        public String partyName = "";
		public int reason = -1;
		public int state = CallStateIdle;
		public int type = CallTypeCell;
		public int callType = ServiceTypeUnknown;
		public boolean isAnswer = false;
		public boolean isConferenceActive = false;
		public boolean isConferenceEver = false;
		public int callRouting = eVoiceOverDefaultIntf;
		public boolean isVideoCall = false;
		/**
		 * Set only for a CallStateConnected event, from the wall clock at the moment Java builds
		 * the object; it stays 0 for other states.
		 */
		public long startTime;
		public int callMedia;
		public String previousLabel;
        public String previousNumber;
        public String previousName;
		
		/**
		 * True only when party is non-empty, contains a comma or semicolon, and ends with the
		 * literal text %23; for example, "123,456%23" is true, while "123456%23" (no separator)
		 * and "123,456" (no suffix) are false.
		 */
		public boolean isMeetingCall()
		{
		    return !TextUtils.isEmpty(party)&&(party.contains(",")||party.contains(";"))&&party.endsWith("%23");
		}
	}
	
	/**
	 * Carries a network state value; callNetWorkStatusEvent passes it in msg.obj or straight to
	 * the UI engine.
	 */
	public static class NetworkStatusMsgObj
	{
	    public int networkState;
	}
    
	/**
	 * Carries a reverse-dial event in msg.obj of a MessageReverseDialEvent message.
	 */
	public static class reverseDialMsgObj
	{
		public int statusCode;
		public int callId;
		public String party;
		public String reason;
	}
	
	/**
	 * Carries an API error in msg.obj of a MessageApiErrMsg message.
	 */
	public static class guimsgApiErrorConfigObject
	{
		public int callId;
		public int msgType;
		public int error;
	}
	
	/**
	 * Records the new line state before notifying, so isRegistered is correct even if no observer
	 * is set.
	 */
	public void handleLineState(int lineId, int state, int type)
	{
		AxLog.d(0, "CcApi.handleLineState(): lineId=%d state=%s(%d) type=%d\n", lineId, LineState_str(state), state, type);
		
		m_line_state = state;

		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageLineStatus;
			msg.arg1 = state;
			msg.arg2 = type;

			// Removes any line-status message still waiting in the queue, so the observer gets
			// only the newest state; two quick updates give one message carrying the second state.
			if (m_observer.hasMessages(msg.what))
				m_observer.removeMessages(msg.what);

			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Asks the observer to place a call; the number goes in msg.obj and the whisper flag in arg2.
	 */
	public void uaCSTAMakeCall(String num, boolean isAutoOrigWhisper) {
		AxLog.d(0, "CcApi.uaCSTAMakeCall(): lineId=%s", num);
		
		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_MAKE_CALL;
			// The boolean is sent as 1 or 0 because Message arguments are ints.
			msg.arg2 = isAutoOrigWhisper ? 1:0;
			msg.obj = num;
			m_observer.sendMessage(msg);
		}

	}
	/**
	 * Like the other uaCSTA requests without data, this sends only the subtype in arg1, with no
	 * call id.
	 */
	public void uaCSTAAnswerCall() {
		AxLog.d(0, "CcApi.uaCSTAAnswerCall()");
		
		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_ANSWER_CALL;
			m_observer.sendMessage(msg);
		}

	}
	public void uaCSTAHoldCall() {
		AxLog.d(0, "CcApi.uaCSTAHoldCall()");
		
		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_HOLD_CALL;
			m_observer.sendMessage(msg);
		}
	}

	/**
	 * A callID of -1 is dropped with no message sent.
	 */
	public void uaCSTAUnHoldCall(int callID) {
		AxLog.d(0, "CcApi.uaCSTAUnHoldCall(): callID=%d", callID);
		
		if (m_observer != null && callID != -1)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_UNHOLD_CALL;
			// Here the call id is boxed into msg.obj, unlike the transfer request, which puts it
			// in arg2; the observer must read each subtype from the right field.
			msg.obj = callID;
			m_observer.sendMessage(msg);
		}
	}

	public void uaCSTASingleStepTransferCall(int callID, String destParty) {
		AxLog.d(0, "CcApi.uaCSTASingleStepTransferCall(): callID=%d transferTo=%s", callID, destParty);
		
		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_SINGLE_STEP_TRANSFER_CALL;
			// The call id goes in arg2 and the destination in msg.obj.
			msg.arg2 = callID;
			msg.obj = destParty;
			m_observer.sendMessage(msg);
		}
	}

	public void uaCSTAConferenceCall() {
		AxLog.d(0, "CcApi.uaCSTAConferenceCall()");
		
		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_CONFERENCE_CALL;
			m_observer.sendMessage(msg);
		}
	}

	public void uaCSTAMuteCall(boolean isMuted) {
		AxLog.d(0, "CcApi.uaCSTAMuteCall(): isMute=%b", isMuted);

		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUACSTAEvent;
			msg.arg1 = CCUACSTAMSG_TYPE_MUTE_CALL;
			// The mute flag is boxed into a Boolean in msg.obj.
			msg.obj = isMuted;
			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Copies every argument into a new callStateObject and posts it; unlike handleLineState, no
	 * earlier messages are removed, so the observer sees every state change in order.
	 */
	public void handleCallState(int callId, int state, int reason, int type, int q850, String party, String partyName,
	        String entityKey, String q850Reason, int callMedia, int videoClient){
		Log.d("CcApi.handleCallState():", "callId=" + callId + " state=" + stateToText(state, false) + "(" + state + ") type=" + type + " reason=" + reason + " q850=" + q850 + " party=" + party + " partyName="+partyName + 
				" entityKey=" + entityKey +" q850Reason=" + q850Reason + " callMedia:" +callMedia + " videoClientType:" +videoClient);

		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageCallStatus;
			callStateObject obj = new callStateObject();
			obj.callId = callId;
			obj.state = state;
			obj.reason = reason;
			obj.type = type;
			obj.q850 = q850;
			obj.party = party;
            obj.partyName = partyName;
			obj.entityKey = entityKey;
			obj.q850Reason = q850Reason;
			obj.callMedia = callMedia;
			obj.videoClient = videoClient;
			// The two reason flags exclude each other: one reason value can set at most one of
			// isAnsweredElsewhere and reverseErrorReason.
			if (reason == CallStateReasonAnsweredElsewhere)
			{
				obj.isAnsweredElsewhere = true;
			}
			else if (reason == CallStateReasonReverseDialCallRequired)
            {
			    obj.reverseErrorReason = ReverseErrorRequired;
            }
			
			// The start time is taken when Java gets the event, so a second Connected report for
			// the same call gives a new object with a later time.
			if (state == CallStateConnected)
			{
				obj.startTime = System.currentTimeMillis();
			}
			
			msg.obj = obj;
			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Stores the state before notifying; arg1 carries the error code and arg2 the state.
	 */
	public void handleAudioRouteStatus(int error, int state) {
		Log.d("handleAudioRouteStatus:", "route=" + error + " state=" + state);

		m_audio_route_state = state;

		if (m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageAudioRouteStatus;
			msg.arg1 = error;
			msg.arg2 = state;
			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Reflects only the last handleLineState value; it is false after initialize until a
	 * registered state arrives.
	 */
	public boolean isRegistered()
	{
		return (m_line_state == LineStateRegistered);
	}

	/**
	 * Sends the version and download location in a Bundle under the MessageNewVersionAvailable_*
	 * keys, not in arg or obj fields.
	 */
	public void promptDownLoadNewVersionDialog(String newVersion, String imgUrl) {
		Log.d("promptDownLoadNewVersionDialog:", "newVersion=" + newVersion + " imgUrl=" + imgUrl);

		if(m_observer != null)
		{
			Bundle data = new Bundle();
			data.putString(MessageNewVersionAvailable_Version, newVersion);
			data.putString(MessageNewVersionAvailable_URL, imgUrl);

			Message msg = Message.obtain();
			msg.what = MessageNewVersionAvailable;
			msg.setData(data);

			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Sends all five voicemail values in one Bundle, so the observer gets them as one update.
	 */
	public void notifyVoiceMail(boolean mwi, int newVmail, int oldVmail, int highPriVmail, int normalVmail) {
		Log.d("notifyVoiceMail:", "mwi=" + mwi + "newVmail=" + newVmail + " oldVmail=" + oldVmail + " highPriVmail=" + highPriVmail + " normalVmail=" + normalVmail);
		
		if(m_observer != null)
		{
			Bundle data = new Bundle();
			data.putBoolean(MessageNewVoiceMail_MWI, mwi);
			data.putInt(MessageNewVoiceMail_NewVmail, newVmail);
			data.putInt(MessageNewVoiceMail_OldVmail, oldVmail);
			data.putInt(MessageNewVoiceMail_HighPriVmail, highPriVmail);
			data.putInt(MessageNewVoiceMail_NormalVmail, normalVmail);

			Message msg = Message.obtain();
			msg.what = MessageNewVoiceMail;
			msg.setData(data);

			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Forwards the event code in arg1 without changing it.
	 */
	public void uploadEventObserver(int event) {
		Log.d("uploadEvent:", "event=" + event);
		
		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageUploadEvent;
			msg.arg1 = event;
			m_observer.sendMessage(msg);
		}
		
	}

	/**
	 * Clears the provisioned flag first, so the config shows the app as not provisioned even when
	 * no observer is set.
	 */
	public void needReprovision() {
		Log.d("needReprovision:", "needReprovision");
		
		// Writes 0 to RA_APP_PROVISIONED in the common config group.
		configMgr.setIntValue(configMgr.RAConfigGroupCommon,
				configParams.RA_APP_PROVISIONED, 0L);
		
		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageNeedReprovision;
			m_observer.sendMessage(msg);
		}
	}

	/**
	 * Forwards the failure code in arg1 of a MessageCallFailedEvent message.
	 */
	public void callErrMsgEvent(int event) {
		Log.d("callErrMsgEvent:", "event=" + event);
		
		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageCallFailedEvent;
			msg.arg1 = event;
			m_observer.sendMessage(msg);
		}
	}
	
    /**
     * The only event method with a fallback: with no observer, the status object goes straight to
     * the UI engine rather than being dropped.
     */
    public void callNetWorkStatusEvent(int networkState) {
        Log.d("callNetWorkStatusEvent:", "networkState=" + networkState);
        
        NetworkStatusMsgObj obj = new NetworkStatusMsgObj();
        obj.networkState = networkState;
        // If the UI engine is also null, the status is lost.
        if(m_observer == null)
        {
            RegisterService service = RegisterService.getService();
            RADialerUIEngine uiEngine = service.getUIEngine();
            if (uiEngine != null) 
            {
                uiEngine.setNetworkStatusObj(obj);
            }
        }
        else
        {
            Message msg = Message.obtain();
            msg.what = MessageNetworkStatusEvent;
            msg.obj = obj;
            m_observer.sendMessage(msg);
        }
    }
    
    /**
     * The Message is taken from the pool even when no observer is set; in that case it is never
     * sent.
     */
    public void callIncomingAddVideo(int callId) {
        Log.d("callIncomingAddVideo:", "callId=" + callId);
        
        Message msg = Message.obtain();
        msg.what = MessageIncomingAddVideoEvent;
        msg.obj = callId;
        if (m_observer != null)
            m_observer.sendMessage(msg);
    }
    
    /**
     * Sends the party in msg.obj; nothing is logged, unlike the other event methods.
     */
    public void callContinueWithAudioCall(String party) 
    {
        Message msg = Message.obtain();
        msg.what = MessageContinueWithAudioCallEvent;
        msg.obj = party;
        if (m_observer != null)
            m_observer.sendMessage(msg);
    }
    
	/**
	 * Bundles the status code, call id, party and reason into a reverseDialMsgObj for the
	 * observer.
	 */
	public void reverseDialMsgEvent(int event, int callID, String remoteParty, String reason)
	{
		Log.d("reverseDialMsgEvent:", "event=" + event);
		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageReverseDialEvent;
			reverseDialMsgObj obj = new reverseDialMsgObj();
			obj.statusCode = event;
			obj.callId = callID;
			obj.party = remoteParty;
			obj.reason = reason;
			msg.obj = obj;
			// A 406 status is posted 500 ms late, while other events go at once; for example, a
			// 406 at time t and a call-state message at t + 100 ms reach the observer with the
			// call state first.
			if (obj.statusCode == eRVSip406)
			{
				m_observer.sendMessageDelayed(msg, 500);
			}
			else
				m_observer.sendMessage(msg);
		}
	}
	
	/**
	 * Logged at error level; the observer gets the request type, call id and error code in a
	 * guimsgApiErrorConfigObject.
	 */
	public void apiErrMsg(int msgType, int callId, int error)
	{
		Log.e("CcApi.apiErrMsg():", "callId=" + callId + " msgType=" + msgType + " error=" + error);
		
		if(m_observer != null)
		{
			Message msg = Message.obtain();
			msg.what = MessageApiErrMsg;
			guimsgApiErrorConfigObject obj = new guimsgApiErrorConfigObject();
			obj.callId = callId;
			obj.msgType = msgType;
			obj.error = error;
			msg.obj = obj;
			m_observer.sendMessage(msg);
		}
	}
	
    // Converts the native presence event payload into a bundle and forwards it to the observer
    public void peEvent(int type, long data, boolean needCleanup)
    {
        // The Bundle stays empty for event types that carry no payload (0, 1, 8, 13, 14, 17, 19,
        // 20) and for any type that has no case, such as 15; those events are still forwarded with
        // their type in arg1.
        Bundle bundle = new Bundle();
        // The type decides which PeApi converter reads data and what kind of value is stored under
        // MessagePeEvent_Data.
        switch (type)
        {
        case 0:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_STATUS\n");
            break;
        case 1:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_BODYLIST_UPDATE\n");
            break;
        case 2:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_OWNER_PRESENTITY_INFO\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiPresenceData(data));
            break;
        case 3:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENTITY_INFO\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiPresenceData(data));
            break;
        case 4:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENTITY_INFO_LIST\n");
            bundle.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiPresenceData(data));
            break;
        case 5:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_ADD\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiBuddy(data));
            break;
        case 6:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_REMOVE\n");
            bundle.putInt(MessagePeEvent_Data, PeApi.GetIntValue(data));
            break;
        case 7:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_MODIFY\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiBuddy(data));
            break;
        case 8:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_RESET\n");
            break;
        case 9:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_BODY_LIST_OPERATION\n");
            bundle.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiBuddy(data));
            break;
        case 10:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_ADD\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(data));
            break;
        case 11:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_REMOVE\n");
            bundle.putInt(MessagePeEvent_Data, PeApi.GetIntValue(data));
            break;
        case 12:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_MODIFY\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(data));
            break;
        case 13:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_RESET\n");
            break;
        case 14:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_BODYLIST_UPDATED\n");
            break;
        case 16:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_ERROR\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeError(data));
            break;
        case 17:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_APPOINTMENT\n");
            break;
        case 18:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN\n");
            bundle.putInt(MessagePeEvent_Data, PeApi.GetIntValue(data));
            break;
        case 19:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGIN_START\n");
            break;
        case 20:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENSE_LOGOFF\n");
            break;
        case 21:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_WATCHERINFO\n");
            bundle.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiAckData(data));
            break;
        case 22:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_SEARCH\n");
            bundle.putParcelableArrayList(MessagePeEvent_Data, PeApi.GetListPeApiBuddy(data));
            break;
        case 23:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_ENABLE\n");
            bundle.putInt(MessagePeEvent_Data, PeApi.GetIntValue(data));
            break;
        case 24:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PESERVICE\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiDiscoveryInfo(data));
            break;
        case 25:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_IM_CONFERENCE_STATUS\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiIMSessionStatus(data));
            break;
        case 26:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_PRESENCE_IM_CONFERENCE_ID\n");
            bundle.putString(MessagePeEvent_Data, PeApi.GetStringValue(data));
            break;
        case 27:
            AxUtils.axLog(4, 1, "presenceEvent: PEMSG_TYPE_GROUP_ADD_ID\n");
            bundle.putParcelable(MessagePeEvent_Data, PeApi.GetPeApiGroup(data));
            break;
        }
        
        // The release runs after the switch, so every converter has read data before
        // ReleaseDataPointer gets it; it runs even when there is no observer.
        PeApi.ReleaseDataPointer(type, data, needCleanup);
        
        // The message carries the type in arg1 and the converted payload in its Bundle.
        if(m_observer != null)
        {
            Message msg = Message.obtain();
            msg.what = MessagePeEvent;
            msg.arg1 = type;
            msg.setData(bundle);
            m_observer.sendMessage(msg);
        }
    } 
    
	/**
	 * Context-based setup of the native call-control layer; initialize calls it before starting
	 * the thread.
	 */
	public native int initializeJniCallControl(Context context);
	
	public native int callControlConfigUpdated(int eType, String config_str, String value);
	
	/**
	 * initialize treats a return value of 0 as failure to start the thread.
	 */
	public native int callCtrlCreateThread(long data);
	public native void callCtrlDestroyThread();

	/**
	 * Request methods that take a callId act on one call; the others act on the current session as
	 * a whole.
	 */
	public native int callCtrlMakeCall(int reverseMode, String callee, int creator, boolean whisper, int fromPage);
	public native int callCtrlConsultTransferComplete(int callId);
	public native int callCtrlReleaseCall(int callId);
	public native int callCtrlHoldCall(int callId);
	public native int callCtrlRetrieveCall(int callId);
	public native int callCtrlAnswerCall(int callId, int reverseAnswer);
	public native int callCtrlIgnoreCall(int callId);
	public native int callCtrlSendDTMF(int tone, int duration);
	public native int callCtrlTransfer(int destId, String 
			dest, boolean isConsultative);
	public native int callCtrlMergeCalls();
	public native int callCtrlSwap();
	/**
	 * Queries to the native layer about a dialled string; they return a result and do not start a
	 * call.
	 */
	public native boolean isDirectCellCall(String dest);
	public native boolean isEmergencyNumber(String dest);

	public native int callCtrlBeginHandover(int call_id, int callRouting);

	/**
	 * Audio, config, network and power updates sent to the native engine; each takes a single int
	 * value.
	 */
	public native int callCtrlSetMute(int values, boolean local);
	public native int callCtrlSetVolume(int values);
	public native int callCtrlActivateSpeaker(int values);
	public native int callCtrlActivateBluetooth(int values);
	public native int callCtrlConfigChange(int config);
	public native int callCtrlNetworkChange(int type);
	public native int callCtrlMandatoryUpdate(int update);
	public native int callCtrlSetInCallEC(int update);
	public native int callCtrlPePowerNotify(int states);
	public native int callCtrlPeCallendarEvent(int update);

	public native int callCtrlSetCallForward(int values);
	public native int callCtrlSendFlash(int values);
	public native int callCtrlSIPRegister();
    /**
     * Return the allowed voice call types.
     */
    public native  int callCtrlAllowedVoiceCallTypes();
    
    /**
     * Video requests on one call, each given a single int.
     */
    public native int callCtrlAddVideo(int values);
    public native int callCtrlAcceptAddVideo(int values);
    public native int callCtrlRejectAddVideo(int values);
    
    public native boolean isCellCallHandoverAllowed(int values);
	
    public native int callCtrlPauseVideo(int values);
    public native int callCtrlDropVideo(int values);
    
    /**
     * Logs the RTP endpoints, then hands them unchanged to the service's video manager; getService
     * is not checked for null here.
     */
    public void startVideoCall(int callId,String LocalRtpAddress,int nLocalVideoPort,String pszRemoteRtpAddress,int nRemoteVideoRtpPort,String conference_name,int bIsOutgoingVideo, int tunnel)
    {
    	AxUtils.axLog(4, 0,
    			"startVideoCall: outgoing=" + bIsOutgoingVideo + " callID=" + callId + " conf=" + conference_name + " raddr=" + pszRemoteRtpAddress + " lvport=" + nLocalVideoPort + " rvrport=" + nRemoteVideoRtpPort + " laddr=" + LocalRtpAddress + " tunnel=" + tunnel + "\n");
    	RegisterService regService = RegisterService.getService();
    	regService.getVideoManager().startVideoCall(callId, LocalRtpAddress, nLocalVideoPort, pszRemoteRtpAddress, nRemoteVideoRtpPort, conference_name, bIsOutgoingVideo, tunnel);
    }
    
    /**
     * Logs the media-only parameters, then forwards them unchanged to the video manager.
     */
    public void mediaOnlyCommand(int cmd, String mohRemoteAddress, int mohRemoteRtpPort, int mohRemotePayloadType, int     m_portrait_orientation_disabled_map)
    {
    	AxUtils.axLog(4, 0,
    			"mediaOnlyCommand: cmd=" + cmd + " ip=" + mohRemoteAddress + " rtpPort=" + mohRemoteRtpPort + " payloadType=" + mohRemotePayloadType + " portraitOrientationDisabled=" + m_portrait_orientation_disabled_map + "\n");
    	RegisterService regService = RegisterService.getService();
    	regService.getVideoManager().mediaOnlyCommand(cmd, mohRemoteAddress, mohRemoteRtpPort, mohRemotePayloadType, m_portrait_orientation_disabled_map);
    }
    
    /**
     * Forwards the client handle to the video manager without logging.
     */
    public void mediaOnlyClientStopSendVideo(int client_handle)
    {
    	RegisterService regService = RegisterService.getService();
    	regService.getVideoManager().mediaOnlyClientStopSendVideo(client_handle);
    }
    
    /**
     * Both values change only in videoApiCmd, for their set and clear command codes.
     */
    private long appClient = 0;
    private long mediaOnlyClientHandle = 0;
    
    /**
     * Updates the local client values for four specific command codes, then forwards every
     * command, known or not, to the video manager.
     */
    public void videoApiCmd(int cmd, int arg1, int arg2)
    {
    	AxUtils.axLog(4, 0, "videoApiCmd: cmd=" + cmd + " arg1=" + arg1 + " arg2=" + arg2 + "\n");

    	// 0x3E8 and 0x3F2 set fixed nonzero values, 0x3E9 and 0x3F3 reset them to 0, and any other
    	// cmd leaves both as they are.
    	switch (cmd) 
    	{
    	case 0x3E8:
    		appClient = 0xDEADBEEFL;
    		break;
    	case 0x3E9:
    		appClient = 0;
    		break;
    	case 0x3F2:
    		mediaOnlyClientHandle = 0xBEEFDEADL;
    		break;
    	case 0x3F3:
    		mediaOnlyClientHandle = 0;
    		break;
    	}
    	
    	// Runs for every cmd, including the four handled in the switch.
    	RegisterService regService = RegisterService.getService();
    	regService.getVideoManager().videoApiCmd(cmd, arg1, arg2);
    }

    
    
    /**
     * Acts only on the two reverse-dial keys; any other key, and the value argument, are ignored.
     */
    public void configUpdated(String key, String value)
    {
        if(key.equals(configParams.RA_I_CC_REVERSEDIAL_ADMIN)||key.equals(configParams.RA_I_CC_REVERSEDIAL_MODE))
        {
            // For a mode change, the earlier mode is read and passed to Provision before the
            // settings screen is refreshed, so the refresh shows the adjusted setting.
            if (key.equals(configParams.RA_I_CC_REVERSEDIAL_MODE))
            {
                int nInitialReversedialMode = RADialer.getOldReversedialMode(RegisterService.getService());
                Provision.checkAndSetClientReverseDial(nInitialReversedialMode);
            }
            
            RegisterService regService = RegisterService.getService();
            RADialerUIEngine uiEngine  = regService.getUIEngine();
            if (uiEngine!=null)
            {
                // If the UI engine or its activity is missing, no refresh takes place.
                final RADialer radialer=uiEngine.getRadialerActivity();
                if(radialer!=null)
                {
                    // Android views must be changed on the main thread, so the refresh is posted
                    // to it.
                    radialer.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewManager vm = RADialer.viewManager;
                            // Only the page currently shown is checked; a call settings screen on
                            // another page is not refreshed.
                            Fragment attachedSetting = vm.getPageAdapter().getItem(vm.getCurrentPage());
                            if(attachedSetting instanceof SettingsCallSettingScreen)
                            {
                                ((SettingsCallSettingScreen)attachedSetting).refreshReverseSetting();
                            }
                        }
                    });
                    
                }
            }
        
        }
    }
	
}
