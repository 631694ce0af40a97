/*
 * A keypad screen that dials voicemail once when it is shown. The flag starts armed,
 * showHelpOverlay uses it up by calling voicemailButtonPressed(false), and opening the menu,
 * deselecting the page or cancelling the call popup arm it again.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class VMKeypadScreen extends KeypadScreen {
	protected  boolean callVoicemailWhenVisible = false;
	public VMKeypadScreen(Bundle bundle, int titleId, SlidingBaseActivity mContext) {

		super(titleId, mContext);
		callVoicemailWhenVisible = true;
	}


	protected void showHelpOverlay() {
		if(callVoicemailWhenVisible){
			AxLog.i("VMKeypadScreen.showHelpOverlay(): Calling voicemail.\n");
			// Cleared before dialing, so later showHelpOverlay calls skip the call until something
			// arms the flag again.
			callVoicemailWhenVisible = false;
			
			voicemailButtonPressed(false);
			
		}
	}
	
	@Override
	public void onMenuOpened() {

		super.onMenuOpened();
		callVoicemailWhenVisible = true;
	}
	
	@Override
	public void onPageDeselected() {

		super.onPageDeselected();
		callVoicemailWhenVisible = true;
	}
	@Override
	public void onCallUsingPopupCanceled() {
		callVoicemailWhenVisible = true;
		backToPreviousScreen();
	}
	
}
