/*
 * Subscribes to or unsubscribes from CAS event topics, by default the "vm" topic. Both subscribe
 * and unsubscribe copy the topic names into one inner JSON array, wrapped in an outer array. They
 * put it under "subscribe" or "unsubscribe" in a "subscribe-events" request and call start(), and
 * run() sends it through ProcessCAS.runFG. onSuccess reports cmd 7 with status 0 for either
 * direction, so the result does not tell the two apart. onFailure forwards the exception, and
 * neither callback runs while the command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoicemailSubscribeCommand extends NetworkCommand
{
	public static final int kVoicemailSubscribeStatusSuccess = 0;
	public static final int kSubscribeFail = 701;
	private JSONObject mCommand = null;
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;
	
	public void subscribe(ISessionHost host,ICASResponseListener clientListener)
	{
		// Defaults to the single topic "vm".
		Vector subs = new Vector();
		subs.addElement("vm");
		subscribe(host,clientListener,subs);
	}

	public void subscribe(ISessionHost host,ICASResponseListener clientListener,Vector subs)
	{
		mListener = clientListener;
		mHost = host;
		JSONArray subscription = new JSONArray();
		JSONArray subscriptions = new JSONArray();
		// Each element must be a String, and the cast runs before the try block, so any other type
		// throws ClassCastException to the caller. For example subs ["vm"] yields [["vm"]], and an
		// empty Vector yields [[]].
		for ( int i = 0; i < subs.size(); i++ )
		{
			String sub = (String)subs.elementAt(i);
			subscription.put(sub);
		}
		subscriptions.put( subscription );
		try
		{
			mCommand = new JSONObject();
			mCommand.put("topic","subscribe");
			mCommand.put("message", "subscribe-events");
			mCommand.put("subscribe", subscriptions);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
		}
		catch ( Exception e )
		{
			// A build failure is logged and returns before start(), so nothing is sent.
			mHost.getLogger().e( "VoicemailSubscribeCommand.subscribe()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		start();
	}

	public void unsubscribe(ISessionHost host,ICASResponseListener clientListener,Vector subs)
	{
		mListener = clientListener;
		mHost = host;
		JSONArray subscription = new JSONArray();
		JSONArray subscriptions = new JSONArray();
		for ( int i = 0; i < subs.size(); i++ )
		{
			String sub = (String)subs.elementAt(i);
			subscription.put(sub);
		}
		subscriptions.put( subscription );
		try
		{
			mCommand = new JSONObject();
			mCommand.put("topic","subscribe");
			mCommand.put("message", "subscribe-events");
			// Uses the same message name as subscribe; only the key differs, "unsubscribe" instead
			// of "subscribe".
			mCommand.put("unsubscribe", subscriptions);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
		}
		catch ( Exception e )
		{
			mHost.getLogger().e( "VoicemailSubscribeCommand.unsubscribe()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		start();
	}

	public void run()
	{
		mHost.getLogger().d( "VoicemailSubscribeCommand.run()" , "mCommand=" + mCommand.toString() );
		ProcessCAS.runFG(mHost,this, mCommand.toString());	
	}

	public void onSuccess(JSONObject CASResponse)
	{
		if ( !isAborting() )
		{
			mHost.getLogger().d( "VoicemailSubscribeCommand.onSuccess()","CASResponse=" + CASResponse.toString() );

			CASResult cmdResponse = new CASResult();
			cmdResponse.put("cmd", 7);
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
