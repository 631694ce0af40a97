/*
 * Base class for commands that each run on their own thread. A subclass builds its request, calls
 * start(), and in run() hands the request to a processor, which later calls back onSuccess or
 * onFailure. abort() raises a volatile flag and interrupts the thread, and the shown subclasses
 * check isAborting() before they notify their listeners. Static helpers turn error fields in a CAS
 * response into exceptions and format times and durations for display.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.ILogger;
import com.belneza.cas.network.InvalidCASCredentialsException;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkCommand extends Thread {
	/**
	 * 86,400 seconds times 1000 gives 86,400,000 ms; a week is 604,800,000 ms, which still fits
	 * below the int limit of 2,147,483,647.
	 */
	private static final int    k24_HOURS_IN_MSECS = 86400 * 1000;
	private static final int    kWEEK_IN_MSECS     = 7 * k24_HOURS_IN_MSECS;

	/**
	 * Command IDs (command request or response).
	 */
	public static final int kCmdUnknown			 = 0;
	public static final int kCmdNormalize        = 1;
	public static final int kCmdStatus     		 = 2;
	public static final int kCmdVoicemailGet	 = 3;
	public static final int kCmdVoicemailPlay	 = 4;
	public static final int kCmdVoicemailMove	 = 5;
	public static final int kCmdVoicemailPrepare = 6;
	public static final int kCmdVoicemailSubscribe = 7;
	public static final int kCmdVoicemailSetHeard  = 8;
	public static final int kCmdCall			   = 9;
	public static final int kCmdHistoryGet    	   = 10;
	public static final int kCmdHistoryDelete 	   = 11;
	public static final int kCmdSetEA              = 12;
	public static final int kCmdSetCHM             = 13;
	public static final int kCmdMissedCallReset    = 14;
	public static final int kCmdGetEvents		  = 15;
	public static final int kCmdConferences		  = 16;
	public static final int kCmdVoicemailSearch   = 17;

	/**
	 * Command response fields exposed to external users.
	 */
	public static final String kCmdResponseCommand = "cmd";
	public static final String kCmdResponseStatus  = "cmdStatus";

	/**
	 * Command response values exposed to external users.
	 */
	public static final int kCASSuccessReturn = 0;
	public static final int kCASErrorReturn	  = -1;

	/**
	 * Command response values exposed to external users.
	 */
	public static final int kCmdResponseSuccess				= 0;
	public static final int kCmdResponseFailureUnknown		= -1;
	public static final int kCmdResponseFailureNetwork		= -2;
	public static final int kCmdResponseFailureSession		= -3;
	public static final int kCmdResponseFailureNotRun		= -4;
	public static final int kCmdResponseFailureBadParams	= -5;
	public static final int kCmdResponseFailureHomeServer	= -6;
	public static final int kCmdResponseFailureCASError		= -7;

	public static final int kServerCompatibilityNormal 		= 0;
	public static final int kServerCompatibilityShouldUpgrade= 1;
	public static final int kServerCompatibilityMustUpgrade	= 2;

	public static final int kMaxErrPerCommand	  = 100;

	/**
	 * Status responses used by all commands.
	 */
	public static final int kNetworkStatusSuccess		  	= 0;
	public static final int kNetworkStatusFailSession	  	= -3;
	public static final int kNetworkStatusFailNotRun		= -4;
	public static final int kNetworkStatusFailBadParameters	= -5;
	public static final int kNetworkStatusFailHomeServerChanged = -6;

	/**
	 * Volatile so that a flag set by abort() on another thread is seen by the command thread
	 * without locking.
	 */
	private volatile boolean  aborting = false;

	protected static String getTimestamp()
	{
		Date  date = new Date();
		
		
		// Milliseconds since the epoch, written as a decimal string.
		return Long.toString(date.getTime());
	}

	/**
	 * Called to determine if command should cease operation.
	 * @return boolean value of current user request
	 */
	public boolean isAborting()
	{
		return aborting;
	}

	/**
	 * Called to cause this thread to abort connections and stop sending CAS events.
	 */
	public void abort()
	{
		// On a thread that has not started yet or has already finished, this does nothing, so the
		// flag stays false and later callbacks still reach the listener.
		if( isAlive() )
		{
			aborting = true;
			interrupt();
		}
	}

	/**
	 * Some errors from CAS are indicated a successful HTTP request by putting an 
	 * error code in the CAS response dictionary. This function will check for such
	 * errors and will throw an exception, passing back an error code it finds.
	 * If there is no error the function simply returns.
	 * If it can't parse the response, it throws an error.
	 */
	public static void throwCASExceptionOnError( JSONObject  response, ILogger logger) throws CASException {
		int		errorCode;
		String	message;
		try {
			// An "error" field takes precedence, and "response" is only looked at when "error" is
			// absent; only negative codes throw, so zero or positive codes return normally.
			if( response.has("error") ) {
				errorCode = response.getInt( "error");
				if( errorCode < 0 ) {
					// Error -33 with error-key "invalid_session" gets its own exception type, so
					// callers can treat an expired session apart from other errors.
					if( errorCode == -33 && response.has("error-key") && response.getString("error-key").equals("invalid_session" ) )
					{
						logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing InvalidCASCredentialsException. errorCode=" + errorCode);
						InvalidCASCredentialsException  e = new InvalidCASCredentialsException();
						e.setErrorCode(errorCode);
						throw e;
					}
					
					// For example, error -12 with error-message "busy" produces "Error -12: busy";
					// without error-message it is just "Error -12".
					message = "" + "Error " + errorCode;
					if( response.has("error-message") ) {
						message = message + ": " + response.getString("error-message");
					}
					logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing CASException. message=" + message + " errorCode=" + errorCode);
					
					CASException	e = new CASException(message);
					e.setErrorCode(errorCode);
					throw e;
				}
			}
			else if( response.has("response") ) {
				int	 responseCode;
				responseCode = response.getInt("response");
				if( responseCode < 0 ) {
					message = "" + "Error " + responseCode;
					logger.d("NetworkCommand.throwCASExceptionOnError()", "Throwing CASException. message=" + message);
					CASException	e = new CASException(message);
					// The code is stored as a response code rather than an error code, which lets
					// callers tell which field the failure came from.
					e.setResponseCode(responseCode);
					throw e;
				}
			}
		} catch(JSONException e) {
			// Any JSON parsing problem, such as a non-integer "error" value, is wrapped so that
			// callers only have to handle CASException.
			logger.w("NetworkCommand.throwCASExceptionOnError()", "Exception when parsing JSON. e=" + e.toString());
			throw new CASException(e);
		}
	}

	// Called when a command has succeeded, to parse the response data.
	public abstract void onSuccess( JSONObject  CASResponse );

	// Called when a command has failed.
	public abstract void onFailure( CASException  e ); 

	@SuppressWarnings("deprecation")
	protected static String getAppleTime(long timeMsecs)
	{
		Calendar  cal   = Calendar.getInstance();
		Date  date12AM  = new Date();
		
		
		cal.setTime(date12AM);
		date12AM = cal.getTime();
		// Clearing the time fields gives local midnight at the start of today, which is the
		// reference point for every range below.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		date12AM = cal.getTime();
		
		long  	time12AM   = date12AM.getTime();
		Date 	dateParm   = new Date();
		
		dateParm.setTime(timeMsecs);
		
		cal.setTime(dateParm);
		dateParm = cal.getTime();
		
		long    timeParm   = dateParm.getTime();

		String	appleTime;
		// The test is strict, so a time of exactly midnight falls into "Yesterday". For example,
		// hour 13 and minute 5 gives "1:05 pm", and hour 0 becomes 12, giving "12:07 am".
		if( timeParm > time12AM )       // after midnight
		{
			int  hour   = cal.get(Calendar.HOUR_OF_DAY);
			int	 minute = cal.get(Calendar.MINUTE);
			boolean isPM = hour >= 12;
			hour = hour % 12;
			if( hour == 0 ) {
				hour = 12;
			}
			appleTime = "" + hour + ":" + (minute<10?"0":"") + minute + (isPM? " pm" : " am");
		}
		else if( timeParm > (time12AM - k24_HOURS_IN_MSECS) ) // "Yesterday"
		{
			appleTime = "Yesterday";
		}
		else if( timeParm > (time12AM - kWEEK_IN_MSECS) ) // day of the week (limited to 1 week ago)
		{
			int  day    = cal.get(Calendar.DAY_OF_WEEK);
			switch(day) {
				case Calendar.SUNDAY:    appleTime = "Sunday";    break;
				case Calendar.MONDAY:    appleTime = "Monday";    break;  
				case Calendar.TUESDAY:   appleTime = "Tuesday";   break;    
				case Calendar.WEDNESDAY: appleTime = "Wednesday"; break;  
				case Calendar.THURSDAY:  appleTime = "Thursday";  break;  
				case Calendar.FRIDAY:	 appleTime = "Friday";    break;          
				case Calendar.SATURDAY:  appleTime = "Saturday";  break;    
				default:                 appleTime = ""; break;
			}
		}
		else // mm/dd/yyyy time
		{
			int  month  = cal.get(Calendar.MONTH);
			int  day    = cal.get(Calendar.DAY_OF_MONTH);
			int  year   = cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so one is added. The day is zero-padded but the
			// month is not: month index 2 and day 5 give "3/05/" followed by the year.
			appleTime = "" + (month + 1) + "/" + (day<10?"0":"") + day + "/" + year;
		}
		return appleTime;
	} 

	public static String getDuration(long durationMsecs)
	{
		final int    kSEC_PER_MIN     = 60;
		final int    kMIN_PER_HOUR    = 60;
		final int    kMSEC_PER_SECOND = 1000;

		// Integer division truncates. 59,999 ms gives "59 seconds", 0 gives "0 seconds" and 1,000
		// gives "1 second".
		int    durationSecs  = (int)(durationMsecs / kMSEC_PER_SECOND);
		String duration;

		if( durationSecs < kSEC_PER_MIN ) { // secs
			duration = "" + durationSecs + " second" + (durationSecs <= 1 && durationSecs != 0?"":"s");
		} else {
			// 90,000 ms is 90 seconds and so 1 minute, which gives "1 minute". 7,200,000 ms is 120
			// minutes, which becomes "2 hours".
			int  durationMins = durationSecs / kSEC_PER_MIN;
			if( durationMins < kMIN_PER_HOUR ) { // mins
				duration = "" + durationMins + " minute" + (durationMins > 1?"s":"");
			} else { // hours
				int  durationHours = durationMins / kMIN_PER_HOUR;
				duration = "" + durationHours + " hour" + (durationHours > 1?"s":"");
			}			
		}
		return duration;
	}
}
