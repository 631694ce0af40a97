package com.belneza.RADialer.jni.transmgr;

/*
 * class representing a rac config response from the proxy
 */
public class RacConfigRsp extends AxSoapResponse {
       
    boolean         clientDisabled;
    

    /**
     * status -1 and an empty reason mark a config never filled in; clientDisabled stays false
     * until set.
     */
    RacConfigRsp() {
        setStatus(-1);
        setReason("");
    }

    public void setClientDisabled(boolean b) {
        clientDisabled = b;
    }

    public boolean getClientDisabled() {
        return clientDisabled;
    }
}
