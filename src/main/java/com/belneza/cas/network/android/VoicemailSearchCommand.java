/*
 * Builds a batch of JSON requests for a CAS server that ends with a voicemail summary query, sends
 * it, and filters the returned voicemail rows against a search string. searchForVoicemail
 * normalizes the search text and picks a matching mode. It then builds the batch with
 * createCommand and calls start, and run passes the batch to ProcessCAS.runFG with this object as
 * the callback. onSuccess finds the "vm"/"get-msgs-summaries" reply, maps column names to
 * positions, builds VoicemailEntry objects and keeps those that matchVoicemail accepts. The static
 * helpers reduce phone numbers to dialable characters so that numeric searches compare digits
 * only.
 */
package com.belneza.cas.network.android;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command that can search for all voicemail from a particular caller
 * 
 */
public final class VoicemailSearchCommand extends NetworkCommand {
	/**
	 * Set by searchForVoicemail and read by run, onSuccess and onFailure, so searchForVoicemail
	 * must run before the command starts.
	 */
	protected ISessionHost mHost;
	protected ICASResponseListener mListener;
	/**
	 * Symbol indicating a pause in-between DTMF characters.
	 */
	public static final char PAUSE = ',';

	/**
	 * Symbol indicating a wait for a user response.
	 */
	public static final char WAIT = ';';

	/**
	 * The request batch built once by createCommand; run serializes it with toString.
	 */
	private JSONArray mCommands;
	private String mSearchString;
	/**
	 * True when the search text is null or blank, in which case every voicemail row is kept.
	 */
	private boolean mSearchAll;
	/**
	 * True when the search text holds only dialable characters, which enables matching on the
	 * sender's canonical number.
	 */
	private boolean mIsPhoneNumberSearch;
	
	/**
	 * Constructs a VoicemailSearch command
	 */
	public VoicemailSearchCommand() {
	}
	
	/**
	 * Queues up a request for voicemail. 
	 * @param host 				Host providing logging and message id services.
	 * @param listener 			Any response listener.
	 * @param searchString 		Search string.
	 */
	public void searchForVoicemail(ISessionHost host, ICASResponseListener listener, String searchString) {
		mHost = host;
		mListener = listener;
		// Lowercasing here pairs with the lowercasing of sender names in
		// matchVoicemailBySenderName, so name matching ignores case.
		mSearchString = (searchString == null ? null : searchString.trim().toLowerCase());
		mSearchAll = (mSearchString == null || mSearchString.length() == 0);
		// formatPhoneNumber leaves the text unchanged only if it is already pure dialable
		// characters: "5551234" stays equal, while "555 1234" becomes "5551234" and is not treated
		// as a number search.
		mIsPhoneNumberSearch = !mSearchAll && mSearchString.equals(VoicemailSearchCommand.formatPhoneNumber(mSearchString));
		
		// If the batch cannot be built, the error is logged and the method returns before start,
		// so no request is sent.
		try {
			mCommands = this.createCommand();
		}
		catch (Exception e) {
			host.getLogger().e("VoicemailSearchCommand.searchForVoicemail()", "Exception when making JSON command. mCommands='"+ mCommands +"' e="+ e);
			return;
		}
		this.start();
	}	
	@Override
	public void run() {
		mHost.getLogger().d("VoicemailSearchCommand.run()", "mCommand="+ mCommands.toString());
		ProcessCAS.runFG(mHost,this,mCommands.toString());
	}
	
	@Override
	public void onSuccess(JSONObject json) {
		// Results that arrive while the command is aborting are dropped without notifying the
		// listener.
		if (!this.isAborting()) {
			JSONArray array;
			JSONObject response;
			try {
				CASResult cmdResponse = new CASResult();
				cmdResponse.put("cmd", 17);
				// Stays -7 unless the reply array contains a vm summary reply, in which case it
				// becomes 0.
				int status = -7;				
				array = json.getJSONArray("array");
				for (int index = 0; index < array.length(); index++) {
					response = array.getJSONObject(index);
					String topic = response.getString("topic");
					String message = response.getString("message");
					if ("vm".equalsIgnoreCase(topic) &&
					    "get-msgs-summaries".equalsIgnoreCase(message)) {
						// If the response is bad, this will throw an error
						// Otherwise, it will do nothing
						throwCASExceptionOnError(response, mHost.getLogger());
						Vector vmRecords = new Vector();
						// names() and toJSONArray(names) use the same key order, so position i in
						// names locates the matching value in vals.
						JSONArray names = response.names();
						int rvalIndex = 0;
						int vmIndex = 0;
						for (int i = 0; i < names.length(); ++i) {
							String name = names.getString(i);
							if (name.equalsIgnoreCase("response"))
								rvalIndex = i;
							if (name.equalsIgnoreCase("vm-messages"))
								vmIndex = i;
						}
						JSONArray vals = response.toJSONArray(names);
						// A "response" value of 0 is required before any rows are read; otherwise
						// vmRecords goes out empty but status is still set to 0.
						if (vals.getInt(rvalIndex) == 0) {
							JSONArray vmVM = vals.getJSONArray(vmIndex);
							// Row 0 of "vm-messages" is a header of column names; the data rows
							// start at index 1.
							names = vmVM.getJSONArray(0);
							int msg_idIndex = 0;
							int dur_msecIndex = 0;
							int vm_folderIndex = 0;
							int rcvd_timestampIndex = 0;
							int sender_nameIndex = 0;
							int sender_numberIndex = 0;
							int sender_canonicalIndex = 0;
							int msg_flagsIndex = 0;
							int subjectIndex = 0;
							// Any column not found in the header leaves its index at 0, so that
							// field is read from the first column.
							for (int i = 0; i < names.length(); ++i) {
								String name = names.getString(i);
								if (name.equalsIgnoreCase("msg-id"))
									msg_idIndex = i;
								else if (name.equalsIgnoreCase("dur-msec"))
									dur_msecIndex = i;
								else if (name.equalsIgnoreCase("vm-folder"))
									vm_folderIndex = i;
								else if (name.equalsIgnoreCase("rcvd-timestamp"))
									rcvd_timestampIndex = i;
								else if (name.equalsIgnoreCase("sender-name"))
									sender_nameIndex = i;
								else if (name.equalsIgnoreCase("sender-number"))
									sender_numberIndex = i;
								else if (name.equalsIgnoreCase("sender-canonical"))
									sender_canonicalIndex = i;
								else if (name.equalsIgnoreCase("msg-flags"))
									msg_flagsIndex = i;
								else if (name.equalsIgnoreCase("subject"))
									subjectIndex = i;
							}
							for (int i = 1; i < vmVM.length(); ++i) {
								JSONArray vmVals = vmVM.getJSONArray(i);
								String msg_id = vmVals.getString(msg_idIndex);
								String rcvdTstamp = getAppleTime(vmVals.getLong(rcvd_timestampIndex));
								String duration = " "+ getDuration(vmVals.getLong(dur_msecIndex));
								int msg_flags = vmVals.getInt(msg_flagsIndex);
								String senderFolder = vmVals.getString(vm_folderIndex);
								String senderName = vmVals.getString(sender_nameIndex);
								String senderNumber = vmVals.getString(sender_numberIndex);
								String senderCanonicalNumber = vmVals.getString(sender_canonicalIndex);
								String subject = vmVals.getString(subjectIndex);
								VoicemailCommand.VoicemailEntry vm = new VoicemailCommand.VoicemailEntry(msg_id,
										 rcvdTstamp,
										 duration,
										 msg_flags,
										 senderFolder,
										 senderName,
										 senderNumber,
										 senderCanonicalNumber,
										 subject);
								// matchVoicemail itself appends accepted entries to vmRecords.
								if (!this.matchVoicemail(vmRecords, vm))
								{}
							}
						}
						cmdResponse.put("vmRecords", vmRecords);		
						status = 0;
					} 
				}
				cmdResponse.put("cmdStatus", status);
				mListener.commandResponseSuccess(cmdResponse);				
			} catch (CASException e) {
				mListener.commandResponseFail(e);
			} catch (Exception e) {
				mListener.commandResponseFail(new CASException(e));
			}	
		}
	}
	
	@Override
	public void onFailure(CASException e) {
		// Like onSuccess, this stays silent while aborting.
		if (!this.isAborting()) {
			mListener.commandResponseFail(e);
		}
	}
	
	/**
	 * The batch holds, in order: config get-active-chm; a system config request, only when there
	 * is an active session with a userDn; config get-server-version; tel get-ext-props; vm
	 * get-online; and vm get-msgs-summaries. Each entry takes its own getSequenceID value.
	 */
	private JSONArray createCommand() throws JSONException {
		String clientID = mHost.getClientID();
		JSONArray commandBatch = new JSONArray();
		{
		JSONObject obj = new JSONObject();

		obj.put("topic", "config"); 
		obj.put("message", "get-active-chm");  
		obj.put("self-identification", clientID);  
		obj.put("timestamp", getTimestamp());  
		obj.put("sequence-id", mHost.getSequenceID());  
		commandBatch.put(obj);
		}

		// The system config entry carries four actions, each keyed by the session's UserDN: list
		// ExternalExtension, then read DNFollowDestination, User and Mailbox.
		if (mHost.getActiveSession() != null)
		{
			String DN = mHost.getActiveSession().userDn;
			if (DN != null) // sanity
			{
				{
				JSONObject obj = new JSONObject();

				JSONArray actions = new JSONArray();
				{
				JSONObject a1 = new JSONObject();

				JSONObject k1 = new JSONObject();
				k1.put("UserDN", DN);
				a1.put("key",k1);
				a1.put("action","list");
				a1.put("object","ExternalExtension");
				actions.put(a1);
				}
				{
				JSONObject a2 = new JSONObject();
				JSONObject k2 = new JSONObject();
				k2.put("UserDN", DN);
				a2.put("key", k2);
				a2.put("action", "read");
				a2.put("object", "DNFollowDestination");
				actions.put(a2);
				}
				{
				JSONObject a3 = new JSONObject();
				JSONObject k3 = new JSONObject();
				k3.put("UserDN", DN);
				a3.put("key", k3);			
				a3.put("action", "read");
				a3.put("object", "User");
				actions.put(a3);
				}
				{
				JSONObject a4 = new JSONObject();
				JSONObject k4 = new JSONObject();
				k4.put("UserDN", DN);
				a4.put("key", k4);			
				a4.put("action", "read");
				a4.put("object", "Mailbox");
				actions.put(a4);
				}

				obj.put("topic", "system"); 
				obj.put("message", "config");  
				obj.put("actions", actions);  
				obj.put("self-identification", clientID);  
				obj.put("timestamp", getTimestamp());  
				obj.put("sequence-id", mHost.getSequenceID());  
				// The ticket is attached only when the session reports ABC as enabled.
				if (mHost.getActiveSession().isABCEnabled()) {obj.put("ticket",mHost.getActiveSession().abcTicketBase64Encoding());}
				commandBatch.put(obj);
				}
			}
	}

	{
	JSONObject obj = new JSONObject();

	obj.put("topic", "config"); 
	obj.put("message", "get-server-version");  
	obj.put("self-identification", clientID);  
	obj.put("timestamp", getTimestamp());  
	obj.put("sequence-id", mHost.getSequenceID());  

	commandBatch.put(obj);
	}


	{
	JSONObject obj = new JSONObject();

	obj.put("topic", "tel"); 
	obj.put("message", "get-ext-props");  
	obj.put("self-identification", clientID);  
	obj.put("timestamp", getTimestamp());  
	obj.put("sequence-id", mHost.getSequenceID());  

	commandBatch.put(obj);
	}


	{
	JSONObject obj = new JSONObject();

	obj.put("topic", "vm"); 
	obj.put("message", "get-online");  
	obj.put("self-identification", clientID);  
	obj.put("timestamp", getTimestamp());  
	obj.put("sequence-id", mHost.getSequenceID());  

	commandBatch.put(obj);
	}

	{
	// This summary request is the one onSuccess looks for by topic and message when it parses the
	// reply.
	JSONObject obj = new JSONObject();

	obj.put("topic", "vm");
	obj.put("message", "get-msgs-summaries");
	obj.put("vm-folder", 0);
	obj.put("forward", false);
	obj.put("self-identification", clientID);
	obj.put("timestamp", getTimestamp());
	obj.put("sequence-id", mHost.getSequenceID());

	commandBatch.put(obj);
	}
	return commandBatch;
}
	
	private boolean matchVoicemail(Vector voicemails,VoicemailCommand.VoicemailEntry vm)
	{
		// The checks short-circuit in this order: match-all, then number matching for number
		// searches, then name matching, which is also tried when a number search fails.
		boolean matched = this.mSearchAll ||
						 (this.mIsPhoneNumberSearch && this.matchVoicemailByNumber(vm)) ||
						 this.matchVoicemailBySenderName(vm);
		if (matched)
		{
			voicemails.addElement(vm);
		}
		return matched;
	}
	
	private boolean matchVoicemailByNumber(VoicemailCommand.VoicemailEntry vm)
	{
		// Matching is by substring after both sides are formatted, so a search of "1234" matches a
		// canonical number of "+15551234".
		String number = formatPhoneNumber(vm.getCallerCanonicalNumber());
		String searchNumber = formatPhoneNumber(this.mSearchString); 
		return (number != null && searchNumber != null && number.indexOf(searchNumber) > -1);
	}
	
	private boolean matchVoicemailBySenderName(VoicemailCommand.VoicemailEntry vm)
	{
		boolean matched = false;
		String name = vm.getCallerName();
		if (name != null)
		{
			// Each non-empty search word must be the start of some word in the sender name, and
			// the name must have at least as many words as the search. For example, "jo sm"
			// matches "John Smith", but "smith john x" does not, because that name has only two
			// words.
			String[] searchComps = this.mSearchString.split("\\s");
			String[] nameComps = name.toLowerCase().split("\\s");
			
			if (searchComps.length != 0 && nameComps.length >= searchComps.length)
			{
				matched = true;
				for (String term : searchComps)
				{
					if (term.length() > 0)
					{
						boolean foundInName = false;
						for (String nameComp : nameComps)
						{
							if (nameComp.startsWith(term))
							{
								foundInName = true;
								break;
							}
						}
						if (!foundInName)
						{
							matched = false;
							break;
						}
					}
				}
			}
		}
		return matched;
	}
	
    /**
     * Unlike isNonSeparator, this excludes the WAIT and PAUSE symbols, so formatPhoneNumber drops
     * them.
     */
    private static boolean isDialable(char c) {
        return ((c >= '0' && c <= '9') || (c == '*') ||
                (c == '#') || (c == '+'));
    }
	
    public static final boolean isNonSeparator(char c) {
        return ((c >= '0' && c <= '9') || (c == '*') ||
                (c == '#') || (c == '+') || (c == WAIT) || (c == PAUSE));
    }
    
    /**
     * Character.digit also accepts non-ASCII decimal digits and appends their numeric value, so
     * they come out as ASCII digits. All separators are removed: "(555) 123-4567" becomes
     * "5551234567".
     */
    private static String stripSeparators(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        int len = phoneNumber.length();
        StringBuffer ret = new StringBuffer(len);
        
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                ret.append(digit);
            } else if (isNonSeparator(c)) {
                ret.append(c);
            }
        }
        
        return ret.toString();
    }
    
	/**
	 * A null input returns null and an empty input returns empty; otherwise the stripped number is
	 * filtered again to dialable characters only.
	 */
	private static String formatPhoneNumber(String number) 
	{
		String phoneNumber = stripSeparators(number);
        if (phoneNumber != null && phoneNumber.length() > 0) {
            StringBuffer buf = new StringBuffer();
            int len = phoneNumber.length();
            for (int i = 0; i < len; i++) {
                char c = phoneNumber.charAt(i);
                if (isDialable(c))
                    buf.append(c);
            }
			phoneNumber = buf.toString();
        }
		return phoneNumber;
	}
}
