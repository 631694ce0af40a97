/*
 * Asks the CAS service to prepare one voicemail message for download and reports the reply as cmd
 * 6 with status 0. prepareVoicemail builds a "prepare-download" request and calls start(), and
 * run() sends it through ProcessCAS.runFG. The callbacks stay silent while the command is
 * aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONObject;

public class VoicemailPrepareCommand extends NetworkCommand
{
	public static final int kVoicemailPrepareStatusSuccess = 0;
	public static final int kNormalizeStatusNormalizationFail = 601;
	private JSONObject mCommand = null;
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;
	
	public void prepareVoicemail(ISessionHost host,ICASResponseListener clientListener,String messageID)
	{
		mListener = clientListener;
		mHost = host;
		try
		{
			mCommand = new JSONObject();
			mCommand.put("topic","vm");
			mCommand.put("message", "prepare-download" );
			mCommand.put("msg-id", messageID);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
			// The ticket field is added only when the host's active session reports
			// isABCEnabled(). An exception from getActiveSession or abcTicketBase64Encoding is
			// caught below like any other and stops the send.
			if (host.getActiveSession().isABCEnabled())
			{
			    mCommand.put("ticket", host.getActiveSession().abcTicketBase64Encoding());
			}
		}
		catch ( Exception e )
		{
			mHost.getLogger().e( "VoicemailPrepareCommand.prepareVoicemail()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		start();
	}

	public void run()
	{
		mHost.getLogger().d( "VoicemailPrepareCommand.run()" , "mCommand=" + mCommand.toString() );
		ProcessCAS.runFG(mHost,this, mCommand.toString());	
	}

	public void onSuccess(JSONObject CASResponse)
	{
		if ( !isAborting() )
		{
			mHost.getLogger().d( "VoicemailPrepareCommand.onSuccess()","CASResponse=" + CASResponse.toString() );

			CASResult cmdResponse = new CASResult();
			cmdResponse.put("cmd", 6);
			// Status is 0 for every reply; the response body is only logged.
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
