/*
 * Defines the callback through which call-state objects and audio-route changes (a state code and
 * the active route) reach a UI listener.
 */
package com.belneza.RADialer;

import com.belneza.RADialer.jni.callcontrol.CcApi;

public interface RADialerUIListener {
	void eventReceived(CcApi.callStateObject aCall);
	void audioRouteEventReceived(int audioState, int activeAudioRoute);
}
