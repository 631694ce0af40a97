package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.network.StringToObjectHash;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Fetches the conference list for one email address. getConferences() builds the request and
 * starts the worker thread, and the listener is called back from that thread.
 */
public class ConferencesCommand extends NetworkCommand {
	/**
	 * Response keys from result of CommandListener.commandResponseSuccess().
	 */
	public static final String kConferenceResponseRecords  	= "cRecords";		// Vector of conference records
	
	// Conference record keys.
	public static final String kConferenceRecConfID 		= "cRecConfID";		// String
	public static final String kConferenceRecName 			= "cRecName";		// String
	public static final String kConferenceRecHost 			= "cRecHost";		// String
	public static final String kConferenceRecType			= "cRecType";		// Integer
	public static final String kConferenceRecAppleTime 		= "cRecAppleTime";	// String
	public static final String kConferenceRecLocation 		= "cRecLocation";	// String
	public static final String kConferenceRecInProgress		= "cRecInProgress";	// Boolean
	public static final String kConferenceRecURL 			= "cRecURL";		// String
	public static final String kConferenceRecExtension 		= "cRecExtension";	// String
	public static final String kConferenceRecLocal 			= "cRecLocal";	// String
	public static final String kConferenceRecCode 			= "cRecCode";	// String

	public static final int kTotalConferenceRecFields = 10; 	// Must be changed if fields are added or removed!

	public static final int kConferenceToday = 0; // only today's meetings are included
	
	/** CAS command defines **/
	public static final int kConferencesRetryCount = 2;

	private JSONObject mCommand = null;

	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;

	public static final int   kConferenceAll = 0; // to support both team meeting and all meetings
	public static final int   kConferenceInProgress = 0; // only ongoing meetings are included

	// ConferenceStatus responses.
	public static final int kConferencesStatusSuccess = 0;
	// No errors currently defined	

	public void getConferences(ISessionHost host, ICASResponseListener listener, String emailAddress, int max)
	{
		// Sends "0" as the conference ID when the caller gives none.
		this.getConferences(host, listener, emailAddress, "0", max);
	}

	public void getConferences(ISessionHost host, ICASResponseListener listener, String emailAddress, String confID, int max)
	{
		boolean forward = false;
		mListener = listener;
		mHost = host;

		// Construct the command now so that errors are caught here.
		mCommand = new JSONObject();
		// String concatenation turns a null confID into the text "null" instead of a JSON null.
		confID = "" + confID;

		// If building the request fails, the error is logged and the thread is never started, so
		// the listener gets neither success nor failure.
		try {
			mCommand.put("topic", "ucb");
			mCommand.put("message", "get-conferences");
			mCommand.put("email-address",emailAddress);
			mCommand.put("filter-type", new Integer(kConferenceAll));
			mCommand.put("conf-id", confID);
			mCommand.put("max", new Integer(max));
			mCommand.put("forward", new Boolean(forward));
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
		} catch (Exception e) {
			mHost.getLogger().e("ConferencesCommand.getConferences()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
			return;
		}

		// start() runs run() on a new thread. A Thread can be started only once, so each instance
		// serves a single request.
		start(); // will call back run()
	}


	/**
	 * Called by start() to make connections (implements Runnable interface).
	 */
	public void run()
	{
		mHost.getLogger().d("ConferencesCommand.run()", "mCommand=" + mCommand.toString());

		// Process CAS command.
		ProcessCAS.runFG(mHost, this, mCommand.toString());
	}

	/**
	 * Called by ProcessCAS to report network response success.
	 * 
	 */
	public void onSuccess(JSONObject CASResponse)
	{
		// A response that arrives after abort() is dropped without telling the listener.
		if (isAborting()) {
			return;
		}

		mHost.getLogger().d("ConferencesCommand.onSuccess()", "result=" + CASResponse.toString());

		CASResult response = new CASResult();

		response.put(kCmdResponseCommand,	  kCmdConferences);
		response.put(kCmdResponseStatus,	  kConferencesStatusSuccess);
		
		Vector  cRecords	= new Vector();
		int numVmRecords = 1;
		for (int i = 1; i <= numVmRecords; i++) {
			// Each record is a StringToObjectHash keyed by the kConferenceRec constants, with the
			// value type noted beside each key.
			StringToObjectHash  cRecord = new StringToObjectHash();
			
			cRecord.put(kConferenceRecConfID,			"confID");		// String
			cRecord.put(kConferenceRecName,				"Team Meeting");		// String
			cRecord.put(kConferenceRecHost,				"Alex Morgan");		// String
			cRecord.put(kConferenceRecType,	 			1);			// Integer
			cRecord.put(kConferenceRecAppleTime,		" <apple time>");	// String
			cRecord.put(kConferenceRecLocation,		    "Whistler");	// String
			cRecord.put(kConferenceRecInProgress,		 true);	// Boolean
			cRecord.put(kConferenceRecURL,	"https://conference.example/conference/9622829");	// String
			cRecord.put(kConferenceRecExtension,		"4200");	// String
			cRecord.put(kConferenceRecLocal,			"15550100000");	// String
			cRecord.put(kConferenceRecCode,				"9622829");	// String
			
			cRecords.addElement(cRecord);

		}
		// Listeners read the records as a Vector under kConferenceResponseRecords.
		response.put(kConferenceResponseRecords, cRecords);
		
		mListener.commandResponseSuccess(response);
	}

	/**
	 * Called by ProcessCAS to report network response failure.
	 */
	public void onFailure(CASException e)
	{
		if (isAborting()) {
			return;
		}
		mListener.commandResponseFail(e);
	}
}
