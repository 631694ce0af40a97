package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONObject;

/**
 * Tells the CAS server to reset the missed call count. The result carries only the command and
 * status keys.
 */
public class MissedCallResetCommand extends NetworkCommand {

	private JSONObject mCommand = null;

	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;

	// NetworkCommandStatus responses.
	public static final int kMissedCallResetStatusSuccess = 0;
	// No error responses defined.



	/**
	 * Asks the CAS server to reset the missed call count.
	 * Logs and returns without starting if the command can't be built.
	 */
	public void clearMissedCalls(ISessionHost host, ICASResponseListener listener)
	{
		mListener = listener;
		mHost = host;

		// Construct the command now so that errors are caught here.
		mCommand = new JSONObject();

		// On a build error the thread is not started, and the listener is never called.
		try {
			mCommand.put("topic", "tel");
			mCommand.put("message", "reset-missed-call-count");
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
		} catch (Exception e) {
			host.getLogger().e("MissedCallResetCommand.clearMissedCalls()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
			return;
		}

		start();
	}


	/**
	 * Called by start() to make connections (implements Runnable interface).
	 */
	public void run()
	{
		mHost.getLogger().d("MissedCallResetCommand.run()", "mCommand=" + mCommand.toString());

		// Process CAS command.
		ProcessCAS.runFG(mHost, this, mCommand.toString());
	}

	/**
	 * Called by ProcessCAS to report network response success.
	 */
	public void onSuccess(JSONObject CASResponse)
	{
		// After abort() the response is dropped and the listener is not called.
		if (isAborting()) {
			return;
		}

		CASResult cmdResponse = new CASResult();

		cmdResponse.put(kCmdResponseCommand, kCmdMissedCallReset);
		cmdResponse.put(kCmdResponseStatus, kMissedCallResetStatusSuccess);

		// No parsing necessary.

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
