/*
 * Holds three certificate strings (server certificate, client certificate and client certificate
 * key), each with its own getter and setter.
 */
package com.belneza.RADialer.jni.transmgr;

/*
 * class holding the server certificate, the client certificate and the client certificate key
 */
public class Certificate {

    private String  serverCert;
    private String  clientCert;
    private String  clientCertKey;
    
    /**
     * Uses empty strings rather than null, so the getters return "" until a setter is called.
     */
    Certificate() {
        serverCert = "";
        clientCert = "";
        clientCertKey = "";
    }
    /**
     * Assigns the arguments as given, so null arguments leave null fields, unlike the no-argument
     * constructor.
     */
    Certificate(String serverCert, String clientSert, String clientCertKey) {
        this.serverCert = serverCert;
        this.clientCert = clientSert;
        this.clientCertKey = clientCertKey;
    }
    public void setServerCert(String  s) {
        serverCert = s;
    }

    public String getServerCert() {
        return serverCert;
    }

    public void setClientCert(String r) {
        clientCert = r;
    }

    public String getClientCert() {
        return clientCert;
    }
    
    public void setClientCertKey(String r) {
        clientCertKey = r;
    }

    public String getClientCertKey() {
        return clientCertKey;
    }
}
