/*
 * Runs a two-stage provisioning of the app against a server and records the outcome in the shared
 * configuration store. Callers fill the request through the package-level setters, then call
 * Reprovision. Reprovision points the config at the entered server, optionally resolves the stored
 * remote address and opens a tunnel, and asks the server for app settings that it writes back into
 * the config and shared preferences. ReprovisionConfig then registers the device and fetches the
 * client config, marking the app provisioned on success. Both return false on failure and leave a
 * status in provisionResult; the static helpers write default network and reverse-dial settings
 * without using any instance.
 */
package com.belneza.RADialer;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;
import com.belneza.RADialer.jni.transmgr.GetRacProvisionRsp;
import com.belneza.RADialer.jni.transmgr.ProvisioningRacAppRsp;
import com.belneza.RADialer.jni.transmgr.ProvisioningRacDeviceEntry;
import com.belneza.RADialer.jni.transmgr.RacConfigRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Provision extends RAMRRequest {
    /**
     * Status stored in provisionResult when Reprovision cannot read the device MAC address; it
     * differs from the 0 and -1 values the class sets itself, so callers can tell this case apart.
     */
    public static final int LOCAL_MAC_ADDRESS_MISSING = 1000;

    /**
     * Shared preferences file name; Reprovision stores the remote TCP port in it under
     * REMOTE_PORT_KEY.
     */
    public static final String PREF_NAME = "RADialerSharedPref";
    public static final String REMOTE_PORT_KEY = "RemoteTcpPort";

    /**
     * 0 means success; otherwise it holds -1 for a null reply or unresolvable remote name,
     * LOCAL_MAC_ADDRESS_MISSING, a non-200 tunnel response code, or the nonzero status the server
     * returned.
     */
    private int provisionResult = 0;
    /**
     * Not set when a tunnel fails to start, so in that case it can still hold text from an earlier
     * attempt on this object.
     */
    private String provisionResultReason = null;
    /**
     * Reset to false at the start of both stage methods and set true in ReprovisionConfig only
     * once device registration succeeded, so after a false return it tells whether the config
     * stage or an earlier stage failed.
     */
    private boolean provisionIsGetRACConfigRequest = false;

    private String param_entered_server = null;

    private String param_remote_server = null;
    private int param_remote_port = 0;
    private String param_username = null;
    private String param_password = null;
    private String param_ticket = null;
    private String param_mobilenum = null;
    private String param_entfull = null;        /* Ent # */
    private String param_entext = null;         /* Dir # */
    /**
     * Selects the tunnel path in both stage methods; getRemote unboxes it.
     */
    private Boolean param_remote = false;

    private String param_device_id = null;
    private String param_device_label = null;
    private Boolean param_primary_device = false;


    /**
     * These three are filled from the server reply in Reprovision; until that call succeeds they
     * hold false, 0 and null.
     */
    private Boolean param_devOverwriteAllowed = false;
    private int param_maxAllowedDeviceCount   = 0;
    private ArrayList<ProvisioningRacDeviceEntry> param_devList      = null;

    public int getProvisionResult() {
        return provisionResult;
    }

    public String getProvisionReason() {
        return provisionResultReason;
    }

    public void setProvisionResult(int res) {
        provisionResult = res;
    }

    public void setProvisionReason(String reason) {
        // reason must not be null, because the String copy constructor throws on null.
        provisionResultReason = new String(reason);
    }

    public boolean isGetRACConfigRequest() {
        return provisionIsGetRACConfigRequest;
    }

    int getMaxAllowedDeviceCount()
    {
        return param_maxAllowedDeviceCount;
    }

    Boolean getDeviceOverrideAllowed()
    {
        return param_devOverwriteAllowed;
    }

    /**
     * Call only after a successful Reprovision; before that param_devList is null.
     */
    int getDevListSize()
    {
        return param_devList.size();
    }

    void setEnteredServerAddr(String addr) {
        // The value is trimmed, so addr must not be null; setRemoteServerAddr and setUsername have
        // the same precondition.
        param_entered_server = addr.trim();
    }

    void setRemoteServerAddr(String addr) {
        param_remote_server = addr.trim();
    }

    void setRemoteServerPort(int port) {
        param_remote_port = port;
    }

    void setRemote(Boolean val) {
        param_remote = val;
    }

    void setUsername(String val) {
        param_username = val.trim();
    }

    void setPassword(String val) {
        param_password = val;
    }

    void setTicket(String ticket) {
        // When a tunnel is started in either stage method, a non-null ticket is used instead of
        // the password.
        param_ticket = ticket;
    }

    void setDeviceID(String val) {
        param_device_id = val;
    }

    void setDeviceLabel(String val) {
        param_device_label = val;
    }

    void setMobileNumber(String val) {
        param_mobilenum = val;
    }

    void setEnterpriseFull(String val) {
        param_entfull = val;
    }

    void setEnterpriseExt(String val) {
        param_entext = val;
    }

    void setPrimaryDevice(Boolean val) {
        param_primary_device = val;
    }

    String getEnteredServerAddr() {
        return param_entered_server;
    }

    String getRemoteServerAddr() {
        return param_remote_server;
    }

    int getRemoteServerPort() {
        return param_remote_port;
    }

    String getUsername() {
        return param_username;
    }

    String getPassword() {
        return param_password;
    }

    String getTicket() {
        return param_ticket;
    }

    boolean getRemote() {
        return param_remote;
    }

    boolean getPrimaryDevice() {
        return param_primary_device;
    }

    String getDeviceID() {
        return param_device_id;
    }
    String getDeviceLabel() {
        return param_device_label;
    }

    String getMobileNumber() {
        return param_mobilenum;
    }

    String getEnterpriseFull() {
        return param_entfull;
    }

    String getEnterpriseExt() {
        return param_entext;
    }


    /**
     * Returns true only when the server accepted the app request and its addresses were stored; an
     * early false return leaves the config partly updated, for example the entered server address
     * written first stays in place.
     */
    public boolean Reprovision()
    {
        provisionIsGetRACConfigRequest = false;

        AxUtils.safeLog(8, 1, "Provision.Reprovision(): Setting server address in preparation for provisioning. " +
                configParams.RA_S_RASERVER_ADDRESS + "='" + param_server + "' " +
                configParams.RA_S_RASERVER_ADDRESS_FQDN + "=''\n");
        // Written before the MAC check and the request so that, if the reply lacks a local
        // address, this entered value remains the server address; the FQDN stays blank until the
        // reply supplies one.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS, param_server);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN, "");

        // Bail out if the MAC address is not available
        String macAddr = AxDevice.getMacAddress(RADialer.getContext());
        // Checked before any tunnel or network request, so a device without a readable MAC fails
        // at once with LOCAL_MAC_ADDRESS_MISSING and a local reason text.
        if (macAddr == null || macAddr.length() == 0) {
            provisionResult = LOCAL_MAC_ADDRESS_MISSING;
            provisionResultReason = "Failed to retrieve the device MAC address. ";
            AxUtils.safeLog(1, 1, "Provision.Reprovision(): " + provisionResultReason +
                    " WiFi radio is probably off.\n");
            return false;
        }

        RASTunnel tunnelObj = new RASTunnel();
        // Remote mode uses the remote address already held in the config, not the value passed to
        // setRemoteServerAddr, resolves it and routes provisioning through a tunnel.
        if (param_remote) {
            String remoteAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                    configParams.RA_S_RASERVER_REMOTE_ADDRESS);
            String remoteAddressFqdn = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                    configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN);
            if (TextUtils.isEmpty(remoteAddressFqdn)) {
                // use the address as FQDN if there is no FQDN
                remoteAddressFqdn = remoteAddress;
            }

            try {
                // For a literal dotted IP the resolved host address comes back as the same text,
                // while a host name yields different text; the equality test below relies on this
                // to decide whether an FQDN exists.
                InetAddress adr = InetAddress.getByName(remoteAddressFqdn);
                remoteAddress = adr.getHostAddress();
            } catch (UnknownHostException e) {
                provisionResult = -1;
                provisionResultReason = "Failed to resolve remote server address " + remoteAddressFqdn + ". ";
                AxUtils.safeLog(1, 1, "Provision.Reprovision(): " + provisionResultReason +
                        "\n");
                return false;
            }

        /*
         * If the resolved address equals the stored name, the name already was an IP address,
         * so there is no FQDN to keep.
         */
            if (TextUtils.equals(remoteAddress, remoteAddressFqdn)) {
                remoteAddressFqdn = "";
            }

            AxUtils.safeLog(8, 1, "Provision.Reprovision(): " +
                    "Setting remote server address and tunnel in preparation for provisioning. " +
                    configParams.RA_S_RASERVER_REMOTE_ADDRESS + "=" + remoteAddress + " " +
                    configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN + "=" + remoteAddressFqdn + " " +
                    configParams.RA_FORCE_SOAP_TUNNEL + "=1\n");


            // Storing the resolved IP means later connections need no lookup; the FQDN is kept
            // only when the stored value was a name.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, remoteAddress);
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, remoteAddressFqdn);
            // Reprovisioning to different network. force the use of tunnel until we get a new setting
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 1);

            // Start the timer to notify the user
            tunnelObj.StartProvisioning();

            // Start the tunnel based on which credentials were entered by the user.
            int responseCode;
            // The ticket takes precedence whenever it is non-null; the password path runs only
            // when no ticket was set.
            if (param_ticket != null) {
                responseCode = tunnelObj.StartTunnelWithTicket(param_ticket);
            } else {
                responseCode = tunnelObj.StartTunnelWithPassword(param_password);
            }

            // Only 200 counts as a started tunnel; any other code goes into provisionResult
            // unchanged, so for example a 401 reaches the caller as 401.
            if (responseCode != 200) {
                // Some other error, let app display it
                provisionResult = responseCode;
                AxUtils.safeLog(2, 1, "Provision.Reprovision(): Failed to create tunnel. responseCode=" + responseCode + "\n");
                return false;
            }
        } else {
            // Local mode stops a tunnel still connected from an earlier remote attempt so it does
            // not stay open for the local request.
            if (tunnelObj.IsTunnelConnected()) tunnelObj.StopTunnels();
        }
        // Both credentials are passed together; a reply status of 0 is success and any other value
        // is returned to the caller through provisionResult.
        ProvisioningRacAppRsp response = TransMgrApi.ProvisioningGetRacAppProxy(param_server, param_username, null,
                param_password, param_ticket);

        if (response == null) {
            provisionResult = -1;
            provisionResultReason = "No RAMP response returned. ";
            AxUtils.safeLog(1, 1, "Provision.Reprovision(): Failed. " + provisionResultReason + "\n");
            return false;
        } else {
            provisionResult = response.getStatus();
            if (provisionResult != 0) {
                provisionResultReason = response.getStatusReason();
                AxUtils.safeLog(1, 1, "Provision.Reprovision(): Failed. provisionResult=" + provisionResult + " provisionResultReason=" + provisionResultReason + "\n");
                return false;
            } else {
                String entNumber;
                entNumber = response.getEntNum();
                // A null or empty number in the reply keeps the value the caller set, so
                // user-entered enterprise numbers survive a reply that omits them;
                // ReprovisionConfig later sends these fields.
                if (entNumber != null && entNumber.length() > 0) {
                    param_entfull = entNumber;
                }

                entNumber = response.getDirNum();
                if (entNumber != null && entNumber.length() > 0) {
                    param_entext = entNumber;
                }

                // These values back getMaxAllowedDeviceCount, getDeviceOverrideAllowed,
                // getDevListSize and getDevList.
                param_maxAllowedDeviceCount = response.getMaxAllowedDeviceCount();
                param_devOverwriteAllowed   = response.getDeviceOverwriteAllowed();
                param_devList               = response.getDevList();
                AxUtils.safeLog(4, 1, "Provision.Reprovision(): Success. response={" +
                        "localServer=" + response.getLocalAddr() + " localFQDN=" + response.getLocalFqdn() +
                        " remoteServer=" + response.getRemoteAddr() + " remoteFQDN=" + response.getRemoteFqdn() +
                        " enterpriseFullNumber=" + response.getEntNum() + " enterpriseExtension=" +
                        response.getDirNum() + "}\n");
                // A null local address keeps the entered server value written at the start; each
                // of the other three values is written regardless, with blank replacing null.
                if (response.getLocalAddr() != null) {

                    configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS, response.getLocalAddr());
                } else {
                    AxUtils.safeLog(2, 1, "Provision.Reprovision(): Local server name not part of " +
                            "the server response. Using the server address the user entered instead. " + configParams.RA_S_RASERVER_ADDRESS + "=" +
                            param_server + "\n");
                }

                String localFqdn = response.getLocalFqdn();
                if (response.getLocalFqdn() == null) {
                    AxUtils.safeLog(2, 1, "Provision.Reprovision(): Local server FQDN not " +
                            "part of the server response. Setting it to blank.\n");
                    localFqdn = "";
                }
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN, localFqdn);

                String remoteServer = response.getRemoteAddr();
                if (remoteServer == null) {
                    AxUtils.safeLog(2, 1,
                            "Provision.Reprovision(): Remote server address not part of the server response. Setting it to blank.\n");
                    remoteServer = "";
                }
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, remoteServer);

                String remoteFqdn = response.getRemoteFqdn();
                if (remoteFqdn == null) {
                    AxUtils.safeLog(2, 1, "Provision.Reprovision(): Remote server FQDN not part of " +
                            "the server response. Setting it to blank.\n");
                    remoteFqdn = "";
                }
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, remoteFqdn);

                // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the port is
                // persisted before true is returned. This line needs RegisterService.getService()
                // to return a running service.
                SharedPreferences sharedPreference = RegisterService.getService().getSharedPreferences(PREF_NAME,
                        0);
                SharedPreferences.Editor editor = sharedPreference.edit();
                editor.putInt(REMOTE_PORT_KEY, response.getRemoteTcpPort());
                editor.commit();
                return true;
            }
        }

    }

    /**
     * Registers this device with the details held in the fields and, if that succeeds, fetches the
     * client config and writes the provisioned state. Run after a successful Reprovision on the
     * same object, it sends the enterprise numbers that call copied from the server.
     */
    public boolean ReprovisionConfig(){

        provisionIsGetRACConfigRequest = false;

        RASTunnel tunnelObj = new RASTunnel();
        if (param_remote) {
            // We want to make sure to keep using the tunnel after provisioning is successful
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 1);

            // Unlike Reprovision, an already connected tunnel is reused as is, and no address
            // resolution or provisioning timer is started.
            if (!tunnelObj.IsTunnelConnected()) {
                // There is no active tunnel
                int responseCode;
                if (param_ticket != null) {
                    responseCode = tunnelObj.StartTunnelWithTicket(param_ticket);
                } else {
                    responseCode = tunnelObj.StartTunnelWithPassword(param_password);
                }
                if (responseCode != 200) {
                    // Some other error, let app display it
                    provisionResult = responseCode;
                    return false;
                }
            }
        }
        // The trailing arguments describe the device: extension, full enterprise number, mobile
        // number, label, ID and primary flag, each taken straight from the fields.
        GetRacProvisionRsp response = TransMgrApi.GetRacProvisionProxy(param_server, param_username, null,
                param_password, param_ticket,0, param_entext, param_entfull,
                param_mobilenum, param_device_label, param_device_id, param_primary_device);

        // A null reply gives -1 with a fixed reason text, as in Reprovision.
        if (response == null) {
            provisionResult = -1;
            provisionResultReason = "No RAMP response returned. ";
            return false;
        }
        else {
            provisionResult = response.getStatus();
            if (provisionResult != 0) {
                provisionResultReason = response.getStatusReason();
                return false;
            }
            else {
                // Clear config values for contacting SDC
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER, "");
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_EMAIL_ADDRESS, "");
                configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL,null);
                // Set before the config call so that every false return from here on reports
                // isGetRACConfigRequest() as true.
                provisionIsGetRACConfigRequest=true;

                RacConfigRsp cresponse = TransMgrApi.GetRacConfigProxy(0, true);
                if (cresponse == null) {
                    provisionResult = -1;
                    provisionResultReason = "No RAMP response returned. ";
                    return false;
                }
                else {
                    provisionResult = cresponse.getStatus();
                    if (provisionResult != 0) {
                        provisionResultReason = cresponse.getReason();
                        // The provisioned flag is cleared only when the server reports the client
                        // disabled and the app was already provisioned; any other config failure
                        // leaves the flag as it was.
                        if (cresponse.getClientDisabled() && RADialer.isProvisioned())
                        {
                            // Deprovision the app
                            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0);
                        }
                        return false;
                    }

                    else {
                        // From here the method writes each value without checking and returns
                        // true; nothing after the config status can turn the result to false.
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 1);
                        // Show the AutoStart and Password pages after provisioning is successful
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RECENTLY_PROVISIONED, 1);
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_AUTOSTART,1);
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_FIRST_RUN,1);
                        // Set the default to not showing the registration status
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_DONT_SHOW_REG_STATUS,1);
                        // Set these favorite config values to be used by the RAMP calls
                        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID,param_username);
                        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER,param_entext);
                        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM,param_mobilenum);
                        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_MODEL,AxDevice.getDeviceModelName());
                        // Default Sip Transfer To Desk to ent extension number
                        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_TRANSFER_TO_DESK, param_entext);
                        // WiFiSleepPolicy notification display if newly provisioned with WiFi not enable else you would want to reset it
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN,0);
                        // Only a non-null password is stored, and only in encrypted form; with a
                        // ticket-only login the stored password is left as it was, while
                        // setPresenceConfig still receives the null password.
                        if (param_password != null) {
                            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD, AxUtils.encryptData(param_password));
                        }
                        configMgr.setPresenceConfig(param_username,param_password);
                        return true;
                    }
                }

            }

        }
    }

    /**
     * Writes a fixed set of defaults: Wi-Fi, data, roaming data, voice over Wi-Fi and cellular
     * voice on; GUI VoIP over cell data and roaming cellular voice off. Nothing is read first, so
     * earlier choices for these keys are overwritten.
     */
    public static void setDefaultNetworkSelection() {

        AxUtils.safeLog(8, 1, "ProvisionActivity.setDefaultNetworkSelection(): " +
                "Setting default values for network connection parameters during provisioning.\n");
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_DATA_CONNECTION, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION, 1);

        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 0);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_CC_ENABLE_ROAMING_CELLULAR_VOICE, 0);
    }

    /**
     * Copies the current reverse dial mode into the client-specific setting; the cast narrows the
     * value returned by getIntValue to int.
     */
    public static void setDefaultReverseDial() {
        // Set client specific reverse dial as default
        int reverseDialMode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, reverseDialMode);
    }

    /**
     * Only saved modes from -1 through 2 are compared; any other value, for example 3, returns
     * with nothing changed. When the current mode differs, the client setting follows it and
     * saveOldReversedialMode is called, so a later call with the new mode finds no difference.
     */
    public static void checkAndSetClientReverseDial(int oldReverseDialMode) {
        // Check if reverse dial setting was done from UI
        if (oldReverseDialMode < -1 || oldReverseDialMode > 2)
            return;
        int reverseDialMode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);
        if (reverseDialMode != oldReverseDialMode) {
            // Reverse dial mode from UI setting is different then current setting so update client reverse dial
            // and save the reverse dial mode for future comparison during reprovisioning
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, reverseDialMode);
            RADialer.saveOldReversedialMode(RegisterService.getService());
        }
    }

    /**
     * Returns the stored list itself, null until Reprovision succeeds, so changes the caller makes
     * are seen by getDevListSize.
     */
    public ArrayList<ProvisioningRacDeviceEntry> getDevList() {
        return param_devList;
    }

}
