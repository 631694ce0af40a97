/*
 * Holds a status and reason; unlike GetRacProvisionRsp, status starts at 0 and reason at null.
 */
package com.belneza.RADialer.jni.transmgr;

public class RacProvisionRsp {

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
