/*
 * Connects the device's cellular calls to a native layer: it places, answers and ends cell calls,
 * and reports each state change to native code through CcTelephonyCallback. Calls are placed
 * through the hidden ITelephony interface (obtained by reflection), through TelecomManager, or
 * through an ACTION_CALL intent. CCPhoneStateListener turns IDLE, OFFHOOK and RINGING events into
 * callback codes 0, 1 and 2. It also keeps the static inCellCall and isRinging flags, while
 * ccTelephonyDialing and numberFromIntent mark a call being dialed. A Timer reports an idle state
 * if no off-hook arrives in time. CallsContentObserver watches new call-log rows and rewrites or
 * deletes those whose number matches the configured trunk numbers, deferring answered calls
 * through mHandler.
 */
package com.belneza.RADialer.jni.callcontrol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class CcTelephony extends Handler {

	/** private vars **/

	private CCPhoneStateListener    listener = null;
	private CcApi		        ccApi = null;
	private Context 		context = null;
	/**
	 * Hidden telephony binder fetched by reflection in the constructor; it stays null when the
	 * lookup fails, and telephonyApisAvailable is set only when it is non-null.
	 */
	private ITelephony              telephonyService = null;									
	private TelephonyManager        telephonyManager = null;
	private AudioManager            audioManager = null;
	/**
	 * Chooses the dialing path in makeCall: a reflective ITelephony call, an intent, or both paths
	 * skipped in favour of the intent alone.
	 */
	private boolean                 telephonyApisAvailable = false;
	
	/** public vars **/
	public  static boolean inCellCall = false;
	/**
	 * Static and shared by every instance; RINGING sets it and OFFHOOK or IDLE clears it, so an
	 * off-hook that follows a ringing event counts as an answered incoming call.
	 */
	public  static boolean isRinging = false;
	
	/**
	 * Highest call-log row id already handled by CallsContentObserver; onChange acts only on rows
	 * whose id is above both this and prevLastCalllogID.
	 */
	int lastCalllogID = 0;
	/**
	 * Tracks the next-to-newest call-log row, so a second row that appears with the newest one can
	 * still be rewritten or deleted.
	 */
	int prevLastCalllogID = 0;
	/**
	 * Set to the off-hook number and cleared only by endCall; while it is non-null, every later
	 * phone-state event is treated as a dialing call.
	 */
	public String numberFromIntent = null;
	/**
	 * Non-null from makeCall until the next phone-state event, a failure, endCall or the timeout
	 * clears it; it is read when the listener computes isDialing.
	 */
	public String ccTelephonyDialing = null;
	
	private Handler handler = new Handler();
	private CallsContentObserver observer = null;
	/**
	 * Uptime in milliseconds of the last off-hook event, on the same clock as
	 * SystemClock.uptimeMillis used in makeCall.
	 */
	public long offhookTime = 0;
	public long interceptTime = 0;
	/**
	 * Milliseconds makeCall waits after interceptTime before dialing; it stays 0 except on one
	 * device model, where it is 500.
	 */
	public int interceptDelay = 0;
	
        private String TAG = "CcTelephony";
        
        private RADialerUIEngine mEngine;

    /**
     * Runs the deferred step for answered trunk calls one second after onChange queues it. The
     * bundle carries the tracked id that was current when the message was queued. Example: it was
     * queued with callLogID 40, and lastCalllogID is still 40 when it runs, so the result goes to
     * lastCalllogID. If lastCalllogID has since moved, the result goes to prevLastCalllogID
     * instead.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {	
                Bundle bundle = msg.getData();
                int callLogID = bundle.getInt("callLogID");
                int id = bundle.getInt("id");
                String date = bundle.getString("date");

                if (callLogID == lastCalllogID) {

                        lastCalllogID = processTrunkCallLog(lastCalllogID, id, date);
                }
                else {
                        prevLastCalllogID = processTrunkCallLog(prevLastCalllogID, id, date);
                }
        }
    };
    
 
    
    /**
     * Gets the telephony and audio managers from RegisterService's service rather than from ctx,
     * so that service must already exist when this object is built.
     */
    public CcTelephony(CcApi cc, Context ctx)
    {
        ccApi = cc;
        context = ctx;
        telephonyManager = (TelephonyManager) RegisterService.getService().getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) RegisterService.getService().getSystemService(Context.AUDIO_SERVICE);
        // Delay native dialing after an intercept on this model
        if (Build.MODEL.contains("GT-I9300")) {

			interceptDelay = 500;
			AxUtils.axLog(4, 0, "native intercept dial delay:" + interceptDelay);
        }
			
        try {
            // Resolves the runtime class of the manager, whose private getITelephony method
            // returns the binder interface used for calling and showing the call screen.
            Class c = Class.forName(telephonyManager.getClass().getName());
            if (c != null) {
                Method m = c.getDeclaredMethod("getITelephony");
                if (m != null) {
                    // The method is not public, so reflection must lift the access check before
                    // invoke.
                    m.setAccessible(true);
                    telephonyService = (ITelephony) m.invoke(telephonyManager);
                    if (telephonyService != null) {
                            telephonyApisAvailable = true;
                    }
                }
            }
        }
        catch (Exception e) {
                // Any failure leaves telephonyApisAvailable false; for an
                // InvocationTargetException the exception thrown inside getITelephony is logged
                // instead of the wrapper.
                Log.e(TAG, "" + (e instanceof InvocationTargetException ? e.getCause() : e));
        }

        if (!telephonyApisAvailable) {
            AxUtils.axLog(1, 1, "No telephony APIs available\n");
        }
    }

    
    /**
     * Until this is called, no call-state events arrive, so OFFHOOK and IDLE never cancel the
     * make-call timeout and the inCellCall flag is never set.
     */
    public void registerPhoneStateListener()
    {
        listener = new CCPhoneStateListener();
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    
    /*
     * Returns true if the number matches the configured trunk number
     */

    private boolean isTrunkNumber(String number, int configGroup, String configParam) {
            // Expects a non-null number; both strings lose '+' and '-' before a prefix test.
            // Example: config "+1-800" and number "+18005551234" give "1800", which is a prefix of
            // "18005551234", so the result is true. A null or empty config value gives false.
            boolean res = false;
            String trunkNumber = configMgr.getStringValue(configGroup, configParam);
            if (trunkNumber != null && !trunkNumber.equals("")) {
                trunkNumber = trunkNumber.replace("+", "").replace("-", "");
                res = number.replace("+", "").replace("-", "").startsWith(trunkNumber);
            }
            return res;
    }

    /*
     * Extracts the national number from a E164 style number
     * Returns true if the number matches the configured reverse access number
     */

    private boolean isReverseAccessNumber(String number) {
            // The direct prefix match runs first; only when it fails is the national prefix
            // rewritten into the country-code form.
            boolean z = true;
            // if the number does not match directly, retry with the national number code replaced by the local country code
            if (!isTrunkNumber(number, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER)) 
            {
                String localCountryCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
                String nationNumberCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_NAT_NUM_CODE);

                // Only the length of the national code is used, so substring drops that many
                // leading digits whether or not they equal the code. Example: code "0" and country
                // code "44" turn "07700123" into "447700123".
                int nationalNumberCodeLen = TextUtils.isEmpty(nationNumberCode) ? 0 : nationNumberCode.length();

                // A number no longer than the national code has nothing left after stripping, so
                // it counts as no match.
                if (number == null || number.length() <= nationalNumberCodeLen) {
                        z = false;
                }
                else {

                        String tempNumber = new StringBuilder().append(TextUtils.isEmpty(localCountryCode) ? "" : localCountryCode).append(number.substring(nationalNumberCodeLen)).toString();
                        z = isTrunkNumber(tempNumber, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER);
                }
            }

            return z;
    }

    /*
     * Extracts the national number from a E164 style number
     * Returns true if the number matches one of the special numbers
     * 		1. Trunk Number
     *      2. Hand-Over Number
     *      3. Reverse-Access Number
     *      4. Anonymous Number
     */

    private boolean isTrunkNumber(String number) {
            // Checks four configured numbers directly. The reverse-access number is tried only in
            // its rewritten national form here, because onChange calls isReverseAccessNumber first
            // and ORs the two results.
            boolean z = false;
            if (!TextUtils.isEmpty(number)) {
                // Only dashes are removed here; the two-argument overload also strips '+' from
                // both sides.
                String s = number.replaceAll("-", "");
                if
                (
                        isTrunkNumber(s, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_ACCESSNUMBER) ||
                        isTrunkNumber(s, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_HANDOVERNUMBER) ||
                        isTrunkNumber(s, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_ANONYMOUS_CLID) ||
                        isTrunkNumber(s, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_HO_NUMBER)
                ) {
                        z = true;
                }
                else {
                        String localCountryCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
                        String nationNumberCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_NAT_NUM_CODE);

                        int i = !TextUtils.isEmpty(nationNumberCode) ? nationNumberCode.length() : 0;
                        // Same rewrite as in isReverseAccessNumber: drop as many leading
                        // characters as the national code has, then prepend the local country
                        // code.
                        String tempNumber = new StringBuilder().append(TextUtils.isEmpty(localCountryCode) ? "" : localCountryCode).append(s.substring(i)).toString();
                        if (isTrunkNumber(tempNumber, configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER)) {
                                    z = true;
                        }
                }

            }

            return z;
    }
 
    
    /**
     * Replaces the native row's number, date and duration with the app's own call record, so the
     * log shows the real party instead of the trunk number. Duration is in whole seconds from
     * obj.startTime to now. Example: a startTime 95,400 ms ago gives 95.
     */
    private void updateTrunkCallLog(int id, CcApi.callStateObject obj, boolean isReverseAccessNumber) {
        String phoneNumber = "";
        if (obj.party != null && obj.party.length() > 0) {
            phoneNumber = obj.party;
        }
        long duration = (System.currentTimeMillis() - obj.startTime) / 1000L;
        // The constructor argument is only an initial capacity; three or four values are added.
        ContentValues newValues = new ContentValues(1);
        newValues.put(android.provider.CallLog.Calls.NUMBER, phoneNumber);
        newValues.put(android.provider.CallLog.Calls.DATE, obj.date);
        newValues.put(android.provider.CallLog.Calls.DURATION, duration);
        if (isReverseAccessNumber) {
            // Reverse-access calls arrive as incoming cell calls but are logged as outgoing.
            newValues.put(android.provider.CallLog.Calls.TYPE, ((int)(CallLog.Calls.OUTGOING_TYPE)));

	/* The reverse-access call is logged as outgoing, so clear any missed call notification for it. */

            clearMissedCallNotification();
        }

        // Updates by row _id only, so a row deleted before this runs is simply not changed.
        RegisterService.getService().getContentResolver().update(CallLog.Calls.CONTENT_URI, newValues,  android.provider.BaseColumns._ID + "=" + id, null);
    }


	/**
	 * Looks up the "phone" binder through ServiceManager, wraps it with
	 * ITelephony.Stub.asInterface and invokes cancelMissedCallsNotification, all by reflection.
	 * Every exception, down to Throwable, is caught and logged, so the caller gets no signal of
	 * failure.
	 */
	public void clearMissedCallNotification(){

	String Log_Tag = "CcTelephony";
	try
	{
		//Retrieve the ServiceManager class
		Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
		//Get the getService method
		Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
		//Retrieve the "phone" service instance which implements the ITelephony interface 
		Object phoneService = getServiceMethod.invoke(null, "phone");
		//Retrieve the ITelephony class
		Class<?> ITelephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
		//Retrieve the ITelephony.Stub class
		Class ITelephonyStubClass = null;
		// Stub is a nested class of ITelephony, so it is found by simple name among the declared
		// classes rather than loaded by its full name.
		for (Class clazz : ITelephonyClass.getDeclaredClasses()) {
		    if (clazz.getSimpleName().equals("Stub")) {
		        ITelephonyStubClass = clazz;
		        break;
		    }
		}
		if(ITelephonyStubClass != null){
			//Retrieve the IBinder class
			Class IBinderClass = Class.forName("android.os.IBinder");
			//Get the 'asInterface(IBinder obj)' method
			Method asInterfaceMethod = ITelephonyStubClass.getDeclaredMethod("asInterface", IBinderClass);
			//Invoke the 'asInterface' method to create and get a reference to our ITelephony instance
			Object iTelephony = asInterfaceMethod.invoke(null, phoneService);
			// asInterface can give null when the service lookup returned no binder.
			if(iTelephony != null){
				Method cancelMissedCallsNotificationMethod =
				iTelephony.getClass().getMethod("cancelMissedCallsNotification");
				cancelMissedCallsNotificationMethod.invoke(iTelephony);
			} else {
				Log.w(Log_Tag,"Telephony service is null, can't call cancelMissedCallsNotification");
			}
        } else {
           Log.d(Log_Tag,"Unable to locate ITelephony.Stub class!");
        }
    }
    catch(ClassNotFoundException ex){
        Log.e(Log_Tag, "Failed to clear missed calls notification due to ClassNotFoundException!", ex);
    }
    catch(InvocationTargetException ex){
        Log.e(Log_Tag, "Failed to clear missed calls notification due to InvocationTargetException!", ex);
    }
    catch(NoSuchMethodException ex){
        Log.e(Log_Tag, "Failed to clear missed calls notification due to NoSuchMethodException!", ex);
    }
    catch (Throwable ex){
	Log.e(Log_Tag, "Failed to clear missed calls notification due to Throwable!", ex);
    }

    }
	
    /**
     * Used when no app call record matches the row's date, so the row for the trunk leg disappears
     * from the user's history.
     */
    private void deleteTrunkCallLog(int id) {
        RegisterService.getService().getContentResolver().delete(CallLog.Calls.CONTENT_URI, android.provider.BaseColumns._ID + "=" + id, null);
    }

    /**
     * The deferred step of onChange for an answered trunk call: rewrites row id from the call
     * object that started at date and returns id as the new tracked ID. Without such a call (or
     * one with no party) the row is removed and trackedId is returned unchanged.
     */
    private int processTrunkCallLog(int trackedId, int id, String date) {
        // The call-log DATE column holds milliseconds, which findCallStateObjByTime uses to find
        // the app call that started at that time.
        CcApi.callStateObject obj = RegisterService.getService().getUIEngine().getUIState().findCallStateObjByTime(Long.parseLong(date));
        if ((obj == null) || (obj.party == null) || obj.party.equals("")) {
            deleteTrunkCallLog(id);
            return trackedId;
        }
        String number = null;
        // Reads the row's current number at the time the deferred step runs, so the reverse-access
        // decision uses what the log holds now.
        Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
                android.provider.BaseColumns._ID + "=" + id, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                number = cur.getString(0);
            }
            cur.close();
        }
        // A row that cannot be read is treated as not reverse-access and is still rewritten.
        updateTrunkCallLog(id, obj, (number != null) && isReverseAccessNumber(number));
        return id;
    }
    
    /**
     * Idempotent: a second register call keeps the existing observer. Creating a new observer
     * resets both tracked ids to the newest existing row, so older history is never touched.
     */
    private void registerCalllogObserver(boolean register){
    	if(register) {
    		if(observer == null) {
    			observer = new CallsContentObserver(handler);
    			context.getApplicationContext().getContentResolver().
    			registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
    		}
    	} else {
    		if(observer != null) {
    			context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
    			observer = null;
    		}
    	}
    }
    
    /** End of Handling Trunk Call Logs **/

    public static String CallStateToString(int state) {
            // Used only to label call states in log messages; values outside the three platform
            // constants become "(unrecognized)".
            String s;
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                    s = "TelephonyManager.CALL_STATE_IDLE";
                    break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                    s = "TelephonyManager.CALL_STATE_OFFHOOK";
                    break;
            case TelephonyManager.CALL_STATE_RINGING:
                    s = "TelephonyManager.CALL_STATE_RINGING";
                    break;
            default:
                    s = "(unrecognized)";
                    break;
            }
            return s;
    }

    /**
     * Returns 0 whether or not startActivity threw; a failure is only logged.
     */
    public int makeCallUsingIntent(String number, boolean bForceCallId) 
    {			
        Log.d("cellMakeCallMakeCall:", "number=" + number);
        int rc = 0;
        try 
        {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            // The activity is started from a service context, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RegisterService.getService().startActivity(intent); 
        }
        catch (Exception e) 
        {
            Log.e("cellMakeCallMakeCall", "Failed to invoke call", e);
            rc = 0;
        }
        return rc;
    }


/*****************************************************************************************************
 * Handle(d) Cellular (Native and/or Trunk) in-bound and out-bound Calls.
 * This also includes cellular call relay-service (trunk service).
 *****************************************************************************************************
 */
	
    
    /* 
     * Returns true if Telephony APIs ARE availabal 
     * Returns false otherwise
     */
 
    public boolean isTelephonyApisAvailable(){
    	
    	// Fixed after construction; the value depends only on the reflective lookup.
    	return	telephonyApisAvailable;   		
    }
    
    /* 
     * Returns true if there is a cellcall in progress
     * Returns false otherwise
     */
    
    public static boolean isInCellCall() {
    	return inCellCall;
    }
    
    /* 
     * Returns 0 if the call is initiated successfully
     * Returns -1 otherwise
     */
      
    public int makeCall(String number, boolean bForceCallId)
    {
    	// The steps run in this order: mark dialing, wait out any intercept delay, arm the
    	// timeout, place the call, then check airplane mode and register the call-log observer.
    	// The timeout must be armed before placing the call, so a call that never goes off-hook
    	// still ends in an idle callback.
    	int rc = 0;
    	
    	ccTelephonyDialing = number;

    	// delay dial if needed
	if (interceptDelay > 0) {
		// uptimeMillis matches the clock that interceptTime and offhookTime use. Example:
		// interceptTime 1000, delay 500 and now 1200 give a 300 ms sleep.
		long now = SystemClock.uptimeMillis();
		long delaytime = interceptTime + interceptDelay;
		if (delaytime > now){
			long remaining = delaytime - now;
			AxUtils.axLog(8, 0, TAG + " native intercept delay:" + remaining + "\n");
			try {
				// Blocks the calling thread for the remaining delay.
				Thread.sleep(remaining);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* Start the make-call timeout unless a cell call is already active */
	RegisterService service = RegisterService.getService();
	if (service != null)
	{
			RADialerUIEngine uiEngine = service.getUIEngine();
			if (uiEngine != null)
			{
				// When a cell call already exists, no timeout is armed; the current call's state
				// events drive the flow instead.
				if (!uiEngine.getUIState().isCellCall()) 
				{
					AxUtils.axLog(8, 0, TAG + " No cell call active existing, startMakeCallTimeout()");
					startMakeCallTimeout();
				}
			}
			else
			{
				AxUtils.axLog(8, 0, TAG + " Can NOT get UIEngine, startMakeCallTimeout()");
				startMakeCallTimeout();   
			}
	}
	else
	{
		AxUtils.axLog(8, 0, TAG + " Can NOT get Service, startMakeCallTimeout()");
		startMakeCallTimeout();
	}

	//Check if Telephony APIs are available
	if (!telephonyApisAvailable)
		{
			//If Telephony APIs are NOT accessable, try intent
			makeCallUsingIntent(number, bForceCallId);		    	     		
		}

	// When telephonyApisAvailable is false neither branch runs, so that case dials only through
	// the intent above.
	try 
	{
		/*
		 * invoke ITelephony.call() below API 18,
		 * use intent on API 18 and up
		 */
		if (telephonyApisAvailable && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			telephonyService.getClass().getMethod("call", String.class).invoke(telephonyService, number);
		else if (telephonyApisAvailable)
			makeCallUsingIntent(number, bForceCallId);

	}
	catch (Exception e) 
	{
            // A failure here returns -1 at once, disarms the timeout and clears the dialing mark,
            // and skips the airplane check and the observer.
            AxUtils.axLog(1, 1, TAG + ":call failed=" + e + "\n");
            rc = -1;
            cancelMakeCallTimeout();
            ccTelephonyDialing = null;
            return rc;
	}
		
	// catch airplane mode
	if (Settings.System.getInt(RegisterService.getService().getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0) 
	{
		// This check runs after the call was handed to the platform; it reports failure and
		// disarms the timeout but does not withdraw the attempt.
		AxUtils.axLog(1, 1, TAG + ":can't make call because airplane mode is turned on\n");
		rc = -1;
		cancelMakeCallTimeout();
		ccTelephonyDialing = null;
	} 
	else 
		registerCalllogObserver(true);


    // 0 means the call was handed off; the later outcome comes through the listener or the
    // timeout.
    return rc;
}
 

/**************************************************************************************************
 * Public Methods (called by other classes)
 **************************************************************************************************/

    public native void initializeJni();

    public int endCall() 
    {
        // Stays 1 only when TelecomManager reports that it ended a call.
        int result = 1;
        // The dialing marks are cleared before the hang-up, so later state events are not taken as
        // dialing even if endCall fails.
        ccTelephonyDialing = null;
        numberFromIntent = null;
        
        cancelMakeCallTimeout();
        try {
            if (((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall()) {
                result = 1;
                AxUtils.axLog(1, 1, TAG + ":endCall returned=" + result + "\n");
            } else {
               result = 0;
               AxUtils.axLog(1, 1, TAG + ":endCall failed =" + result + "\n");
            }
        } catch (Exception e) {
            // An exception from the TelecomManager call, such as a missing permission, gives -1,
            // while a plain refusal gives 0.
            result = -1;
            AxUtils.axLog(1, 1, TAG + ":endCall failed=" + e + "\n");
        }
        return result;
    }

    public  int answer() 
    {
        // Stays 1 even when acceptRingingCall throws; the error only reaches the log.
        int result = 1;
        try {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        } catch (Exception e) {
            AxUtils.axLog(1, 1, TAG + ":answer failed=" + e);            
        }
        return result;
    }

    public void setMute(boolean enable) 
    {
        if (audioManager != null) 
        {
        	// Outside a cell call this does nothing, so the system microphone mute is touched only
        	// during cellular calls.
        	if(inCellCall)
        		audioManager.setMicrophoneMute(enable);
        }
    }

    public void setSpeakerMode(boolean enable) {

	    if (audioManager != null) {
	    	// After switching speakerphone, the resulting route is read back and passed to CcApi,
	    	// so the reported state reflects the actual route rather than the requested one.
	    	if(inCellCall)
	    	{
	    		audioManager.setSpeakerphoneOn(enable);
	    		int speakerStatus = AudioDeviceAndroid.GetAudioRouteStatus(true);
	    		CcApi.getInstance().handleAudioRouteStatus(speakerStatus, 1);
	    	}
	        }
    }
    
    /**
     * Reports code 1, the same code the listener sends on off-hook, for a number dialed outside
     * makeCall, and starts watching the call log for that call.
     */
    public void notifyNativeDialing(String number)
    {
    	/*
    	 * registering call log observer to be able to capture the
    	 * cell call logs
    	 */
		registerCalllogObserver(true);
		CcTelephonyCallback(1, number, -1); 
    }

	/**
	 * Invokes the ITelephony.showCallScreen method. The purpose of this method is to launch the native dialer to show
	 * the in-call screen when there is an active call.
	 */
	public boolean showNativeDialerUI()
	{
		try
		{
			// Below Lollipop the reflective showCallScreen result is returned; a null
			// telephonyService fails inside the try and ends in false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return (Boolean) telephonyService.getClass().getMethod("showCallScreen").invoke(telephonyService);

			else // DO NOT USE Telephony Service for Lollipop and up, use TelecomManager instead
			{
				TelecomManager telecomManager = (TelecomManager) RegisterService.getService().getSystemService(Context.TELECOM_SERVICE);
				if (telecomManager != null)
				{
					telecomManager.showInCallScreen(false);
					return true;
				}
			}
		}
		catch(Exception e)
		{
			AxUtils.axLog(2, 1, "CcTelephony.showNativeDialerUI(): Failed to show the native dialer. " +
					"ITelephony.showCallScreen() raised exception. e=" + e.toString() + "\n");
			e.printStackTrace();
		}
		// Reached on any exception, or when no TelecomManager is available.
		return false;
	}


/***************************************************************************************************
 * Private Inner Classes
 *****************************************************************************************************
 */ 
    
    private class CCPhoneStateListener extends PhoneStateListener {

    	/**
    	 * Together with lastInComingNumber, this filters repeated RINGING events for the same
    	 * number, which would otherwise replay the call-waiting tone or the callback.
    	 */
    	private int lastState = -1;
    	private String lastInComingNumber = "";
         
    	 @Override
    	 public void onCallStateChanged(int state, String phoneNumber)
    	 {
	    	 // dialing if a call was started through makeCall() or an intent number is pending
	    	 boolean isDialing = ccTelephonyDialing != null || numberFromIntent != null;
	    	 
	    	 // isDialing is taken before the switch, because the OFFHOOK branch clears
	    	 // ccTelephonyDialing before testing it.
	    	 AxUtils.axLog(8, 1, String.format(TAG + ".CCPhoneStateListener.onCallStateChanged(): state=%s(%d)" +
	    	 																	" number=%s isDialing=%s\n",
	    	 																	CallStateToString(state), state, phoneNumber, isDialing?"true":"false"));
	    	 
	    	 // Only used for the summary log line at the end; it stays "N/A" for an ignored
	    	 // off-hook.
	    	 String sCA = "N/A";
	    	 switch(state) 
	    	 {
	 		case TelephonyManager.CALL_STATE_OFFHOOK:
	 			
	 			// we want to cancel ringback timer
	 			cancelMakeCallTimeout();
	 			// The off-hook moment is taken before anything else, so the timestamp reflects
	 			// when the call went off-hook rather than when the handling finished.
	 			offhookTime = SystemClock.uptimeMillis();
	 			ccTelephonyDialing = null;
	 			//Stop call waiting tone
	 			AudioDeviceAndroid.getInstance().StopCallWaitingTone();
                // An off-hook with neither an outgoing dial nor a ringing call cannot be tied to a
                // known call, so it is only logged.
                if (isDialing || isRinging) 
                {
                 // out-bound call in progress or in-bound call picked up:
                 // stop ringing and report the call as off-hook.
                	 
                 	isRinging = false;
                 	sCA = "Off Hook";
                	registerCalllogObserver(true);
                	
                 	//need to pass the incoming number to the JNI layer
                 	CcTelephonyCallback(1, phoneNumber, -1); 
                 	// Keeping the number here makes isDialing true for every later event until
                 	// endCall clears it.
                 	numberFromIntent = phoneNumber;
                 	
                    inCellCall = true;
                    AudioDeviceAndroid.restoreVibrationSetting();
                 } else 
                  {
                	    AxUtils.axLog(2, 0, TAG + ".CCPhoneStateListener.onCallStateChanged(): Ignoring unknown off-hook event. isDialing=false isRinging=false\n");
                  }

	 			break;
	 		case TelephonyManager.CALL_STATE_IDLE:
	 			
	 			// we want to cancel ringback timer
	 			cancelMakeCallTimeout();
	 			// Builds whose fingerprint contains "generic" skip stopping the call-waiting tone.
	 			if (!Build.FINGERPRINT.contains("generic")) {
                    AudioDeviceAndroid.getInstance().StopCallWaitingTone();
                }
	 			isRinging = false;
	 			sCA = CcApi.stateToText(0, false);
	 			// Code 0 is sent to native code for every idle event, with callId -1, whether or
	 			// not a call was being tracked.
	 			CcTelephonyCallback(0, phoneNumber, -1);
	                inCellCall = false;
                AudioDeviceAndroid.restoreVibrationSetting();
                AudioDeviceAndroid.cellCallIdle();

	 			break;
	 		case TelephonyManager.CALL_STATE_RINGING:
	 			
		 			// A RINGING event with the same number as the last one is dropped; the state
		 			// fields are not updated either, since the method returns early.
		 			if ((state == lastState) && (phoneNumber.equals(lastInComingNumber)))
		 				return;  
                   
                     isRinging = true;
                     sCA = CcApi.stateToText(4, false);
                     registerCalllogObserver(true);
                     inCellCall = true;
                     
		 			boolean isNewCall;
	                // If the mid-call screen is done, the ring is treated as a new call and
	                // reported with code 2; otherwise it is a waiting call, which gets a tone
	                // instead of a native callback.
	                if ((RegisterService.getService().getUIEngine().getUIState().isMidcallScreenDone() == true))
	                	isNewCall = true;
	                else
	                	isNewCall = false;
                     
                     
	                 if (isNewCall == false)
	                 {
	                	 mEngine = RegisterService.getService().getUIEngine();
	                	 CallControlUIState callstate = mEngine.getUIState();
	                	 callstate.getActiveCall();
	                	 AudioDeviceAndroid.disableVibrationSetting();
                         
	                	 // The waiting-call path mutes vibration and plays a tone, and stops the
	                	 // notification through setRvNotificationOff, so the active call's audio
	                	 // is not interrupted by ringing.
	                	 AudioDeviceAndroid.getInstance().PlayCallWaitTone(3, phoneNumber);	
	                	 RegisterService.getService().getUIEngine().setRvNotificationOff(true);
	                 }

	                 else	                	
	                 {
						 CcTelephonyCallback(2, phoneNumber, -1);
					     AudioDeviceAndroid.requestAudioFocus();
	                 }
	 			break;
	    	 }
	    	 // Cleared after every event, including RINGING, so a pending dial mark does not
	    	 // outlive the first state change.
	    	 ccTelephonyDialing = null; 
	    	 lastState = state;
	    	 lastInComingNumber = phoneNumber;
    
	    	 AxUtils.axLog(2, 0, TAG + " Receive cell call state=" + sCA + " number=" + phoneNumber+"\n");
    	}
 }
      
    /**
     * Guarded by this object's monitor, which the start, cancel and task-completion code share so
     * they do not race on the field.
     */
    private TimerTask makeCallTimer = null;
    /**
     * One background thread runs every timeout task, so the callback and flag resets in the task
     * run off the main thread.
     */
    private Timer timer = new Timer();
    
    /**
     * Cancels any pending timeout first, so at most one timeout is armed. The limit is 10,000 ms
     * when a SIM is present and 1,000 ms without one, since a call without a SIM cannot go
     * off-hook.
     */
    private synchronized void startMakeCallTimeout(){
    	
    	// cancel existing 
    	cancelMakeCallTimeout();
    	int timeOut = 10000;

		AxDevice axDevice = new AxDevice(context);

	    if (!axDevice.hasSimCard()) {
	        // no sim, let the call fail after a short timeout
	        AxUtils.axLog(1, 1, "CcTelephony there is no sim card, this would be a fail call\n");
            timeOut = 1000;
        }


    	try
    	{
    		makeCallTimer = new TimerTask()
    		{
    			public void run()
    			{
    				AxUtils.axLog(1, 1, "CcTelephony makeCall timeout\n");
    		        // A timeout reports idle with no number and callId -1, as the listener does,
    		        // and clears the same flags.
    		        CcTelephonyCallback(0, null, -1);
	                inCellCall = false;
                    AudioDeviceAndroid.restoreVibrationSetting();
                    AudioDeviceAndroid.cellCallIdle();
    				ccTelephonyDialing = null;
    				// Clears the field only if it still points at this task, so a newer timeout
    				// armed in the meantime is not lost.
    				synchronized (CcTelephony.this) {
    					if (makeCallTimer == this)
    						makeCallTimer = null;
    				}
    			}
    		};
    		// Errors from schedule, such as an IllegalStateException from a cancelled Timer, are
    		// caught and logged, leaving no timeout armed.
    		timer.schedule(makeCallTimer, timeOut);
    	}
    	catch(Exception e){
    		AxUtils.axLog(1, 1, "CcTelephony makeCallTimer exception:" + e + "\n");
    	}
    }
    
    private synchronized void cancelMakeCallTimeout(){
    	if (makeCallTimer != null){
    		// A task that has already started running is not stopped by cancel; it clears its own
    		// field when it finishes.
    		makeCallTimer.cancel();
    		makeCallTimer = null;
    	}
    }
    
    /**
     * callId is -1 for listener and timeout events, and a real id when onChange sees that one of
     * two native calls has ended.
     */
    public native int CcTelephonyCallback(int callState, String number, int callId);
    
    
/**
 * This class implements a ContentObserver for android call log entries. 
 * The onChange callback is responsible for determining which entry on the call log has
 * changed and sending that information to the native layer by calling CcTelephonyCallback().
 */
 class CallsContentObserver extends ContentObserver
	{
		/**
		 * DATE is read as a string and parsed to a long later; CACHED_NUMBER_TYPE serves as the
		 * skip marker checked in onChange.
		 */
		String[] projection =new String[]{
		        CallLog.Calls._ID, //-- It index in call log database
		        CallLog.Calls.NUMBER,
		        CallLog.Calls.TYPE,
		        CallLog.Calls.DURATION,
		        CallLog.Calls.DATE,
		        CallLog.Calls.CACHED_NUMBER_TYPE
		       };

		/**
		 * Records the newest existing row as lastCalllogID and sets prevLastCalllogID to 0, so
		 * only rows created after registration are processed.
		 */
		public CallsContentObserver (Handler h){
			super(h);
			ContentResolver resolver =context.getContentResolver();

			Cursor cur =  resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null
					, CallLog.Calls.DATE + " DESC");

			int _id = cur.getColumnIndex(android.provider.BaseColumns._ID);

			lastCalllogID = 0;
			prevLastCalllogID = 0;
			if (cur.moveToNext()){
				lastCalllogID = cur.getInt(_id);
				
			}
			cur.close();
		}

		 @Override
		 public boolean deliverSelfNotifications() {
		  // The app's own update and delete calls on the call log also reach onChange; rows
		  // already recorded in the tracked ids fail the id test and are skipped.
		  return true;
		 }

		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);	
			ContentResolver resolver =context.getContentResolver();
			
			// Newest row first by DATE; only the first row, and in one branch the second row, is
			// ever looked at.
			Cursor cur =  resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null
					, CallLog.Calls.DATE + " DESC");
			if (cur != null)
			{
				int _id = cur.getColumnIndex(android.provider.BaseColumns._ID);
				int numberColumn = cur.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
				int typeColumn = cur.getColumnIndex(android.provider.CallLog.Calls.TYPE);
				int durationColumn = cur.getColumnIndex(android.provider.CallLog.Calls.DURATION);
				int dateColumn = cur.getColumnIndex(android.provider.CallLog.Calls.DATE);
				int cashedTypeColumn = cur.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE);

				if (cur.moveToNext())
				{
					Integer cashedType = cur.getInt(cashedTypeColumn);

					/* If the 'CACHED_NUMBER_TYPE' column is set to -1 we close the cursor and return. */
					if (cashedType == -1)
					{
                        cur.close();
						return;
					}

					Integer id = cur.getInt(_id);
					String date =  cur.getString(dateColumn);
					String number = cur.getString(numberColumn);
					String type =  cur.getString(typeColumn);
					String duration =  cur.getString(durationColumn);
					
					Log.d("JNI", "getLastCallLogEntry: lastid " + lastCalllogID 
							+ " id=" + id + " date=" + date +  " number=" + number + " type= "+type +" duration=" + duration);
					
					RegisterService service = RegisterService.getService();
					if (service != null)
					{
						RADialerUIEngine uiEngine = service.getUIEngine();
						if (uiEngine != null)
						{
							CallControlUIState uiState = uiEngine.getUIState();
							// if we have two native calls but there is 2 callid disconnect, then we lost the track of one,
							// thus better send a disconnect
							if (uiState.getNumCalls() == 2)
							{
								CcApi.callStateObject callObj = uiState.getCallByNumber(number);
								if ((callObj != null) && (callObj.callType == 2))
								{
									CcApi.callStateObject otherCallObj = uiState.getCallByCallId(1 - callObj.callId);
									if ((otherCallObj != null) && (otherCallObj.callType == 2))
									{
										AxLog.w(TAG + " Detected 2 native calls, " + number + "(callId:" +  callObj.callId +
												") is disconnected, send CALL_STATE_IDLE to CcTelephonyAndroid.cpp \n");
										CcTelephonyCallback(0, number, callObj.callId);
									}
								}
							}
						}
					}
					
					// Rows at or below either tracked id have already been handled; a lower id can
					// come from a deleted and re-created row.
					if((id>lastCalllogID) && (id > prevLastCalllogID)){
					
                        // The reverse-access test runs first, because the four-number check does
                        // not match it in its direct form.
                        boolean isReverseAccessNumber = isReverseAccessNumber(number);
                        boolean isTrunkNumber = isReverseAccessNumber || isTrunkNumber(number);
						
						if(lastCalllogID != id) 
						{
							if(isTrunkNumber) 
							{
								CcApi.callStateObject obj = RegisterService.getService().getUIEngine().getUIState().findCallStateObjByTime(Long.parseLong(date));
								if ((obj != null) && (obj.party != null) && !obj.party.equals(""))
								{
									// Answered calls are handled one second later through
									// mHandler, and processTrunkCallLog repeats the lookup then.
									// The tracked id is not advanced until that message runs.
									if (obj.isAnswer) 
									{
										Message message = new Message();
										Bundle bundle = new Bundle();
										bundle.putInt("callLogID", lastCalllogID);
										bundle.putInt("id", id);
										bundle.putString("date", date);
										message.setData(bundle);

										mHandler.sendMessageDelayed(message, 1000);
									}
									else 
									{
										// The tracked id is advanced before the update, so the
										// change notification caused by the app's own update fails
										// the id test.
										lastCalllogID = id;
										updateTrunkCallLog(id, obj, isReverseAccessNumber);
									}
								}
								else 
								{    								
									// No app call started at this row's time, so the trunk-leg row
									// is removed and the tracked id is left as it was.
									deleteTrunkCallLog(id);						

								}
							}
							else 
							{
								// Rows for ordinary numbers are only recorded, never changed.
								lastCalllogID = id;							
							}
						}
						else 
						{
							// Falls back to the second-newest row, tracked through
							// prevLastCalllogID with the same rewrite, defer and delete rules as
							// the newest row.
							if (cur.moveToNext()){
								id = cur.getInt(_id);
								date =  cur.getString(dateColumn);
								number = cur.getString(numberColumn);
								type =  cur.getString(typeColumn);
								duration =  cur.getString(durationColumn);
								Log.d("JNI", "getNextCallLogEntry: lastid " + prevLastCalllogID
										+ " id=" + id + " date=" + date +  " number=" + number + " type= "+type +" duration=" + duration);
								
								if(prevLastCalllogID != id) 
								{
									if(isTrunkNumber) 
									{
										CcApi.callStateObject obj = RegisterService.getService().getUIEngine().getUIState().findCallStateObjByTime(Long.parseLong(date));
										if ((obj != null) && (obj.party != null) && !obj.party.equals(""))
										{
											if(obj.isAnswer) 
											{
												Message message = new Message();
												Bundle bundle = new Bundle();
												bundle.putInt("callLogID", prevLastCalllogID);
												bundle.putInt("id", id);
												bundle.putString("date", date);
												message.setData(bundle);

												mHandler.sendMessageDelayed(message, 1000);
											}
											else 
											{
												prevLastCalllogID = id;		
												updateTrunkCallLog(id, obj, isReverseAccessNumber);	
												
											}
										}
										else 
										{  									
											deleteTrunkCallLog(id);
										}
									}
								}
								else	
								{
									prevLastCalllogID = id;							
								}
							}
						}
					}
					
					
					// The cursor is closed on every path through this branch after all reads,
					// including the second row.
					cur.close();
				}
				else
				{
					cur.close();
				}
			}
			else
			{
				AxLog.w(TAG + ".CallsContentObserver.onChange(): query() returned null.\n");
			}

		}
	};   

}
