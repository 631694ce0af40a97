/*
 * Wraps a native session. The native methods start a sign-in, a password change or a location
 * lookup, and cancel or end the session. The public on* methods pass each outcome on to whichever
 * callback handler is set at that moment. While no handler is set, those outcomes are silently
 * dropped.
 */
package com.belneza.RADialer.jni.cas;

import com.belneza.RADialer.jni.ax.AxErrorCode;

public class ABCSession
{
	public interface AbcSessionCallbackHandler {
		public abstract void onObtainAuthenticationTicket(String inTicket);
		public abstract void onLocationUrlUpdated(String inNewLocationUrl);
		public abstract void onRequestFailed(int errorCode, int subErrorCode, String description);
		public abstract void onChangePasswordSuccess();
	}

	private AbcSessionCallbackHandler handler = null;

	/**
	 * Both defaults name the same host, and that host passes IS_SKY_BOOTSTRAPPER.
	 */
	public static String DEFAULT_SKY_AUTHENTICATOR_ADDRESS = "appstart.cloud.vendor.example";
	public static String DEFAULT_SKY_BOOTSTRAP_ADDRESS = "appstart.cloud.vendor.example";
	public static Boolean IS_SKY_BOOTSTRAPPER(String url) {
		return (url.toLowerCase().contains("start.") && url.toLowerCase().contains("vendor.example"));
	}

	public ABCSession(AbcSessionCallbackHandler handler) {
		this.handler = handler;
	}

	public AbcSessionCallbackHandler getHandler() {
		return handler;
	}

	/**
	 * Every later on* call goes to the new handler, and passing null silences them.
	 */
	public void setHandler(AbcSessionCallbackHandler handler) {
		this.handler = handler;
	}

	public void onObtainAuthenticationTicket(String inTicket){
		if(handler != null){
			handler.onObtainAuthenticationTicket(inTicket);
		}
    }

	public void onLocationUrlUpdated(String inNewLocationUrl){
		if(handler != null){
			handler.onLocationUrlUpdated(inNewLocationUrl);
		}
    }

	public void onRequestFailed(int errorCode, int subErrorCode, String description){
		if(handler != null){
			handler.onRequestFailed(errorCode,subErrorCode,description);
		}
	}

	public void onChangePasswordSuccess(){
		if(handler != null){
			handler.onChangePasswordSuccess();
		}
	}
	
	public native void startWithRequest(String inSiteId,String inEmail,
			String inPassword);
	
	public native void cancel();
	
	public native void changePassword(String inSiteId,String inEmail,
			String inOldPassword,String inNewPassword,boolean isAdmin);
	
	public native void terminate();
	
	public native void lookupLocation(String inSiteId, String inEmail, String inPassword);
	
	public native String lookupLocationSynchronous(AxErrorCode error, String inLocationUrl, String inSiteId, String inEmail);
}
