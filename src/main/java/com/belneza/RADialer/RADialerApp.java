/*
 * Acts as the Application subclass: it publishes itself in the static theApp field on creation and
 * holds mutable state shared across the process, namely the session, registration, mobile-access,
 * first-launch and credential values.
 */
package com.belneza.RADialer;

import android.app.Application;
import android.util.Log;

import com.belneza.cas.network.Session;

public class RADialerApp extends Application {

	
	public static RADialerApp theApp;
	public Session activeSession;
	
	public boolean isCommunicatorRegistered = false;

	public boolean isAllowMobileAccess = true;
	
	public boolean firstLaunch = true;
	
    public CASCredentials casCredentials = null;
    
	@Override
	public void onCreate() {
		Log.i("RADialer", "RADialerApp.onCreate(): Application started.");
		// theApp stays null until this runs, so code reading it before onCreate gets null.
		RADialerApp.theApp = this;
	}

}
