package com.belneza.RADialer;

/**
 * One report of the network connection state, as shown on the network status screen: the
 * bearer, whether the connection to the server works, whether voice is available, the
 * registration text, the error text and the time of the last connection.
 */
public class ConnectionObject {

    public boolean bWifi;
    public boolean bSuccessful;
    public boolean bVoice;
    public String registration_status;
    public String error_str;
    public String time_str;
    public String connectionType;

    public ConnectionObject(boolean bWifi, boolean bSuccessful, boolean bVoice, String registration_status,
            String error_str, String time_str, String connectionType) {
        this.bWifi = bWifi;
        this.bSuccessful = bSuccessful;
        this.bVoice = bVoice;
        this.registration_status = registration_status;
        this.error_str = error_str;
        this.time_str = time_str;
        this.connectionType = connectionType;
    }
}
