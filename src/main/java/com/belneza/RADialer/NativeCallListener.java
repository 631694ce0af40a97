/*
 * Handles outgoing-call broadcasts and screen on and off broadcasts. For an outgoing call with a
 * dialed number, it first makes sure RegisterService is started. It skips the call while
 * CcTelephony reports its own dialing in progress, or when a cell call went off-hook within the
 * last 2 seconds. Otherwise it either sends the number to the RADialer activity and cancels the
 * cell call, or hands the number to CcTelephony. Sending it to RADialer needs the native-dialer
 * option set to 1, private mode off, a provisioned client and a CcTelephony instance. Screen
 * broadcasts only update a flag in RADialer.
 */
package com.belneza.RADialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.callcontrol.CcTelephony;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

public class NativeCallListener extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// A disabled client ignores every action, including screen on and off.
		if(!RADialer.isClientEnabled(ctx)){
			return;
		}
		String action = intent.getAction();
		// For ACTION_NEW_OUTGOING_CALL, the ordered broadcast's result data holds the dialed
		// number, possibly changed by earlier receivers. Null means an earlier receiver cancelled
		// the call.
		String number = getResultData();
		if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL) && number != null) {
			if (RegisterService.getService() == null){
				RADialer.loadLibs(ctx);
				// Start service
			    AxLog.i("NativeCallListener.onReceive(): Starting the service.\n");
				// startService is asynchronous, so the lookup below can still find no service and
				// leave ccTel null. In that case nothing more is done for this call.
				ctx.startService(new Intent(ctx, RegisterService.class));
			}
			
			// Check to see if CcTelephony for this call
			RegisterService registerService = RegisterService.getService();
			CcTelephony ccTel = null;
			if (registerService != null) {
				ccTel = RegisterService.getService().getCcTelephony();
			}
	    	
            if (ccTel != null) {
            	if (ccTel.ccTelephonyDialing != null) {
                    AxUtils.axLog(8, 1, "NativeCallListener ignoring CcTelephony initiated cell call:" + number + "\n");
                    return;
                } else if (CcTelephony.isInCellCall() && ((ccTel.offhookTime + 2000) > SystemClock.uptimeMillis())) {
                    AxUtils.axLog(8, 1, "NativeCallListener ignoring recent CcTelephony offhook cell call:" + ccTel.offhookTime + "," + SystemClock.uptimeMillis() + "\n");
                    ccTel.offhookTime = 0;
                    return;
                }
            }
            
            int intercept = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_USE_NATIVE_DIALER);
            boolean useNativeDialer = false;
            if (intercept == 1) useNativeDialer = true;
            SharedPreferences shardPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
			// Private mode is stored as an int in the default preferences. A missing value reads
			// as -1 and counts as off.
			long longPrivateMode = shardPreference.getInt(configParams.RA_S_PRIVATE_MODE, -1);
            boolean isPrivateMode = false;
            if (longPrivateMode == 1) isPrivateMode = true;
            
            Log.i("NativeCallListener", "number= "+number+", intercept= "+useNativeDialer+", isPrivateMode= "+isPrivateMode);

			if (useNativeDialer && !isPrivateMode && (RADialer.isProvisioned() && ccTel != null)) {

                // Interception *all* phone calls. Use setResultData(null) to stop the call dialing screen from coming up.

                ccTel.interceptTime = SystemClock.uptimeMillis();
                AxUtils.axLog(8, 1, "NativeCallListener makeCallByRADialer - number:"+number+"\n");

				// The activity is started before the cell call is cancelled below, and CALL_TOKEN
				// travels with the number in the intent.
				makeCallByRADialer(ctx, number);

				setResultData(null);
				
				// don't intercept call, just set the number from intent and user could see the call state changes
			} else {
                // ccTel is non-null only when registerService is, so getUIEngine can be called on
                // it here.
                if ((ccTel != null) && (registerService.getUIEngine() != null)) { 
	                // Get the latest UI state
	                CallControlUIState callControlState = registerService.getUIEngine().getUIState();
	                int nCalls = callControlState.getNumCalls();
	                CcApi.callStateObject curActiveCall = callControlState.getActiveCall();

                    // In effect, when the UI knows at least one call and there is either no active
                    // call or an active call of type 2, the native dial is reported to
                    // CcTelephony. Otherwise, including when there are no calls, the number is
                    // only stored on ccTel.
                    if ((nCalls != 0) && ((nCalls == 0) || (curActiveCall == null) || (curActiveCall.type == 2))) {
                    	AxUtils.axLog(8, 1, "NativeCallListener notifyNativeDialing\n");
                    	ccTel.notifyNativeDialing(number);
                    } else {
                    	ccTel.numberFromIntent = number;
                    	AxUtils.axLog(8, 1, "NativeCallListener set number from intent\n");
                	}
                }
			}
		} else if(action.equals(Intent.ACTION_SCREEN_ON)) {
			RADialer.setScreenDisplayOn(true);
		} else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
			RADialer.setScreenDisplayOn(false);
		}
	}


	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver's context
	 * rather than an activity. The video-call extra is always false here.
	 */
	private void makeCallByRADialer(Context context, String number) {
		
		Intent it = new Intent(context, RADialer.class);
		it.putExtra("call_to_number", number);
		it.putExtra("is_make_video_call", false);
		it.putExtra("call_token", RADialer.CALL_TOKEN);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

}
