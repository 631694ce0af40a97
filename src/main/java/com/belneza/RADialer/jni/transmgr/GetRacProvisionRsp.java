/*
 * Carries an HTTP status and reason; status stays -1 and reason stays null until the setters run.
 */
package com.belneza.RADialer.jni.transmgr;

public class GetRacProvisionRsp {

    private int     status = -1;            // http status
	private String  reason = null;          // http status reason

	GetRacProvisionRsp() {
	}

    public void setStatus(int s) {
        status = s;
    }

    public int getStatus() {
        return status;
    }

    public void setStatusReason(String r) {
        reason = r;
    }

    public String getStatusReason() {
        return reason;
    }

}
