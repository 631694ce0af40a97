/*
 * Declares groups of int codes and the JNI methods that return this package's response objects for
 * provisioning, directory, image, configuration, ticket, certificate, password and call-option
 * operations. initialize and initializeJni are the only instance methods; every other native
 * method is static. Calling any native method throws UnsatisfiedLinkError unless a loaded native
 * library provides it.
 */
package com.belneza.RADialer.jni.transmgr;

/*
 * TransMgr class APIs.
 */
public class TransMgrApi {
    /**
     * Each code group starts at 0 and counts up by one, so the same values repeat across groups;
     * compare a value only with the group for the field it came from.
     */
    public static final int RAMP_ProvisioningApplication__radialer                = 0;
    public static final int RAMP_ProvisioningApplication__racal                   = 1;
    public static final int RAMP_ProvisioningApplication__rainstaller             = 2;
    public static final int RAMP_ProvisioningApplication__unknown                 = 3;

    public static final int RAMP_ProvisioningDirectoryType__local                 = 0;
    public static final int RAMP_ProvisioningDirectoryType__ldap                  = 1;
    public static final int RAMP_ProvisioningDirectoryType__msad                  = 2;
    public static final int RAMP_ProvisioningDirectoryType__cas                   = 3;

    public static final int RAMP_ProvisioningPresenceMode__disable                = 0;
    public static final int RAMP_ProvisioningPresenceMode__standalone             = 1;
    public static final int RAMP_ProvisioningPresenceMode__ocs                    = 2;
    public static final int RAMP_ProvisioningPresenceMode__xmpp                   = 3;
    public static final int RAMP_ProvisioningPresenceMode__ucb                    = 4;
    public static final int RAMP_ProvisioningPresenceMode__builtin                = 5;

    /**
     * Provisioning return codes span 0 to 16 and are numbered differently from AbcTicketRsp's
     * codes: Password_Expired is 16 here but PasswordExpired is 17 there, so the two sets must not
     * be mixed.
     */
    public static final int RAMP_ProvisioningReturnCodeType__ok                   = 0;
    public static final int RAMP_ProvisioningReturnCodeType__User_x0020Not_x0020Found = 1;
    public static final int RAMP_ProvisioningReturnCodeType__Device_x0020Not_x0020Found = 2;
    public static final int RAMP_ProvisioningReturnCodeType__User_x0020not_x0020Authorized = 3;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Password = 4;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Server_x0020Address = 5;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Input_x0020Parameters = 6;
    public static final int RAMP_ProvisioningReturnCodeType__Could_x0020not_x0020read_x0020a_x0020disk_x0020file = 7;
    public static final int RAMP_ProvisioningReturnCodeType__Internal_x0020Server_x0020Error = 8;
    public static final int RAMP_ProvisioningReturnCodeType__Incompatible_x0020Image = 9;
    public static final int RAMP_ProvisioningReturnCodeType__CellNumber_x0020Not_x0020Unique = 10;
    public static final int RAMP_ProvisioningReturnCodeType__Directory_x0020Number_x0020Not_x0020Unique = 11;
    public static final int RAMP_ProvisioningReturnCodeType__IMEI_x0020Not_x0020Unique = 12;
    public static final int RAMP_ProvisioningReturnCodeType__IMSI_x0020Not_x0020Unique = 13;
    public static final int RAMP_ProvisioningReturnCodeType__Unspecified_x0020Error = 14;
    public static final int RAMP_ProvisioningReturnCodeType__Server_No_Response = 15;
    public static final int RAMP_ProvisioningReturnCodeType__Password_Expired = 16;


    /**
     * Directory return codes span 0 to 6, and both 0 and 6 are named as ok variants.
     */
    public static final int RAMP_DirectoryReturnCodeType__ok = 0;
    public static final int RAMP_DirectoryReturnCodeType__No_x0020Server = 1;
    public static final int RAMP_DirectoryReturnCodeType__Invalid_x0020query = 2;
    public static final int RAMP_DirectoryReturnCodeType__LDAP_x0020bind_x0020fail = 3;
    public static final int RAMP_DirectoryReturnCodeType__LDAP_x0020search_x0020fail = 4;
    public static final int RAMP_DirectoryReturnCodeType__Unspecified_x0020Error = 5;
    public static final int RAMP_DirectoryRetunrCodeType__ok_too_many_results = 6;


    /**
     * Forwards configValue unchanged to initializeJni, which names the same argument server; there
     * is no checking, so null or empty strings reach native code as given.
     */
    public void initialize(String configValue) {
        initializeJni(configValue);
    }
    
    // native APIs
    public static native GetRacProvisionRsp GetRacProvisionProxy(String devModel, String osVersion, String macAddr,
            String romVer, String fqdn, int application, String cellNumber,
            String pxServer, String pxPort, String address,
			String bounceId, boolean primaryDevice);

    /**
     * Identifies the device by MAC, IMSI, IMEI and model name as separate strings; the result
     * bundles addresses, numbers and the device list in one ProvisioningRacAppRsp.
     */
    public static native ProvisioningRacAppRsp ProvisioningGetRacAppProxy( String applicationName, String mac,  String imsi,
            String imei, String deviceModelName );

    /**
     * Takes nine search fields as strings and returns its results as DirectoryUserEntry items in
     * DirectoryUserQueryRsp.getUserList.
     */
    public static native DirectoryUserQueryRsp        DirectoryUserQueryProxy(        String userId,
                                                                                String lastName,
                                                                                String firstName,
                                                                                String phoneNumber,
                                                                                String extension,
                                                                                String email,
                                                                                String companyName,
                                                                                String jobTitle,
                                                                                String department);

    /**
     * Returns a RacImageUrlRsp; check isUpdateAvailable before using getImageUrl, since the two
     * values are stored independently.
     */
    public static native RacImageUrlRsp        GetRacImageUrlProxy( String fullVersion, int updatePriority,  String deviceModelName );
    public static native RacConfigRsp        GetRacConfigProxy( int updatePriority,  boolean blRtpConfig );

    public native void initializeJni(String server);
    
    /**
     * Returns an AbcTicketRsp whose code starts at -1, outside its 0 to 17 constants, so check
     * getCode before reading the ticket.
     */
    public static native AbcTicketRsp GetABCTicket();
    public static native Certificate GetCertificate();
    /**
     * The two password updates return different types: this one gives only a boolean, while
     * CASPasswordUpdate returns an int code.
     */
    public static native boolean PresencePasswordUpdate (String userName, String oldPassword, String newPassword);
    public static native int CASPasswordUpdate (String userName, String oldPassword, String newPassword);
    
    /**
     * Passes the forwarding numbers as strings and each option as a separate boolean, and returns
     * a single boolean result.
     */
    public static native boolean SetCallOptionsProxy(String userId, String forwardBusyNumber, boolean forwardBusyAll,
            boolean ringOnMute, String forwardAllNumber, boolean doNotDisturb, boolean voicemail, boolean forwardAll);
}
