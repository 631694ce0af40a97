/*
 * Holds a connection entry's numeric id and SSID, both fixed at construction, plus a public
 * preferred flag that starts out false.
 */
package com.belneza.RADialer.jni.commmgr;

public class ConnectionConfiguration {
	private int  uid;
	private String ssid;
	public boolean preferred;
	
	public ConnectionConfiguration(int uid,String ssid){
		this.uid=uid;
		this.ssid=ssid;
		preferred=false;
	}
	public String GetSSID(){
		return ssid;
	}
	public int GetUID(){
		return uid;
	}

}
