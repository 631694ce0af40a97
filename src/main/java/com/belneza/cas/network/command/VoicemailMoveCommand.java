/*
 * Moves one voicemail message to another folder through the CAS service and reports the outcome to
 * a listener. moveVoicemail builds a "move-msgs" request whose msg-ids array holds the single
 * given ID, then calls start(). run() sends the request, onSuccess reports cmd 5 with status 0,
 * and onFailure forwards the exception; neither callback fires while the command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoicemailMoveCommand extends NetworkCommand
{
	public static final int kVoicemailMoveStatusSuccess = 0;
	public static final int kNormalizeStatusNormalizationFail = 501;
	public static int kVoicemailFolderDeleted = 0x03;
	private JSONObject mCommand = null;
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;
	
	public void moveVoicemail(ISessionHost host,ICASResponseListener clientListener,int folderID,String messageID)
	{
		mListener = clientListener;
		mHost = host;
		try
		{
			JSONArray messageIDs = new JSONArray();
			// msg-ids takes the list form, but each call places exactly one message ID in it.
			messageIDs.put( messageID );
			mCommand = new JSONObject();
			mCommand.put("topic","vm");
			mCommand.put("message", "move-msgs");
			// The target folder is taken from the folderID argument.
			mCommand.put("vm-folder", new Integer( folderID ) );
			mCommand.put("msg-ids", messageIDs);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
		}
		catch ( Exception e )
		{
			// A build failure is logged and the method returns before start(), so nothing is sent
			// and the listener is not called.
			mHost.getLogger().e( "VoicemailMoveCommand.moveVoicemail()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		start();
	}

	public void run()
	{
		mHost.getLogger().d( "VoicemailMoveCommand.run()" , "mCommand=" + mCommand.toString() );
		// This call passes a trailing true to runFG, which the get, play, prepare, set-heard and
		// subscribe commands do not pass.
		ProcessCAS.runFG(mHost, this, mCommand.toString(), true);	
	}

	public void onSuccess(JSONObject CASResponse)
	{
		if ( !isAborting() )
		{
			mHost.getLogger().d( "VoicemailMoveCommand.onSuccess()", "CASResponse=" + CASResponse.toString() );

			CASResult cmdResponse = new CASResult();
			cmdResponse.put("cmd", 5);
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
