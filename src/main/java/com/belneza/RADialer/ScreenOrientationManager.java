/*
 * Locks or frees an activity's rotation. The session overloads resolve an IM session, either as an
 * object or by database id, and allow rotation only for an active session. When no session is
 * found, the orientation stays locked.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMSession;

public class ScreenOrientationManager {
	
	public static void setScreenOritation(Activity activity, boolean allowRotation) {
		if (allowRotation) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			// NOSENSOR makes the activity ignore the orientation sensor, while UNSPECIFIED above
			// lets the system choose.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}
    	
	public static void setScreenOritation(Activity activity, IMSession session) {
		boolean allowRotate = false;	//by default
		
		if (session != null)
			allowRotate = session.isActiveIMSession();
		
		setScreenOritation(activity, allowRotate);
	}	
	
	public static void setScreenOritation(Activity activity, long sessionDBId) {
		IMDatabase imDB = IMDatabase.getInstance();
		IMSession session = imDB.getIMSessionByDBID(sessionDBId);	
		imDB.closeDatabase();
		setScreenOritation(activity, session);
	}

	public static void setScreenOritation(Activity activity) {
	}
}
