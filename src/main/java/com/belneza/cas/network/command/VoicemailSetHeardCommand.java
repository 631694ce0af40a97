/*
 * Marks one voicemail message as heard on the CAS service. setHeard wraps the message ID in a
 * msg-ids array, builds a "set-heard" request with heard fixed to true, and calls start(). run()
 * sends the request, onSuccess reports cmd 8 with status 0, and onFailure forwards the exception;
 * neither callback fires while the command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoicemailSetHeardCommand extends NetworkCommand
{
	public static final int kVoicemailSetHeardStatusSuccess = 0;
	public static final int kSetHeardFail = 801;
	private JSONObject mCommand = null;
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;
	
	public void setHeard(ISessionHost host,ICASResponseListener clientListener,String messageID)
	{
		mListener = clientListener;
		mHost = host;
		// The array is built before the try block; only the construction of the JSON request is
		// guarded by the catch.
		JSONArray messageIds = new JSONArray();
		messageIds.put( messageID );

		try
		{
			mCommand = new JSONObject();
			mCommand.put("topic","vm");
			mCommand.put("message", "set-heard");
			mCommand.put("msg-ids", messageIds);
			// No parameter sets this to false, so this command only ever marks messages as heard.
			mCommand.put("heard", new Boolean( true ));
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
		}
		catch ( Exception e )
		{
			// A failed build is logged and returns before start(), so nothing is sent and the
			// listener is not called.
			mHost.getLogger().e( "VoicemailSetHeardCommand.subscribe()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		start();
	}

	public void run()
	{
		mHost.getLogger().d( "VoicemailSetHeardCommand.run()" , "mCommand=" + mCommand.toString() );
		ProcessCAS.runFG(mHost,this, mCommand.toString());	
	}

	public void onSuccess(JSONObject CASResponse)
	{
		if ( !isAborting() )
		{
			mHost.getLogger().d( "VoicemailSetHeardCommand.onSuccess()","CASResponse=" + CASResponse.toString() );

			CASResult cmdResponse = new CASResult();
			cmdResponse.put("cmd", 8);
			cmdResponse.put("cmdStatus", 0);

			mListener.commandResponseSuccess(cmdResponse);
		}
	}
	
	public void onFailure(CASException e)
	{
		if ( !isAborting() )
			mListener.commandResponseFail(e);
	}
}
