/*
 * Watches wired-headset plug broadcasts and, one second after the latest one, updates the audio
 * route through AudioDeviceAndroid. The constructor registers a receiver with the given context.
 * Each plug event logs its extras, cancels any pending check and schedules a new one on the shared
 * Timer, so a burst of events leads to a single check. unregisterReceiver stops listening and ends
 * the timer thread.
 */
package org.webrtc.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Timer;
import java.util.TimerTask;

public class WiredHeadset
{
    private Timer timer = new Timer();
    /**
     * The pending delayed route check, or null; read and written only under the instance lock, by
     * both the receiver and the timer thread.
     */
    private TimerTask routeCheckTask = null;
    private BroadcastReceiver broadcastReceiver;
    private Context mContext;
    
    public WiredHeadset(Context context)
    {
    	broadcastReceiver = new BroadcastReceiver() {
    	   @Override
    	   public void onReceive( Context context, Intent intent ) {
    		 String action = intent.getAction();
    		 if( action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
    			 int state = intent.getIntExtra("state", 0);
    			 String name = intent.getStringExtra("name");
    			 if(null == name) 
    	    		 name = "null";
    			 int mic = intent.getIntExtra("microphone", 0);
    			 String stateInfo = String.format("ACTION_HEADSET_PLUG state=%d, name=%s, mic=%d", state, name, mic);
    			 AudioDeviceAndroid.DoLog(stateInfo);
    			 
    			 synchronized (WiredHeadset.this) {
    			 if(routeCheckTask != null){
    				 routeCheckTask.cancel();
    				 routeCheckTask = null;
    			 }
    			 
    			 final int pingState = state;
    			 try {
	    			 routeCheckTask = new TimerTask(){
	    				 public void run(){
	    					 AudioDeviceAndroid.DoLogDebug("routeCheckTask run");
	    					 if (AudioDeviceAndroid.inVoipCall()) {
	    						 // Plug state 0 (unplugged) re-syncs the route. Any other state
	    						 // switches to the wired headset.
	    						 if(pingState == 0) {
	    							 AudioDeviceAndroid.CheckAndSyncAudioRoute();
	    							 AudioDeviceAndroid.NotifyAudioRouteChange(true);
	    						 }else {
		    			    		 AudioDeviceAndroid.SetWiredHeadsetOn();
		    			    		 AudioDeviceAndroid.NotifyAudioRouteChange(3);
	    						 }
	    					 }
	    					 else
	    						 AudioDeviceAndroid.NotifyAudioRouteChange(true);
	    					 synchronized (WiredHeadset.this) {
	    						 // Clear the field only if a newer event has not already replaced
	    						 // this task.
	    						 if (routeCheckTask == this)
	    							 routeCheckTask = null;
	    					 }
	    				 }
	    			 };
	    			 // Runs once after 1000 ms. If the timer has been cancelled this throws, and
	    			 // the catch below logs it.
	    			 timer.schedule(routeCheckTask, 1000);
    			 }
    			 catch(Exception clock_exc){
    				 AudioDeviceAndroid.DoLogErr("routeCheckTask exception:" + clock_exc);
    			 }
    			 }
    		 }
    	   }
    	};
    	
    	mContext = context;
    	context.registerReceiver( broadcastReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG") );
    }
    
    public void unregisterReceiver(){
    	mContext.unregisterReceiver(broadcastReceiver);
    	broadcastReceiver = null;
    	// Cancelling drops any pending check and ends the timer thread, so this object cannot
    	// schedule again.
    	timer.cancel();
    }
}
