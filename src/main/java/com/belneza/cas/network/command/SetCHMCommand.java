/*
 * Builds one JSON request that sets the active call handling mode, then calls start() so that
 * run() sends it through ProcessCAS.runFG. The outcome comes back through onSuccess or onFailure,
 * and each passes it to the stored listener unless the command is aborting. setCHM must be called
 * first, because run() and both callbacks read the command, host and listener that it stores.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONObject;

public class SetCHMCommand extends NetworkCommand
{
	private JSONObject mCommand = null;
	
	public final static int kSetCHMStatusSuccess	= 0;
	public final static int kSetCHMStatusFailed		= 1;

    public final static int kCHMNull                = 0;
    public final static int kCHMStandard            = 1;
    public final static int kCHMMeeting             = 2;
    public final static int kCHMOutOfOffice         = 3;
    public final static int kCHMExtendedAbsence     = 4;
    public final static int kCHMCustom              = 5;
    
	protected ICASResponseListener mListener 	    = null;
	protected ISessionHost mHost					= null;

	
/*	Sets the listener that will be called with the response */
	public void setCHM(ISessionHost host,ICASResponseListener listener,int lchm)
	{
		// The listener and host are stored before the JSON is built, so the catch block can log
		// through mHost and the later callbacks can reach the listener.
		mListener 		= listener;
		mHost 			= host;

		// JSON structure with sub-commands
		mCommand = new JSONObject();
	
		try {

			// Build commands array
			mCommand.put("topic", "config");
			mCommand.put("message", "set-active-chm");
			// lchm is sent exactly as given, with no check against the kCHM constants.
			mCommand.put("mode", new Integer(lchm));
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
					
		} catch (Exception e) {
			// If building fails, the error is logged and start() is never reached, so nothing is
			// sent and the listener gets no callback.
			mHost.getLogger().e("SetCHMCommand.setCHM()","Exception when making JSON command. mCommand='"+mCommand.toString()+"' e="+e.toString());
			return;
		}

		
		// Call parent start method to initiate command as a separate thread
		start();

	}

	/* (non-Javadoc)
	 * @see com.belneza.cas.network.command.NetworkCommand#run()
	 */
	public void run()
	{
		mHost.getLogger().d("SetCHMCommand.run()", "mCommand="+mCommand.toString());
		// Run in the foreground
		ProcessCAS.runFG(mHost,this,mCommand.toString(),true);
	}
	

	public void onSuccess(JSONObject result)
	{
		if (!isAborting())
		{
			CASResult response = new CASResult();
			// The success result carries only command code 13 and status 0; nothing from the
			// server's result object is copied into it.
			response.put("cmd", 13);
			response.put("cmdStatus", SetCHMCommand.kSetCHMStatusSuccess);
			mListener.commandResponseSuccess(response);
		}
	}

	public void onFailure(CASException e)
	{
		if (!isAborting())
		{
			mListener.commandResponseFail(e);
		}
	}
	

    	
}
