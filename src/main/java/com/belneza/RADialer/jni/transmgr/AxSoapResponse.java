package com.belneza.RADialer.jni.transmgr;

/*
 * base class for SOAP responses from the proxy carrying a status and reason
 */
public class AxSoapResponse {

    /**
     * Unless a subclass constructor sets them, status starts at 0 and reason at null.
     */
    private int     status;
    private String  reason;

    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public void setReason(String r) {
        reason = r;
    }

    public String getReason() {
        return reason;
    }
}
