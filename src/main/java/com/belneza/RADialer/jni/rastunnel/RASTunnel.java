/*
 * Declares integer constants and native entry points for a tunnel whose logic lives in native
 * code. Callers start a tunnel with a ticket or a password, or start provisioning. They open a
 * flow by passing a flow type, a protocol, a host and a port, which returns an int. sendFlow,
 * readFlow and closeFlow each take an int flowID, and StopTunnels takes no arguments.
 */
package com.belneza.RADialer.jni.rastunnel;

public class RASTunnel {

    // RAST socket protocol
    public static final int RAST_FLOW_PROTOCOL_TCP = 0x08;
    public static final int RAST_FLOW_PROTOCOL_UDP = 0x11;
    public static final int RAST_FLOW_PROTOCOL_TLS = 0x38;

    // RAST flow types
    public static final int RAST_FLOW_TYPE_NONE = 0;
    public static final int RAST_FLOW_TYPE_PROV = 5;

    // RAST response codes
    public static final int RAST_RESPONSE_MISSING_PASSWORD = 100;
    public static final int RAST_RESPONSE_CREATE_SSL_FAILED = 101;
    public static final int RAST_RESPONSE_NETWORD_FAILURE = 102;
    public static final int RAST_RESPONSE_WAIT_SSL_READY_FAILED = 103;
    public static final int RAST_RESPONSE_START_SESSION_FAILED = 104;
    public static final int RAST_RESPONSE_CREATE_PROTOCOL_READER_FAILED = 105;
    public static final int RAST_RESPONSE_READING_HEADER_FAILED = 106;
    public static final int RAST_RESPONSE_READER_DATA_FAILED = 108;
    public static final int RAST_RESPONSE_SUCCESSFUL = 200;
    public static final int RAST_RESPONSE_BAD_REQUEST = 400;
    public static final int RAST_RESPONSE_UNAUTHORIZED = 401;
    public static final int RAST_RESPONSE_AUTHENTICATION_REQUIRED = 407;
    public static final int RAST_RESPONSE_FORBIDDEN = 403;
    public static final int RAST_RESPONSE_NOT_FOUND = 404;
    public static final int RAST_RESPONSE_METHOD_NOT_ALLOWED = 405;
    public static final int RAST_RESPONSE_REQUEST_TIMEOUT = 408;
    public static final int RAST_RESPONSE_ADDRESS_INCOMPLETE = 484;
    public static final int RAST_RESPONSE_NOT_ACCEPTABLE_HERE = 488;
    public static final int RAST_RESPONSE_TEMPORARILY_UNAVAILABLE = 480;
    public static final int RAST_RESPONSE_REQUEST_PENDING = 491;
    public static final int RAST_RESPONSE_TRANSACTION_DOES_NOT_EXIST = 481;
    public static final int RAST_RESPONSE_SERVER_INTERNAL_ERROR = 500;
    public static final int RAST_RESPONSE_NOT_IMPLEMENTED = 501;
    public static final int RAST_RESPONSE_SERVICE_UNAVAILABLE = 503;
    public static final int RAST_RESPONSE_SERVER_TIMEOUT = 504;
    public static final int RAST_RESPONSE_VERSION_NOT_SUPPORTED = 505;
    public static final int RAST_RESPONSE_CONNECTION_TIMEDOUT = 497;
    public static final int RAST_RESPONSE_CONNECTION_REFUSED = 498;
    public static final int RAST_RESPONSE_HOST_UNREACHABLE = 496;
    public static final int RAST_RESPONSE_NETWORK_UNREACHABLE = 495;

    // Native methods
    public native int StartTunnelWithTicket(String ticket);
    public native int StartTunnelWithPassword(String password);

    public native void StartProvisioning();

    public native void StopTunnels();

    public native boolean IsTunnelConnected();

    public native boolean IsRastTunnelConnected();

    /**
     * flowType takes a RAST_FLOW_TYPE_* value and proto takes a RAST_FLOW_PROTOCOL_* value.
     */
    public native int openFlow(int flowType, int proto, String hostname, int port);

    /**
     * numBytes is passed separately from the array, so the count can differ from the array's
     * length.
     */
    public native boolean sendFlow(int flowID, byte[] bytesToSends, int numBytes);

    /**
     * The timeout is given in seconds, as the parameter name states.
     */
    public native byte[] readFlow(int flowID, int timeoutInSeconds);

    public native boolean closeFlow(int flowID);

}
