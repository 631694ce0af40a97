/*
 * Gathers, in one class, the text keys under which configuration and preference values are named.
 * Each key is a public static String field, so other classes can name a key by field instead of
 * repeating its literal. The class holds no logic and no instance state: every member is static,
 * and the class initializer assigns each literal once when the class is first loaded. Field names
 * and key text often differ in wording, case and grouping, so a key is best traced by searching
 * for both. A few fields share identical key text; those are noted where they appear.
 */
package com.belneza.RADialer.jni.configmgr;

//class to hold all the consts of config params
public class configParams {
	//cc related config params
	

	public static String RA_I_CC_ROAMMODE              		= "RoamMode";           
	/**
	 * Like every field here, this one is public, static and not final, so any class can assign it
	 * a different key at run time, and later readers see that new text. Because such a field is
	 * not a compile-time constant, it cannot serve as a case label in a switch. Classes reading it
	 * fetch its current value at run time rather than having the literal copied in when they are
	 * compiled.
	 */
	public static String RA_I_CC_NUMLINES              		= "NumLines";      
	/**
	 * Its key text starts with a capital letter, like RoamMode and NumLines above. Java String
	 * comparison is case sensitive, so mwiStatus would be a different key from MWIStatus.
	 */
	public static String RA_I_CC_MWISTATUS               	= "MWIStatus";

//Handout/HandIn related
    public static String RA_S_CC_CELL_HANDOVERNUMBER          = "handoutNumber";  
    /**
     * The handout, access and reverse-access numbers each get their own key, as does mcc below.
     * Nothing in this class links their values to one another.
     */
    public static String RA_S_CC_CELL_ACCESSNUMBER          = "cellAccessNumber";  
    public static String RA_S_CC_CELL_REVERSEACCESSNUMBER    = "reverseAccessNumber";  
    public static String RA_S_CC_CELL_DEFAULTMCC    		  = "mcc";  
	
    /**
     * The key text says handin for the cell disconnect timer, and handout for the cell connect
     * timer on the next line. The SIP pair further down swaps these words: handoutDisconnectTimer
     * and handinConnectTimer. Match fields by key text, not by assumed symmetry.
     */
    public static String RA_I_CC_CELL_HO_WAITFORDISCONNECTTO  = "handinDisconnectTimer";      
    public static String RA_I_CC_CELL_HO_CONNECTINGTO         = "handoutConnectTimer";      
	
    /**
     * dtmfAccessCallTimer and dtmfAnswerCallTimer, held by RA_I_CC_CELL_DTMF_ANSTIMER further
     * down, are separate keys.
     */
    public static String RA_I_CC_CELL_DTMF_TO         		 = "dtmfAccessCallTimer";   
	
//LINE 1 related params
    public static String RA_S_CC_LINE1_NUMBER          	= "directoryNum";        
    public static String RA_I_CC_EXPOSE_DIRNUM      = "exposeDirectoryNum";      
	/**
	 * callForwardNumber differs from fwdToNumber, held by RA_S_CC_SIP_CALLFW_NUMBER, so a lookup
	 * by one never finds a value stored under the other.
	 */
	public static String RA_I_CC_CALLFORWARD_NUMBER       = "callForwardNumber"; 
    public static String RA_S_CC_LINE1_EVM_NUMBER          	= "vmAccessNumber";       
    public static String RA_S_CC_LINE1_ENTERPRISENUMBER             = "enterpriseNum";   
    public static String RA_S_CC_PBXTYPE           	       			= "pbxType";    
    public static String RA_S_CC_PRIMARYLINEMOBILITY           		= "primaryLineMobility";     
    /**
     * lastProvEnterpriseNum and enterpriseNum, two lines up, are separate keys, so the two can
     * hold different values at the same time.
     */
    public static String RA_S_CC_LINE1_LASTPROVISIONED_ENTERPRISENUMBER  = "lastProvEnterpriseNum";       
    
//LINE 2 related params
    public static String RA_S_CC_LINE2_NUMBER          		= "Line1\\Number";        
//LINE 3 related params
    public static String RA_S_CC_LINE3_NUMBER          		= "Line2\\Number";        
//LINE 4 related params
    public static String RA_S_CC_LINE4_NUMBER          		= "Line3\\Number";        
    
//SipRelated
    public static String RA_S_CC_HO_NUMBER          = "sipAccessNumber";      

//Proxy Address
    public static String RA_S_CC_PROXYADDR            		= "Sip\\ProxyAddress";    
//Proxy UserID
    public static String RA_S_CC_SIP_AUTH_USERNAME          = "digestUserid";  
//Proxy password
    public static String RA_S_CC_SIP_AUTH_PASSWORD          = "digestPassword"; 
	
//SIP HANDOVER RELATED
	public static String RA_I_CC_SIP_HO_WAITFORDISCONNECTTO = "handoutDisconnectTimer";  
	public static String RA_I_CC_SIP_HO_CONNECTINGTO        = "handinConnectTimer";  
	
//SIP  GENERAL RELATED
	public static String RA_I_CC_SIP_LOCAL_RTP_PORT         = "localMediaStartPort";  
	public static String RA_I_CC_SIP_SESSION_EXPIRES        = "sessionExpires";  
//SIP RELATED
	public static String RA_I_CC_VE_PREF_CODEC           	= "preferredCodec"; 
	/**
	 * Together with preferredCodec above, the keys down to locationCodecList form a group of
	 * thirteen.
	 */
	public static String RA_I_CC_VE_PACKETSIZEMS          	= "codecFrameSize"; 
	public static String RA_I_CC_VE_ECSTATUS                = "ecStatus"; 
	public static String RA_I_CC_VE_ECTYPE               	= "ecLevel"; 
	public static String RA_I_CC_VE_AGCSTATUS               = "enableAgc"; 
	public static String RA_I_CC_VE_NRSTATUS                = "nrStatus";
	public static String RA_I_CC_VE_NRPOLICY                = "nrPolicy"; 
	public static String RA_I_CC_VE_DTMFTYPE                = "dtmfTxMethod"; 
	public static String RA_I_CC_VE_TOSFIELD                = "qosTosValue"; 
	public static String RA_I_CC_VE_VADSTATUS                = "enableVad"; 
	/**
	 * The three location keys cover codec type, packet duration and codec list. They are distinct
	 * from preferredCodec and codecFrameSize, so each pair can hold different values.
	 */
	public static String RA_I_CC_VE_LOCATION_CODECTYPE = "locationCodecType";
	public static String RA_I_CC_VE_LOCATION_PKTDURATION = "locationPktDuration";
	public static String RA_I_CC_VE_LOCATION_CODECLIST = "locationCodecList";
	
//SIP config params
    public static String RA_S_CC_SIP_CALLFW_NUMBER             	= "fwdToNumber";   
    public static String RA_I_CC_SIP_DND                     = "isDndActive"; 
	public static String RA_I_CC_SIP_CALL_IGNORE			     = "isCallIgnoreActive";
    /**
     * oldreverseDialClientMode and reverseDialClientMode are two independent keys; the old one
     * starts with a lower-case o followed directly by reverse.
     */
    public static String RA_I_CC_OLD_REVERSEDIAL_MODE		= "oldreverseDialClientMode";
    public static String RA_I_CC_REVERSEDIAL_MODE		= "reverseDialClientMode";
    public static String RA_I_CC_REVERSEDIAL_ADMIN				= "enableReverseDial";
    public static String RA_I_CC_REVERSEDIAL_CLIENT				= "enableReverseDialClient";
    public static String RA_I_CC_REVERSEDIAL_MATCHCALLERID		= "enforceReverseCallerId";
    public static String RA_I_CC_REVERSEDIAL_NOTIFY_DISCONNECT		= "reverseNotifyCallDisconnectTimer";
    public static String RA_I_CC_REVERSEDIAL_ABORT = "reverseDialAbortTimer";
    /**
     * DnDEnabledMode and DnDDisabledTime start with capitals, unlike isDndActive above. A
     * case-sensitive comparison treats Dnd and DnD as different text.
     */
    public static String RA_I_CC_SIP_DND_ENABLED_MODE			   	= "DnDEnabledMode";
    public static String RA_S_SIP_DND_DISABLED_TIME				   	= "DnDDisabledTime";
    public static String RA_I_CC_FORWARDDIAL_NOTIFY 		= "enableForwardDialNotify";
    public static String RA_I_CC_FORWARDDIAL_NOTIFY_REQUEST_TIMER = "forwardDialNotifyRequestTimer";
    public static String RA_I_CC_FORWARDDIAL_CELLCONF 		= "waitForDtmfForwardDial";
    /**
     * The doubled backslash in the literal is a Java escape. At run time the key is the 14
     * characters Sip\CallFwMode (3 + 1 backslash + 10), while the source shows 15 between the
     * quotes. The same holds for Sip\ProxyAddress above and the LineN\Number keys.
     */
    public static String RA_S_CC_SIP_CALLFW_MODE         	= "Sip\\CallFwMode";   
    public static String RA_I_CC_SIP_CALLFW_VM                      = "isFwdToVmActive"; 
	/**
	 * This key also holds a single backslash at run time, as does Sip\TransferToDesk below.
	 */
	public static String RA_I_CC_SIP_ACCESSPT_SELECTION             = "Sip\\AccessPtSelection"; 
	public static String RA_I_CC_SIP_FWD2NUMSTATUS                  = "isFwdToNumberActive";
	public static String RA_I_CC_CELL_CELLVMSTATUS                  = "isCellVmiSupported";
	public static String RA_I_CC_CELL_CELLCONFSTATUS                = "isCellAnsConfEnforced";
	/**
	 * isReverseCellAnsConfEnforced and isCellAnsConfEnforced, one line up, are separate keys.
	 */
	public static String RA_I_CC_CELL_REVERSECELLCONFSTATUS                = "isReverseCellAnsConfEnforced";
	public static String RA_I_CC_CELL_DTMFAUTHSTATUS                = "isDtmfPinAuthOptional";
	public static String RA_I_CC_CELL_DTMFFEC                = "dtmfFec";
	public static String RA_I_CC_CELL_DTMF_ANSTIMER   = "dtmfAnswerCallTimer";
	
	/**
	 * The three RAS transport port keys here and the three RAC keys below use the same transport
	 * words: Udp, Tcp and Tls. Each of the six is its own key.
	 */
	public static String RA_I_CC_SIP_RAS_UDPPORT    = "rasUdpPort";
	public static String RA_I_CC_SIP_RAS_TCPPORT    = "rasTcpPort";
	public static String RA_I_CC_SIP_RAS_TLSPORT    = "rasTlsPort";
	
	public static String RA_I_CC_SIP_RAC_UDPPORT    = "racUdpPort";
	public static String RA_I_CC_SIP_RAC_TCPPORT    = "racTcpPort";
	public static String RA_I_CC_SIP_RAC_TLSPORT    = "racTlsPort";
	
	/**
	 * registerExpires, registerExpiresCellData and registerDelta are three separate keys. This
	 * class sets no relation between their values.
	 */
	public static String RA_I_CC_SIP_REG_EXPIRE    = "registerExpires";
	public static String RA_I_CC_SIP_REG_EXPIRE_CELLDATA    = "registerExpiresCellData";
	public static String RA_I_CC_SIP_REG_DELTA    = "registerDelta";
	/**
	 * localMediaEndPort pairs with localMediaStartPort, held by RA_I_CC_SIP_LOCAL_RTP_PORT. The
	 * two bounds are separate keys, and no ordering between them is enforced here.
	 */
	public static String RA_I_CC_SIP_LOCAL_RTP_PORT_END    = "localMediaEndPort";
	public static String RA_I_CC_SIP_SECURITY_TYPE    = "sipSecurity";
	/**
	 * The field name says RAC_TRANSPORT, but the key text is sipTransport.
	 */
	public static String RA_I_CC_SIP_RAC_TRANSPORT    = "sipTransport";
	public static String RA_I_CC_SIP_TRANSFER_TO_DESK = "Sip\\TransferToDesk";
	public static String RA_I_CC_SIP_REMOTE_SIP_MODE = "remoteSipMode";

//MAILBOX RELATED	
    public static String RA_S_MAILBOX_NUMBER             	= "UserMailBoxNumber";       
    /**
     * The keys cellClidPrefix, cellClidEncodeOption and anonymousClidNumber share the cellClid and
     * Clid wording rather than the field names' PREFIXNUMBER, CELLID_ENCODING and ANONYMOUS_CLID.
     */
    public static String RA_S_CC_CELL_PREFIXNUMBER = "cellClidPrefix";
    public static String RA_I_CC_CELL_CELLID_ENCODING = "cellClidEncodeOption";
    public static String RA_S_CC_CELL_ANONYMOUS_CLID 	= "anonymousClidNumber";
    
	/**
	 * The field name and key text differ here: CALLFW_ON_BUSY holds
	 * routeIncomingCellCallViaEnterprise. RA_S_CELL_INCOMING_VIA_ENTERPRISE below likewise holds
	 * directViaEnterprise.
	 */
	public static String RA_S_CELL_CALLFW_ON_BUSY = "routeIncomingCellCallViaEnterprise";
	public static String RA_S_CELL_OUTGOING_FROM_CELL = "outgoingFromCell";
	public static String RA_S_CELL_SHORT_NUMBER_VIA_ENTERPRISE = "shortNumberViaEnterprise";
	public static String RA_S_CELL_INTL_NUMBER_VIA_ENTERPRISE = "intlNumberViaEnterprise";
	public static String RA_S_CELL_NEAR_ENTERPRISE_VIA_ENTERPRISE = "nearEnterpriseViaEnterprise";
	public static String RA_S_CELL_ALLOW_USER_OVERRIDE = "allowUserOverride";
	public static String RA_S_CELL_ENABLE_PERSONAL_MODE = "enablePersonalMode";
	public static String RA_S_CELL_INCOMING_TO_CELL_VIA_ENTERPRISE = "incomingToCellViaEnterprise";
	public static String RA_S_CELL_INCOMING_VIA_ENTERPRISE = "directViaEnterprise";
	public static String RA_S_CELL_INTL_PREFIX = "intlPrefix";
	public static String RA_S_CELL_NAT_NUM_CODE = "nationalNumberCode";
	public static String RA_S_CELL_NUM_SHORT_NUMBER_DIGITS = "numShortNumberDigits";
	public static String RA_S_CELL_LOCAL_COUNTRY_CODE = "localCountryCode";
	/**
	 * Five pattern keys run from here to cellDirectPattern. emergencyPattern and
	 * enhancedEmergencyPattern are distinct keys, as are enterprisePattern and
	 * enterpriseFullPattern.
	 */
	public static String RA_S_CELL_EMERGENCY_PATTERN = "emergencyPattern";
	public static String RA_S_CELL_ENTERPRISE_PATTERN = "enterprisePattern";
	public static String RA_S_CELL_ENTERPRISE_FULL_PATTERN = "enterpriseFullPattern";
	public static String RA_S_CELL_ENHANCED_EMERGENCY_PATTERN = "enhancedEmergencyPattern";
	public static String RA_S_CELL_DIRECT_PATTERN = "cellDirectPattern";
	
	//Callstate
	public static String RA_I_CC_CALL_HOLD_SUPPORTED              		= "isCallHoldSupported";           
	/**
	 * With isCallHoldSupported above, nine capability keys run down to isSwapSupported. Each
	 * starts with is and ends with Supported.
	 */
	public static String RA_I_CC_XFER_NUM_SUPPORTED              		= "isXferToNumberSupported";      
	public static String RA_I_CC_XFER_DESK_SUPPORTED               	= "isXferToDeskSupported";
	public static String RA_I_CC_XFER_2ndCALL_SUPPORTED              		= "isXfer2ndCallSupported";      
	public static String RA_I_CC_CONF_SUPPORTED               	= "isConferenceSupported";
	public static String RA_I_CC_CALL_FWD_SUPPORTED              		= "isCallFwdSupported";           
	public static String RA_I_CC_DND_SUPPORTED              		= "isDndSupported";      
	public static String RA_I_CC_MULTIPLECALLS_SUPPORTED               	= "isMultipleCallsSupported";
	public static String RA_I_CC_CALL_SWAP_SUPPORTED              		= "isSwapSupported";           



//cell data network type
	public static String RA_I_CC_CELL_NETWORK_TYPE            = "BearerNetworkType";
	/**
	 * BearerNetworkType here and NetworkType, held by RA_I_NETWORK_TYPE, are different keys.
	 */
	public static String RA_S_CC_MCCACCESSPARAMETERLIST            = "mccAccessParameterList";
	
//extra network related tags
	public static String RA_S_CC_ROUTE_PERSONAL_ON_WIFI 	= "routePersonalContactsOnWifiWhenRoaming";
	public static String RA_I_CC_ENABLE_SIP_EMERGENCY		= "allowEmergencyCallOverVoip";
	public static String RA_I_CC_BLOCKSRV_NOCELL			= "blockRemoteVoipIfNoCellCoverage";
	/**
	 * enableVoipOverWifi, enableVoipOverLocalWifi and enableVoiceOverWiFi are three different
	 * keys; they differ in wording and in the case of the final Fi.
	 */
	public static String RA_I_CC_SERV_ENABLE_VOIPWIFI     = "enableVoipOverWifi";


//////////////communication related///////////////////////////////////////

//commmgr related 
    public static String RA_I_COMM_ROAMIN_RSSI        = "roamInRssi";      
    /**
     * Each RSSI threshold key sits beside an enable key: roamInRssi with EnableLocalRoamInRSSI,
     * and roamOutRssi with EnableLocalRoamOutRSSI. The enable keys start with a capital and spell
     * RSSI in upper case.
     */
    public static String RA_I_COMM_ENABLE_LOCAL_ROAMIN_RSSI        = "EnableLocalRoamInRSSI";      
    public static String RA_I_COMM_ROAMOUT_RSSI       ="roamOutRssi";
    public static String RA_I_COMM_ENABLE_LOCAL_ROAMOUT_RSSI       = "EnableLocalRoamOutRSSI";      
    public static String RA_I_COMM_PERIODIC_LOCATION_QUERY_PERIOD        = "locQueryInterval";      
    /**
     * The field names speak of hysteresis, but the keys are handoutWaitingTimer and, on the next
     * line, handinWaitingTimer.
     */
    public static String RA_I_COMM_WIFIROAM_HYSTERISIS        = "handoutWaitingTimer";      
    public static String RA_I_COMM_CELLULARROAM_HYSTERISIS    = "handinWaitingTimer";      
    public static String RA_I_COMM_PINGPONG_THRESHOLD = "PingPongThreshold";      
    public static String RA_I_COMM_COMMMGR_POLL_INTERVAL = "commMgrPollInterval";      
	/**
	 * Three CommMgr poll keys run from here to the next two lines. Each key starts with CommMgr,
	 * and their key texts differ from the field wording.
	 */
	public static String RA_I_COMM_WIFI_RECONNECT_CALL_ACTIVE_POLL_CNT     = "CommMgrCallUpNoConnPollInterval";
    public static String RA_I_COMM_WIFI_RECONNECT_IDLE_POLL_CNT     = "CommMgrNoCallNoConnReconnectPollInterval";
    public static String RA_I_COMM_WIFI_CONNECT_IDLE_POLL_CNT     = "CommMgrNoCallNoConnPollInterval";      
	public static String RA_I_COMM_WIFISCAN_POLL_COUNT     = "wifiScanPollCount";      

	public static String RA_I_COMM_ENABLE_NEIGHBOR_SCANNING     = "enableNeighborScanning";      
	public static String RA_I_COMM_ENABLE_MEASUREMENT_SCALING     = "EnableMeasurementScaling";      
	public static String RA_I_COMM_ENABLE_FP_EVALUATION = "enableFingerprintEvaluation";      
	public static String RA_I_COMM_ENABLE_AP_ROAMING     = "EnableAPRoamingAlgorithm";      
	public static String RA_I_COMM_MAIN_LOOP_POLL_INTERVAL = "MainLoopPollInterval";
	
//preference management

	public static String RA_I_COMM_WIFI_ADAPTER_NAME	= "WiFiAdapterName";
	/**
	 * ExtraSSID and ExtraSSIDEnable are separate keys: one holds the name and one holds the
	 * switch.
	 */
	public static String RA_I_COMM_EXTRA_SSID      = "ExtraSSID";
	public static String RA_I_COMM_EXTRA_SSID_ENABLE      = "ExtraSSIDEnable";
	/**
	 * tunnelledSSIDs, nonTunnelledSSIDs and isWiFiLastTunnelled are three separate keys. This
	 * class sets no rule between the first two lists.
	 */
	public static String RA_I_COMM_TUNNELLEDSSIDS = "tunnelledSSIDs";
	public static String RA_I_COMM_NONTUNNELLEDSSIDS = "nonTunnelledSSIDs";
	public static String RA_I_COMM_WIFI_LASTTUNNELLED = "isWiFiLastTunnelled";
	public static String RA_I_COMM_NETWORK_SELECTION_MODE    = "networkSelectionMode";      
	public static String RA_I_COMM_ALLOW_DATA_CONNECTION   = "allowDataConnection";      
	public static String RA_I_COMM_ALLOW_WIFI_CONNECTION   = "allowWIFIConnection";      
	public static String RA_I_COMM_ALLOW_CELLULAR_DATA_ROAMING   = "allowCellularDataRoaming";      
	public static String RA_I_COMM_ENABLE_VOICEOVER3G   = "enableVoiceOver3G";     
	
	/**
	 * The key is powersaveMode, without the Symbian wording of the field name, while the two IAP
	 * list keys below keep it.
	 */
	public static String RA_I_COMM_SYMBIAN_POWER_SAVE_MODE    = "powersaveMode";      
	public static String RA_I_COMM_SYMBIAN_PREFERRED_IAP_LIST_WIFI    = "SymbianPreferredIapListWiFi";      
	public static String RA_I_COMM_SYMBIAN_PREFERRED_IAP_LIST_CELLDATA  = "SymbianPreferredIapListCellData";      
	public static String RA_I_COMM_PREFERRED_SSIDLIST_WIFI = "PreferredSSIDListWiFi";
	public static String RA_I_COMM_SAVED_LOCATION_DATA = "SavedLocationData";
	
	public static String RA_I_COMM_MIN_VOICE_RSSI = "minVoiceRssi";
	public static String RA_I_COMM_MAX_PACKET_LOSS = "maxPacketLoss";
	public static String RA_I_COMM_FICTIONAL_COUNT = "FictionalCount";
	public static String RA_CLIENT_ENABLED = "clientEnabled";
//Secure Remote Voice
	public static String RA_I_COMM_ENABLE_SECURE_REMOTE_VOICE = "enableSecureRemoteVoice";

	public static String RA_I_COMM_ENABLE_REMOTE_WIFI_DATA = "enableRemoteWifiData";
	/**
	 * enableCellularPacketData is also the text of RA_I_PE_ENABLE_CELL_PACKET_DATA. Equal string
	 * literals are interned, so while neither field is reassigned both hold the same String
	 * object, and a lookup through either reaches the same key.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA = "enableCellularPacketData";	
	/**
	 * enableCellularDataRoaming is also the text of RA_I_PE_ENABLE_CELL_DATA_ROAMING, so both
	 * fields name one key.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING = "enableCellularDataRoaming";	
	public static String RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION="allowRoamingCellDataConnection";

	/**
	 * enableVoipOverCellData is shared with RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA further down.
	 * Changing the text in only one of the two fields makes them name different keys.
	 */
	public static String RA_I_COMM_ENABLE_VOIPOVERCELLDATA = "enableVoipOverCellData";	
	/**
	 * enableVoipOverCellDataRoaming is shared with RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING
	 * further down.
	 */
	public static String RA_I_COMM_ENABLE_VOIPOVERCELLDATAROAMING = "enableVoipOverCellDataRoaming";	
	
	/**
	 * Cellular voice has five distinct keys in this class: enableCellularVoice,
	 * enableCellularVoiceRoaming, enableRoamingCellularVoice, enableCellVoiceRoaming and
	 * enableCellVoice. Similar words in different orders do not make them the same key.
	 */
	public static String RA_I_COMM_ENABLE_CELLULAR_VOICE = "enableCellularVoice";
	public static String RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING = "enableCellularVoiceRoaming";
	public static String RA_I_COMM_SERV_ENABLE_VOIPOVERWIFI     = "enableVoipOverLocalWifi";
	public static String RA_I_COMM_VIDEO_THUMBNAIL_ENABLED     = "enableVideoThumnail";
	public static String RA_I_COMM_SERV_ENABLE_VIDEO_CALL     = "enableVideoCall";
	
	/**
	 * The three video keys here lack the client prefix. The four below, from clientEnableVideoCall
	 * on, add it, so each video setting exists under both a plain key and a client key.
	 */
	public static String RA_I_CC_SERV_ENABLE_VIDEO_WIFI     = "enableVideoOverWifi";
	public static String RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA = "enableVideoOverCellData";
	public static String RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING = "enableVideoOverCellDataRoaming";
	
	public static String RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL = "clientEnableVideoCall";
	public static String RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI = "clientEnableVideoOverWifi";
	public static String RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA = "clientEnableVideoOverCellData";
	public static String RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATAROAMING = "clientEnableVideoOverCellDataRoaming";
	
	public static String RA_I_COMM_ENABLE_VOICE_OVER_WIFI = "enableVoiceOverWiFi";	
	public static String RA_I_CC_ENABLE_ROAMING_CELLULAR_VOICE = "enableRoamingCellularVoice"; 
	
	public static String RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA     = "enableVoipOverCellData";
	public static String RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING     = "enableVoipOverCellDataRoaming";
	public static String RA_I_CC_SERV_ENABLE_ROAMING_CELLULAR_VOICE     = "enableCellVoiceRoaming";
	public static String RA_I_CC_SERV_ENABLE_CELLULARVOICE     = "enableCellVoice";

	/**
	 * The Gui keys append Gui to the texts shared at 221 and 222, so they are separate from those
	 * keys.
	 */
	public static String RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA = "enableVoipOverCellDataGui";	
	public static String RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING = "enableVoipOverCellDataRoamingGui";	
//RAST service related
    
	public static String RA_I_COMM_RAST_ENABLE_TCP     = "enableTcp";            
	/**
	 * tcpPort and udpPort are bare keys, unlike the rasTcpPort and racTcpPort style keys above.
	 */
	public static String RA_I_COMM_RAST_TCP_PORT               = "tcpPort";   
	public static String RA_I_COMM_RAST_ENABLE_UDP     = "enableUdp"; 
	public static String RA_I_COMM_RAST_UDP_PORT               = "udpPort"; 
	/**
	 * Three MTU keys follow: rastIpMtu, dtlsMtu and tlsMtu. Only the first carries the rast prefix
	 * in its text.
	 */
	public static String RA_I_COMM_RAST_IP_MTU               = "rastIpMtu"; 
	public static String RA_I_COMM_RAST_DTLS_MTU               = "dtlsMtu"; 
	public static String RA_I_COMM_RAST_TLS_MTU               = "tlsMtu"; 
	/**
	 * The DTLS keep-alive interval, the TLS and DTLS session timeouts, and the tunnel timeout are
	 * four separate keys.
	 */
	public static String RA_I_COMM_RAST_DTLS_KEEP_ALIVE_INTERVAL   = "dtlsKeepAliveInterval";
	public static String RA_I_COMM_RAST_TLS_SESSION_TIMEOUT   = "tlsSessionTimeout";
	public static String RA_I_COMM_RAST_DTLS_SESSION_TIMEOUT = "dtlsSessionTimeout";
	public static String RA_I_COMM_RAST_TUNNEL_TIMEOUT = "tunnelTimeout";
	public static String RA_I_COMM_TUNNEL_PROTOCOL_MODE = "tunnelProtocolMode";
	public static String RA_I_AUTH_DIRECTORY = "authDirectory";
	public static String RA_I_SEARCH_DIRECTORY = "searchDirectory";
	
	//MSE Support related
	public static String RA_AUTO_START_ON_REBOOT = "autoStartOnReboot";
	public static String RA_KEEP_SCREEN_ON_INCALL = "keepScreenOnDuringCall";
	public static String RA_I_COMM_MSE_SUPPORT = "enableMse";
	public static String RA_S_COMM_MSE_DOMAIN = "mseDomain";
	/**
	 * The RA server has four address keys: rasAddress and rasFqdn here, and rasRemoteAccessAddress
	 * and rasRemoteAccessFqdn below, so local and remote addresses can be set separately.
	 */
	public static String RA_S_RASERVER_ADDRESS = "rasAddress";
	public static String RA_S_RASERVER_ADDRESS_FQDN = "rasFqdn";
	
	public static String RA_S_RASERVER_REMOTE_ADDRESS = "rasRemoteAccessAddress";
	public static String RA_S_RASERVER_REMOTE_ADDRESS_FQDN = "rasRemoteAccessFqdn";
	
	public static String RA_S_ABCSERVER_ADDRESS = "abcAddress";
	public static String RA_S_BOOTSTRAPSERVER_ADDRESS = "bootstrapAddress";
	public static String RA_S_SUPPORT_PHONE_NUMBER = "supportPhoneNumber";
	public static String RA_S_SUPPORT_EMAIL_ADDRESS = "supportEmailAddress";
	
	public static String RA_S_RASERVER_DOMAINNAME = "RAServerDomainName";
	
	//CallLog related config
	public static String RA_I_SYMBIAN_CALLLOG_ENABLE = "EnableCallLog";
	/**
	 * CallLogMaxSizeChanged and CallLogMaxSize are separate keys, so one can be updated without
	 * the other.
	 */
	public static String RA_I_SYMBIAN_CALLLOG_MAX_SIZE_CHANGED = "CallLogMaxSizeChanged";
	public static String RA_I_SYMBIAN_CALLLOG_MAX_SIZE = "CallLogMaxSize";
	
	public static String RA_I_NETWORK_TYPE = "NetworkType";

	
//RAMP Profile related
/////////////////////////
    
	public static String RA_S_RAMP_CMN_CFGVERSION           = "configVersion";               
	public static String RA_S_RAMP_CMN_IMGVERSION           = "imageVersion";           
	public static String RA_S_RAMP_CMN_USRURI           	= "userPortalUri"; 
	public static String RA_I_RESTRICTED_UI_FEATURE           	= "racUiPrivilege";

	public static String RA_S_RAMP_DEV_ID           		= "deviceId";    
	public static String RA_S_RAMP_DEV_LABEL                = "provisionedName";  
	public static String RA_I_RAMP_DEV_PRIMARY              = "primaryDevice"; 
	public static String RA_I_RAMP_DEV_COMM_ENABLED_DEVICE  = "communicatorEnabledDevice"; 
	
//////////////////////////////////////////////////////////////////// 
// Application persisted pref data
//////////////////////////////////////////////////////////////////// 
	public static String RA_APP_DISCLAIMER_SHOWN  = "DisclaimerShown";
	/**
	 * AutoStartStatus and autoStartOnReboot, held by RA_AUTO_START_ON_REBOOT, are separate keys.
	 */
	public static String RA_APP_AUTOSTART          = "AutoStartStatus";
	public static String RA_APP_PROVISIONED   = "AppProvisioned";
	/**
	 * RecentlyProvisioned and AppProvisioned, one line up, are separate keys.
	 */
	public static String RA_I_RECENTLY_PROVISIONED   = "RecentlyProvisioned";
	public static String RA_APP_FIRST_RUN   = "AppFirstRun";
	public static String RA_APP_STANDALONE_INSTALL   = "StandAloneInstall";
	public static String RA_APP_FORCE_REBOOT = "ForcedReboot";
	public static String RA_APP_DEADMAN_REBOOT = "DeadManReboot";
    public static String RA_APP_HOMELOCATION  = "HomeLocation";
    public static String RA_APP_CONTACTS_INITIALIZED  = "ContactsInitialized";
    
	public static String RA_S_CC_CELL_USR_PIN    = "pin";       	
	public static String RA_SYMBIAN_INCALL_OPTIONS = "inCallOptions";
	public static String RA_APP_VOLUME_LEVEL = "AppVolumeLevel";
	public static String RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN = "WSPNotificationShown";
	
	/*CALENDAR APP RELATED KEYS*/
	public static String RA_I_CALENDAR_CONF_DIALER = "calendarConfDialer";
	public static String RA_I_CALENDAR_CONF_REMINDER = "calendarConfReminder";
	public static String RA_I_CALENDAR_CONF_REMINDER_SUPPORT = "calendarConfReminderSupport"; 

//////////////////////////////////////////////////////////////////// 
// Logging control Parameters
//////////////////////////////////////////////////////////////////// 
	public static String RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT = "EnableRedirectLogsToLogCat";
	/**
	 * The logging keys run from EnableRedirectLogsToLogCat to EnableVidyoLog. Each begins with a
	 * capital letter.
	 */
	public static String RA_I_DBG_LOGGING = "EnableLogging";
	public static String RA_I_DBG_LOGGING_GRPS = "LogGroups";
	public static String RA_I_DBG_LOGGING_LEVELS  = "RALogLevels";
	public static String RA_I_DBG_ACCESS_CODE = "RADebugCode";
	public static String RA_I_DBG_LOGGING_SIP = "EnableSiplog";
	public static String RA_I_DBG_LOGGING_WEBRTC = "EnableWebRTClog";
	public static String RA_I_DBG_LOGGING_VIDYO = "EnableVidyoLog";
	
	public static String RA_I_CELLULAR_DATA_CONN_USAGE = "EnableCellularDataConnection";
	
    /**
     * The device identity keys are short, lower-case words: mac, imei, imsi, cellNum and
     * deviceModelName.
     */
    public static String RA_S_RAMP_DEV_MAC         	= "mac";              
    public static String RA_S_RAMP_DEV_IMEI         = "imei";        
    public static String RA_S_RAMP_DEV_IMSI         = "imsi";      
    public static String RA_S_RAMP_DEV_CELLNUM      = "cellNum";         
    public static String RA_S_RAMP_DEV_MODEL        = "deviceModelName";      
	  
	public static String RA_S_RAMP_USR_ID        	= "userId";      
    public static String RA_S_RAMP_USR_NAME         = "fullname";               
	/**
	 * The bare key password differs from CASUserpasswd, rampCASpassword, digestPassword,
	 * UserPasswordPresence and geosPassword, so each holds its own value.
	 */
	public static String RA_S_RAMP_USR_PASSWD        	= "password";

	  
    public static String RA_S_RAMP_CELL_OPERATOR = "cellOperator";                
 // RA Server related parameters
    public static String RA_S_CAS_SERVER       = "serverAddress";          
    /**
     * serverAddress, serverPort and casPort each have a twin below whose text appends Local, such
     * as serverAddressLocal, so both sets can hold values at once.
     */
    public static String RA_S_CAS_SMLOGIN_PORT        = "serverPort";          
    public static String RA_S_CAS_PORT                = "casPort";       

    public static String RA_S_CAS_SERVER_LOCAL       = "serverAddressLocal";          
    public static String RA_S_CAS_SMLOGIN_PORT_LOCAL        = "serverPortLocal";          
    public static String RA_S_CAS_PORT_LOCAL               = "casPortLocal";       
    
    public static String RA_S_CAS_SERVER_URL       = "casHomeUrl";          
    /**
     * "belnezaExtEnabledLocal" and "belnezaExtEnabled" are different keys holding independent
     * values.
     */
    public static String RA_S_BELNEZA_ENABLED_LOCAL       = "belnezaExtEnabledLocal"; 
    public static String RA_S_CAS_USR_NAME         = "CASUsername";      
    public static String RA_S_CAS_USR_PASSWD       = "CASUserpasswd";     
    /**
     * rampCASpassword, CASUserpasswd and CASUserpasswdSave are three separate keys.
     */
    public static String RA_S_RAMP_CAS_USR_PASSWD       = "rampCASpassword";   
    public static String RA_S_CAS_USRER_PASSWORD_SAVE      = "CASUserpasswdSave";     
    public static String RA_S_BELNEZA_ENABLED  = "belnezaExtEnabled"; 
    public static String RA_S_BELNEZA_EXT_ONLY       = "belnezaExtOnly"; 
    public static String RA_S_BELNEZA_EXTERNAL_VM       = "belnezaExternalVM";
    public static String RA_S_CAS_DEFAULT_DOMAIN       = "defaultDomainName";
    public static String RA_S_CAS_IS_CHM_ENABLE       = "isCHMEnable";    
    public static String RA_S_CAS_IS_ALLOW_EA       = "isAllowEA";    
    
    public static String RA_S_PE_NOTE                  = "RAPeNote";       
    public static String RA_I_PE_ENABLED              = "RAPeEnabled";      
    public static String RA_I_PE_ENABLE_USRE_PRESENCE              = "enableUserPresence";      
    public static String RA_S_PE_USRER_NAME         = "UserNamePresence";      
    public static String RA_S_PE_USRER_PASSWORD       = "UserPasswordPresence";     
    public static String RA_I_PE_USRER_PASSWORD_SAVE      = "UserPasswordSavePresence";     
    
    /**
     * The key here is the single word mode. No other field in this class uses that text.
     */
    public static String RA_I_PE_PRESENCE_LICENSED      = "mode";     
    public static String RA_I_PE_STATUS_ENABLED              = "showStatus";      
    public static String RA_I_PE_LOCATION_ENABLED              = "showlocation";      
    public static String RA_I_PE_NOTE_ENABLED              = "showNote";      

    /**
     * enableRemoteWifi differs from enableRemoteWifiData, held by
     * RA_I_COMM_ENABLE_REMOTE_WIFI_DATA.
     */
    public static String RA_I_PE_ENABLE_REMOTE_WIFI    = "enableRemoteWifi";
    /**
     * This key text is identical to RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA.
     */
    public static String RA_I_PE_ENABLE_CELL_PACKET_DATA    = "enableCellularPacketData";
    /**
     * This key text is identical to RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING.
     */
    public static String RA_I_PE_ENABLE_CELL_DATA_ROAMING    = "enableCellularDataRoaming";
    public static String RA_I_PE_EXPOSE_LOCATION = "exposeLocation"; 
    public static String RA_I_PE_AUTO_ACCEPT_WATCHERINFO = "autoAcceptWatcherInfo";
    public static String RA_I_PE_AUTO_ACCEPT_LEVEL = "autoAcceptAceesLevel";    
    public static String RA_I_PE_AUTOADD  = "autoAddBuddys";
        
    
    /**
     * Twelve keys run from RAPhCanvasConfig down to ConferenceState. Each key starts with a
     * capital letter.
     */
    public static String RA_I_PHC_CONFIG = "RAPhCanvasConfig";
    public static String RA_I_PHC_ENABLED = "RAEnabled";
    public static String RA_I_PHC_CONNECTION_TYPE = "ConnetionType";
    public static String RA_I_PHC_SIP_REG_STATUS = "SipRegStatus";
    public static String RA_I_PHC_ACTIVE_CALL_TYPE = "CallType";
    public static String RA_I_PHC_ACTIVE_CALL_STATE = "CallState";
    public static String RA_I_PHC_NUMBER_OF_ACTIVE_CALLS = "NumberOfCalls";
    public static String RA_I_PHC_ACTIVE_CALL_ID = "CallID";
    public static String RA_I_PHC_LAST_CALL_TYPE = "LastCallType";
    public static String RA_I_PHC_MWI = "MWI";
    public static String RA_I_PHC_INCALL_STATE = "InCallState";
    public static String RA_I_PHC_CONFERENCE_STATE = "ConferenceState";
  
    public static String RA_APP_DIALER_STATE = "DialerState";
    public static String RA_APP_INCONFERENCE = "InConference";
    public static String RA_S_PRIVATE_MODE = "PrivateMode";
	public static String RA_I_INCALL_ECMODE = "InCallEC";
	public static String RA_APP_TRANSFER_OPTIONS_TWO_CALLS = "TransferOption";
	public static String RA_APP_TRANSFERTODESK_OPTION = "TransferToDeskOption";
	public static String RA_FORCE_SOAP_TUNNEL = "ForceSOAPTunnel";
	public static String RA_START_PROVISIONING = "startProvisioning";
    /**
     * The key text is ShowRegistrationStatus, without the DONT in the field name. Search by field
     * name when tracing its uses.
     */
    public static String RA_I_DONT_SHOW_REG_STATUS = "ShowRegistrationStatus";
	public static String RA_I_LOCAL_ECHO_CANCELLATION = "localEchoCancellation";
    //Symbian Geolocation related
    public static String RA_S_GEOS_USERNAME      ="geosUserName";
    public static String RA_S_GEOS_PASSWORD       = "geosPassword";
    
    //Sections Ordering related
    public static String RA_S_SECTIONS_ORDER  = "sectionsOrder";
	
	//Audio related
	public static String RA_S_AUDIO_BLUETOOTH_HEADSET = "audioBluetoothHeadsetSupport";
	/**
	 * Eight of the audio keys end in Disabled. Together with audioBluetoothHeadsetSupport above,
	 * the audio group has eighteen keys.
	 */
	public static String RA_I_AUDIO_NATIVE_AUDIO_DISABLED = "nativeAudioDisabled";
	public static String RA_I_AUDIO_SAMPLING_FREQ = "samplingFreq";
	public static String RA_I_AUDIO_SOFT_AEC_DISABLED = "softAecDisabled";
	public static String RA_S_AUDIO_STREAMING_SYNC = "audioStreamingSync";
	public static String RA_I_AUDIO_STREAMING_SYNC_TIME = "audioStreamingSyncTime";
	public static String RA_I_AUDIO_VOIP_RESUME = "audioVoipResume";
	public static String RA_I_AUDIO_CELL_RESTORE = "audioCellRestore";
	public static String RA_I_AUDIO_RESTART_ON_ROUTE = "audioRestartOnRoute";
	public static String RA_I_AUDIO_TX_AGC_DISABLED = "txAgcDisabled";
	public static String RA_I_AUDIO_TX_NS_DISABLED = "txNsDisabled";
	/**
	 * vadDisabled is separate from enableVad, held by RA_I_CC_VE_VADSTATUS, just as txAgcDisabled
	 * and rxAgcDisabled are separate from enableAgc.
	 */
	public static String RA_I_AUDIO_VAD_DISABLED = "vadDisabled";
	public static String RA_I_AUDIO_STEREO_DISABLED = "stereoDisabled";
	public static String RA_I_AUDIO_RX_AGC_DISABLED = "rxAgcDisabled";
	public static String RA_I_AUDIO_RX_NS_DISABLED = "rxNsDisabled";
	/**
	 * audioParamsVersion is stored under its own key like the other audio settings.
	 */
	public static String RA_I_AUDIO_PARAMS_VERSION = "audioParamsVersion";
	public static String RA_I_AUDIO_RESTART_ON_BT = "audioRestartOnBtConnect";
	public static String RA_I_AUDIO_ROUTE_BEFORE_START = "audioRouteBeforeStart";
	
	public static String RA_I_USE_NATIVE_DIALER = "useNativeDialer";
	public static String RA_I_RAD_LOG_LOCATION = "RADLogLocation";
	public static String RA_I_IM_NOTIFICATION_ENABLED = "RAIMNotificationsEnabled";
	public static String RA_I_IM_HISTORY = "RAIMHistory";
	public static String RA_I_IM_SHOW_PREVIEW = "imShowPreview";
	/**
	 * The key text is rvShowSuccessfulNotification, without the DONT of the field name.
	 */
	public static String RA_I_RV_DONT_SHOW_SUCCESSFULL_NOTIFICATION = "rvShowSuccessfulNotification";
	
	/**
	 * These four field names contain DONT_SHOW, but their key texts start with Show, for example
	 * ShowVoipOverCelldataWarning.
	 */
	public static String RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING = "ShowVoipOverCelldataWarning";
	public static String RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING = "ShowVoipOverCelldataRoamingWarning";
	public static String RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING ="ShowCellularVoiceWarning";
	public static String RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING ="ShowCellularVoiceRoamingWarning";

}
