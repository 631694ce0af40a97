package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one event from the CAS server and reports it as flags or values in the result, keyed by
 * the kCmdResponse constants declared here.
 */
public class GetEventsCommand extends NetworkCommand {
	/**
	 * Response keys from result of CommandListener.commandResponseSuccess() or commandResponseFail().
	 */
	public static final String  kCmdResponseVoicemailURL		= "voicemailURL";	// String
	public static final String  kCmdResponseVoicemailOnline		= "voicemailOnline";// Boolean
	public static final String  kCmdResponseVoicemailModified	= "voicemailModified";// Boolean
	public static final String  kCmdResponseVoicemailModifiedMessages	= "voicemailModifiedMessages";// String
	public static final String  kCmdResponseTelCompletion		= "telCompletion";	// Boolean
	public static final String  kCmdResponseTelDeviceChange		= "telDeviceChange";// Boolean

	/** Command action fields */
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;

	// NetworkCommandStatus responses.
	public static final int kGetEventsStatusSuccess = 0;
	
	//*** ERROR DEFINES AND MESSAGES ***
	public static final int kGetEventsStatusFail	= 1500 +  1; // Get event failed


	/**
	 * Starts the command thread that fetches events from the CAS server.
	 */
	public void getEvents(ISessionHost host, ICASResponseListener listener)
	{
		mListener = listener;
		mHost = host;

		// No request body is built here, so nothing can fail before the thread starts.
		start();
	}


	/**
	 * Called by start() to make connections (implements Runnable interface).
	 */
	public void run()
	{
		mHost.getLogger().d("GetEventsCommand.run()", "");

		// Process CAS command.
		ProcessCAS.runFGImpl(mHost, this, "GetEvents", null);
	}

	/**
	 * Called by ProcessCAS to report network response success.
	 */
	public void onSuccess(JSONObject CASResponse)
	{
		if (isAborting()) {
			return;
		}
		mHost.getLogger().d("GetEventsCommand.onSuccess()", "CASResponse=" + CASResponse.toString());

		CASResult cmdResponse = new CASResult();

		cmdResponse.put(kCmdResponseCommand,	kCmdGetEvents);
		cmdResponse.put(kCmdResponseStatus, 	kGetEventsStatusSuccess);

		// parse response here
		try {
			// Only the single event in this response is handled.
			String	topic	= CASResponse.getString("topic");
			String	message	= CASResponse.getString("message");
			
			// An unknown topic or message still reports success, with only the command and status
			// keys set.
			if( topic.equals("vm") )
			{
				if( message.equals("download-location-evt") )
				{
					// handle download location changed
					String	URL	= CASResponse.getString("location");
					cmdResponse.put(kCmdResponseVoicemailURL, URL);
				}
				else if( message.equals("mbox-online-evt") )
				{
					// handle mailbox online
					cmdResponse.put(kCmdResponseVoicemailOnline, true);
				}
				else if( message.equals("msg-modified-evt") )
				{
					// the contents of one or more voicemail messages in the voice mailbox have been changed.
					cmdResponse.put(kCmdResponseVoicemailModified, true);
					
					String		modifiedMessages = "";
					// The array is a table: row 0 names the columns and each later row is one
					// message. At least two rows are needed before any message ID can be read.
					JSONArray	messages = CASResponse.getJSONArray("vm-messages");
					int			count    = messages.length();
				
					if( count >= 2 )
					{
						// find the message id column in the key row (row 0).
						JSONArray keys = messages.getJSONArray(0);
						// If no "msg-id" column is found, the first column is used.
						int	messageIDIndex = 0;
						for (int j = 0; j < keys.length(); j++) {
							String key = keys.getString(j);
							if (key.equals("msg-id")) {
								messageIDIndex = j;
								break;
							}
						}
						
						// Get each vm message id and send it back
						for(int k = 1; k < count; k++)
						{
							JSONArray	msg	      = messages.getJSONArray(k);
							String		messageID = msg.getString(messageIDIndex);
								
							// IDs are joined with a leading space, so IDs 12 and 34 give " 12 34".
							modifiedMessages += " "+messageID;
						}
						cmdResponse.put(kCmdResponseVoicemailModifiedMessages, modifiedMessages);
					}
				}
			}
			else if( topic.equals("tel") )
			{
				if( message.equals("tel-completion-evt") )
				{
					// call completion event
					cmdResponse.put(kCmdResponseTelCompletion, true);
				}
				else if( message.equals("device-change-evt") )
				{
					// device has changed event
					cmdResponse.put(kCmdResponseTelDeviceChange, true);
				}
			}

		} catch (CASException e) {
			mListener.commandResponseFail(e);
			return;
		} catch (Exception e) {
			// A missing field (getString or getJSONArray throw JSONException) ends up here and is
			// reported as a failure.
			mListener.commandResponseFail(new CASException(e));
			return;
		}

		mListener.commandResponseSuccess(cmdResponse);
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
