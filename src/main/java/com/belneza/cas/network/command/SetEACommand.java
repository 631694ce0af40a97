/*
 * Builds one JSON request that chooses where the user's calls ring, either the home device or an
 * external number, and calls start() so that run() sends it through ProcessCAS.runFG. The
 * onSuccess or onFailure callback then passes the outcome to the stored listener unless the
 * command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONObject;

public class SetEACommand extends NetworkCommand
{
	private JSONObject mCommand = null;
	
	public final static int kSetEAStatusSuccess		    = 0;


    static public final int kEATypePrimary              = 0;
    static public final int kEATypeMobile               = 1;
    static public final int kEATypeExternal             = 2;
    
    
	protected ICASResponseListener mListener 	    = null;
	protected ISessionHost mHost					= null;
	
/*	Sets the listener that will be called with the response */
	public void setEA(ISessionHost host,ICASResponseListener listener, int eaType, String externalNumber)
	{
		mListener 		= listener;
		mHost 			= host;

		// JSON structure with sub-commands
		mCommand = new JSONObject();
	
		try {

			mCommand.put("topic", "tel");
			// Only kEATypePrimary selects assign-home. kEATypeMobile, kEATypeExternal and any
			// other value all take the external branch, which sends externalNumber as given.
			if (eaType == kEATypePrimary)
			    mCommand.put("message", "assign-home");
			else {
	            mCommand.put("topic", "tel");
	            mCommand.put("message", "assign-external");
			    mCommand.put("external-number",externalNumber);
			}

			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());

		} catch (Exception e) {
		    // This logs through the host argument. Returning here skips start(), so nothing is
		    // sent and the listener never gets a callback.
		    host.getLogger().e("SetEACommand.setEA()","Exception when making JSON command. mCommand='"+mCommand.toString()+"' e="+e.toString());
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
        mHost.getLogger().d("SetEACommand.run()", "mCommand="+mCommand.toString());
		
		// Run in the foreground
		ProcessCAS.runFG(mHost,this,mCommand.toString(),true);
	}
	
	
	public void onSuccess(JSONObject result)
	{
		if (!isAborting())
		{
			CASResult response = new CASResult();
			// Success is reported as command code 12 with status 0; the result argument is not
			// read.
			response.put("cmd", 12);
			response.put("cmdStatus", SetEACommand.kSetEAStatusSuccess);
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
