package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Normalize a phone number to canonical and easy display (user friendly) formats.
 */
// Callers invoke normalize(), which builds the command and starts the worker thread;
// the listener is called back from that thread with the response.
public class NormalizeCommand extends NetworkCommand {
	
	/**
	 * Response keys from result of CommandListener.commandResponseSuccess().
	 */
	public static final String	kNormalizeResponsePhoneNumber 		= "phoneNumber";
	public static final String  kNormalizeResponsePhoneNumberDisplay= "phoneNumberDisplay";
	public static final String  kNormalizeResponsePhoneNumbers      = "phoneNumbers"; // Vector of Hashtables, several fields

	/**
	 * Command defined error responses.
	 */
	public final static int kNormalizeStatusSuccess             		= 0;
	public final static int kNormalizeStatusNormalizationFail			= 101;

	private JSONArray  mCommands = null;
	private JSONObject mCommand = null;
	/** Command action fields */
	protected ICASResponseListener mListener = null;
	protected ISessionHost mHost = null;

	/**
	 * Normalizes one phone number. The request carries self-identification, timestamp and
	 * sequence-id. On a build error it logs and returns without starting the thread.
	 */
	public void normalize(ISessionHost host, ICASResponseListener listener, String phoneNumber)
	{
		mListener = listener;
		mHost = host;

		// Construct the command now so that errors are caught here.
		try {
			mCommand = new JSONObject();
			mCommand.put("topic", "phone-number");
			mCommand.put("message", "parse");
			mCommand.put("input", phoneNumber);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
		} catch (Exception e) {
			mHost.getLogger().e("NormalizeCommand.normalize(phoneNumber)", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
			return;
		}

		start();
	}

	// Builds one parse command per phone number.
	public void normalize(ISessionHost host, ICASResponseListener listener, Vector phoneNumbers)
	{
		mListener = listener;
		mHost = host;

		// Construct the command now so that errors are caught here.
		mCommands = new JSONArray();
		try {
			// Each entry must be a String; any other type makes the cast throw, which is logged,
			// and the thread is not started. An empty Vector produces an empty array.
			for (int i = 0; i < phoneNumbers.size(); ++i)
			{
				String	phoneNumber = (String)phoneNumbers.elementAt(i);
				
				// Unlike the single-number request, these entries carry no self-identification,
				// timestamp or sequence-id.
				JSONObject mCommand = new JSONObject();
				mCommand.put("topic", "phone-number");
		        mCommand.put("message", "parse");
		        mCommand.put("input", phoneNumber);
		        
				mCommands.put(mCommand);
			}
		} catch (Exception e) {
			mHost.getLogger().e("NormalizeCommand.normalize(phoneNumbers)", "Exception when making JSON command. mCommands='" + mCommands.toString() + "' e=" + e.toString());
			return;
		}

		start();
	}

	/**
	 * Called by start() to make connections (implements Runnable interface).
	 */
	public void run()
	{
		if( mCommands == null && mCommand == null )
		{
			throw new CASException("Bug! mCommand and mCommands are null.");
		}
		
		if( mHost == null)
		{
			throw new CASException("mHost is null.");
		}

		// Contact server to process the CAS command.
		String commandText = (mCommands != null) ? mCommands.toString() : mCommand.toString();
		mHost.getLogger().d("NormalizeCommand.run()", "mCommands=" + commandText);
		// The whole list goes out as one JSON array in a single request.
		ProcessCAS.runFG(mHost, this, commandText);
	}

	/**
	 * Called by ProcessCAS to report network response success.
	 */
	public void onSuccess(JSONObject CASResponse) {
		if (isAborting()) {
			return;
		}

		mHost.getLogger().d("NormalizeCommand.onSuccess()", "CASResponse=" + CASResponse.toString());

		// true when the response holds an "array" of results
		Boolean singleton = true;

		CASResult cmdResponse = new CASResult();

		cmdResponse.put(kCmdResponseCommand, kCmdNormalize);
		// 0 is also the value of kNormalizeStatusSuccess.
		cmdResponse.put(kCmdResponseStatus, kCASSuccessReturn); // default 

		// getJSONArray throws when "array" is missing or is not an array, and that selects the
		// single-result branch.
		try {
			CASResponse.getJSONArray("array");
		} catch(Exception e) {
			singleton = false;
		}
		
		try {
			if( singleton )
			{
				// process multiple phone numbers
				JSONArray  results = CASResponse.getJSONArray("array");
				
				Vector	phoneNumbers = new Vector();

				// Results are read in order. Entries whose topic and message are not
				// phone-number/parse are skipped, so the output Vector can be shorter than the
				// input and positions need not line up.
				for (int i = 0; i < results.length(); i++)
				{
					JSONObject  result = results.getJSONObject(i);
					int			response = result.getInt("response");
				
					if( response == 0 )
					{
						String	topic   = result.getString("topic");
						String  message = result.getString("message");
	
						if (topic.equals("phone-number") &&	message.equals("parse"))
						{
							Hashtable  kv = new Hashtable();
							String     key;
							
							key = "tac-plus-canonical";
							// A missing key yields an empty string rather than a failure.
							String phoneNumber = result.has(key) ? result.getString(key) : "";
							kv.put(NormalizeCommand.kNormalizeResponsePhoneNumber, phoneNumber);
							
							// In the array form the display text comes from "canonical", while the
							// single form below reads "displayable".
							key = "canonical";
							phoneNumber = result.has(key) ? result.getString(key) : "";
							kv.put(NormalizeCommand.kNormalizeResponsePhoneNumberDisplay, phoneNumber);

							phoneNumbers.addElement(kv);
						}
					}
					else
					{
						// If a negative code is found, this throws and the whole batch fails with
						// no partial list. Otherwise the entry is simply left out.
						throwCASExceptionOnError(result, mHost.getLogger());
					}
				}

				cmdResponse.put(NormalizeCommand.kNormalizeResponsePhoneNumbers, phoneNumbers);			
				
			}
			else // singleton
			{
				int  response = CASResponse.getInt("response");
	
				if( response == 0 )
				{
					String topic = CASResponse.getString("topic");
					String message = CASResponse.getString("message");
	
					if (topic.equals("phone-number") &&	message.equals("parse"))
					{
						String key = "tac-plus-canonical";
						String phoneNumber = CASResponse.has(key) ? CASResponse.getString(key) : "";
						cmdResponse.put(NormalizeCommand.kNormalizeResponsePhoneNumber, phoneNumber);
	
						key = "displayable";
						phoneNumber = CASResponse.has(key) ? CASResponse.getString(key) : "";
						cmdResponse.put(NormalizeCommand.kNormalizeResponsePhoneNumberDisplay, phoneNumber);
					}
				}
				else
				{
					// If this does not throw, success is reported without the phone number keys.
					throwCASExceptionOnError(CASResponse, mHost.getLogger());
				}
			}
		} catch (CASException e) {
			// CASExceptions pass through unchanged. Any other exception, such as one from a
			// missing field, is wrapped.
			mListener.commandResponseFail(e);
			return;
		} catch (Exception e) {
			mListener.commandResponseFail(new CASException(e));
			return;
		}

		mHost.getLogger().d("NormalizeCommand.onSuccess()", "cmdResponse=" + cmdResponse.toString());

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
