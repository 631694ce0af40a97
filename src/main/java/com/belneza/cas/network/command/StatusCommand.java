/*
 * Asks the server for the user's overall status in one batched request and merges the replies into
 * a single CASResult. getStatus builds a JSON array of sub-commands: active CHM, a system config
 * block of list and read actions keyed by the session's user DN, server version, extension
 * properties and mailbox online state. start() then leads to run(), which sends the whole array
 * through ProcessCAS.runFG. onSuccess matches each reply by topic and message, skips everything
 * while aborting, and turns any parse error into the listener's failure callback.
 */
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

public class StatusCommand extends NetworkCommand
{
	private JSONArray mCommands;

	public final static int kStatusStatusSuccess		            = 0;
	/**
	 * An action error with this value is not a failure for the follow destination read; onSuccess
	 * treats it as having no external destination.
	 */
	public final static int kStatusStatusFailure		            = -7;
	public final static int kStatusReturnValExternalVM	            = 1;
	public final static int kStatusReturnValExtensionOnly           = 2;

	/**
	 * Replaces cmdStatus when the User read reports MCMAllowed false, but the result is still
	 * delivered through commandResponseSuccess.
	 */
	public static final int kStatusNoMobileAccess                   = 201;

	public final static int kStatusResponseCHMStandard            = 0;
	public final static int kStatusResponseCHMInAMeeting          = 1;
	public final static int kStatusResponseCHMOutOfOffice         = 2;
	public final static int kStatusResponseCHMExtendedAbsense     = 3;
	public final static int kStatusResponseCHMCustom              = 4;

	public final static String kStatusResponseMobileDN             = "mobileDN";
	public final static String kStatusResponsePrimaryNumber        = "priNumber";
	public final static String kStatusResponseEmailAddress         = "EmailAddress";

	public final static String kStatusResponseUseExternalAssignment = "useExtAssn";
	public final static String kStatusResponseExternalVM			= "externalVM";
	public final static String kStatusResponseExternalNumber        = "extNumber";
	public final static String kStatusResponseExtensionOnly         = "extOnly";

	public final static String kStatusResponseCurrentMode           = "CurrentMode";
	public final static String kStatusResponseAllowExternalAssignment = "AllowExternalAssignment";
	public final static String kStatusResponseCHM                   = "CHM";
	public final static String kStatusResponseEAList                = "EAList";
	public final static String kStatusResponseEAName                = "name";
	public final static String kStatusResponseEANumber              = "number";
	public final static String kStatusResponseEADisplayNumber       = "displayNumber";
	public final static String kStatusResponseServerBuild           = "serverBuild";
	public final static String kStatusResponseServerProduct         = "serverProduct";
	public final static String kStatusResponseServerCompat          = "serverCompat";
	public final static String kStatusResponseAddressID             = "AddressID";

	public final static String kStatusResponseUnheardVoicemails     = "unheardVM";
	public final static String kStatusResponseMissedCalls           = "missedCalls";
	public final static String kStatusResponseMailboxOnline         = "MailboxOnline";

	
	protected ICASResponseListener mListener 	    = null;
	protected ISessionHost mHost					= null;
	
/*	Sets the listener that will be called with the response */

	public void getStatus(ISessionHost host,ICASResponseListener listener)
	{
		// Passing null leaves out the DirectoryEntry read, so EmailAddress is never added to the
		// result.
		getStatus(host, listener, null);
	}

	public void getStatus(ISessionHost host,ICASResponseListener listener, String addressID)
	{
		// Both fields are stored before the try block, so the catch can log through mHost and
		// run() and the callbacks can use them.
		mListener 		= listener;
		mHost 			= host;

		try {

			// JSON structure with sub-commands
			mCommands = new JSONArray();
			JSONObject mCommand;

			mCommand = new JSONObject();
			mCommand.put("topic", "config");
			mCommand.put("message", "get-active-chm");
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
	        mCommands.put(mCommand);

	        // With no active session, or with a null userDn, the system config block is left out.
	        // The request then holds four sub-commands, and the EA list, primary number, external
	        // assignment and related keys are missing from the result.
	        if (host.getActiveSession()!=null)
	        {
	        	String DN = host.getActiveSession().userDn;
	        	if (DN!=null)
	        	{
		            mCommand = new JSONObject();
					JSONArray actions = new JSONArray();

					JSONObject action1 = new JSONObject();
					JSONObject userDN1 = new JSONObject();
					userDN1.put("UserDN", DN);
					action1.put("key", userDN1);
					action1.put("action", "list");
					action1.put("object", "ExternalExtension");
					
					JSONObject action2 = new JSONObject();
					JSONObject userDN2 = new JSONObject();
					userDN2.put("UserDN", DN);
					action2.put("key", userDN2);
					action2.put("action", "read");
					action2.put("object", "DNFollowDestination");
					
					JSONObject action3 = new JSONObject();
					JSONObject userDN3 = new JSONObject();
					userDN3.put("UserDN", DN);
					action3.put("key", userDN3);
					action3.put("action", "read");
					action3.put("object", "User");
					
					JSONObject action4 = new JSONObject();
					JSONObject userDN4 = new JSONObject();
					userDN4.put("UserDN", DN);
					action4.put("key", userDN4);
					action4.put("action", "read");
					action4.put("object", "Mailbox");
					
					JSONObject action5 = null;
					// The DirectoryEntry read is keyed by AddressID rather than UserDN. It is
					// appended last, which makes it the fifth result.
					if(addressID != null){
						action5 = new JSONObject();
						JSONObject aID = new JSONObject();
						aID.put("AddressID", addressID);
						action5.put("key", aID);
						action5.put("action", "read");
						action5.put("object", "DirectoryEntry");
					}
			
					// onSuccess reads the system config results by position, so this order must
					// match it: 0 lists ExternalExtension, 1 reads DNFollowDestination, 2 reads
					// User, 3 reads Mailbox, and 4 reads DirectoryEntry when present.
					actions.put(action1);
					actions.put(action2);
					actions.put(action3);
					actions.put(action4);
					if(action5 != null)
						actions.put(action5);
					
					mCommand.put("topic", "system");
					mCommand.put("message", "config");
					mCommand.put("actions", actions);
					mCommand.put("self-identification", host.getClientID());
					mCommand.put("timestamp", NetworkCommand.getTimestamp());
					mCommand.put("sequence-id", host.getSequenceID());
					if(host.getActiveSession().isABCEnabled())	
						mCommand.put("ticket", host.getActiveSession().abcTicketBase64Encoding());
		            mCommands.put(mCommand);
	        	}
	        }	                	

	        
	        mCommand = new JSONObject();
			mCommand.put("topic", "config");
			mCommand.put("message", "get-server-version");
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
	        mCommands.put(mCommand);
                
	        mCommand = new JSONObject();
			mCommand.put("topic", "tel");
			mCommand.put("message", "get-ext-props");
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
	        mCommands.put(mCommand);
		
	        
	        mCommand = new JSONObject();
			mCommand.put("topic", "vm");
			mCommand.put("message", "get-online");
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", NetworkCommand.getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID());
	        mCommands.put(mCommand);

	            
				
		} catch (Exception e) {
			// The commands may hold the session ticket, so only their count is logged
			mHost.getLogger().e("StatusCommand.getStatus()","Failed to build JSON. commands="+(mCommands == null ? 0 : mCommands.length())+" e="+e);
			// Returning here skips start(), so no request is sent and the listener never gets a
			// callback.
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
		// The commands may hold the session ticket, so only their count is logged
		mHost.getLogger().d("StatusCommand.run()", "commands="+mCommands.length());
		
		// Run in the foreground
		ProcessCAS.runFG(mHost,this,mCommands.toString());
		
	}

	
	

	public void onSuccess(JSONObject CASResponse)
	{
		if (!isAborting())
		{
			mHost.getLogger().d("StatusCommand.onSuccess()", "CASResponse="+CASResponse.toString());
			
			CASResult cmdResponse = new CASResult();
			// cmd 2 and status 0 are set first. kStatusNoMobileAccess can later replace the
			// status, and further keys are added as each reply is parsed.
			cmdResponse.put("cmd", 2);
			cmdResponse.put("cmdStatus", kStatusStatusSuccess);
			
			try {
				// Get array of responses and merge them into a single result
				JSONArray results = CASResponse.getJSONArray("array");

				// Replies are matched by topic and message, ignoring case, not by their position.
				// A key set by a later reply overwrites the same key set by an earlier one.
				for (int i = 0; i < results.length(); i++) {
					JSONObject result = results.getJSONObject(i);
					String topic = result.getString("topic");
					String message = result.getString("message");

					if (topic.equalsIgnoreCase("config")) {
						if (message.equalsIgnoreCase("get-active-chm")) {
							int mode = result.getInt("mode");
							cmdResponse.put(kStatusResponseCHM, mode);
						} else if (message.equalsIgnoreCase("get-server-version")) {
							String serverBuild = result.getString("version");
							String serverProduct = result.getString("product");
							cmdResponse.put(kStatusResponseServerBuild, serverBuild);
							cmdResponse.put(kStatusResponseServerProduct, serverProduct);
						}
					} else if (topic.equalsIgnoreCase("tel")) {
						// Any tel reply sets both counters and the permission flags, whatever its
						// message.
						int unheardVoicemails = 0;
						int missedCalls = 0;
						JSONObject extStatus = result.getJSONObject("ext-status");
						if (extStatus!=null) {
							unheardVoicemails = extStatus.getInt("unheard-msgs");
							missedCalls = extStatus.getInt("missed-calls");
						}
						cmdResponse.put(kStatusResponseUnheardVoicemails, unheardVoicemails);
						cmdResponse.put(kStatusResponseMissedCalls, missedCalls);
						JSONObject extProps = result.getJSONObject("ext-props");
						if (extProps!=null) {
							int actions = extProps.getInt("actions");
							// To change CHM, the user is required to have permission to do so. 
                            boolean allowChangeOwnCHMode = true;
							// Example: actions 0x4400 makes both flags true, 0x0400 gives
							// CurrentMode false and AllowExternalAssignment true, and 0x4000 gives
							// the reverse. The change permission is stored under
							// kStatusResponseCurrentMode.
							allowChangeOwnCHMode = ((actions & 0x4000) == 0x4000);
							// If a configurable permission says they can allow set an external number to ring in place of a desk phone.
							boolean allowExternalAssignment = ((actions & 0x400) == 0x400);
							cmdResponse.put(kStatusResponseCurrentMode, allowChangeOwnCHMode);
							cmdResponse.put(kStatusResponseAllowExternalAssignment, allowExternalAssignment );
						}
					} else if (topic.equalsIgnoreCase("vm")) {
						if (message.equalsIgnoreCase("get-online")) {
							boolean mailboxOnline = result.getBoolean("online");
							cmdResponse.put(kStatusResponseMailboxOnline, mailboxOnline);
						}

					} else if (topic.equalsIgnoreCase("system")) {
						// A non-zero response value skips the whole system block, so its keys are
						// left out of the result and nothing fails.
						if (message.equalsIgnoreCase("config") && result.getInt("response")==0) {
							JSONObject systemConfigResponse = result.getJSONObject("system.config.response");
							JSONArray resultsArray = systemConfigResponse.getJSONArray("results");
							
							JSONObject action1 = resultsArray.getJSONObject(0);
							if (action1!=null) {
								mHost.getLogger().d("StatusCommand.onSuccess()", "action1="+action1.toString());
								if (action1.getInt("error")==0) {
									int count = action1.getInt("count");
									JSONArray rowset = action1.getJSONArray("rowset");
									
									// Row 0 of the rowset holds column names, and rows 1 to count
									// hold data. Example: keys [UserDN, PSTNAnyphoneNumber,
									// PSTNAnyphoneLabel] give a number index of 1 and a label
									// index of 2, and a count of 2 reads rows 1 and 2. A column
									// name that is not found leaves its index at 0.
									JSONArray keys = rowset.getJSONArray(0);
									int phoneNumberIndex = 0, phoneLabelIndex = 0;
									
									for (int j = 0; j < keys.length(); j++) {
										String key = keys.getString(j);
										if(key.equals("PSTNAnyphoneNumber")) {
											phoneNumberIndex = j;
										} else if(key.equals("PSTNAnyphoneLabel")) {
											phoneLabelIndex = j;
										}
									}
									
									Vector eaValues = new Vector();
									for(int k = 0; k < count; k++){
										JSONArray ea = rowset.getJSONArray(k + 1);
										mHost.getLogger().d("StatusCommand.onSuccess()", "ea="+ea.toString());
										
										Hashtable eal = new Hashtable();
										String phoneNumber = ea.getString(phoneNumberIndex);
										String phoneLabel = ea.getString(phoneLabelIndex);
										// A row is dropped if its number or label is empty or is
										// the literal text null. The list can therefore be shorter
										// than count, or empty, and each kept row becomes a
										// Hashtable holding name and number.
										if(phoneNumber.equals("") == false && phoneNumber.equals("null") == false &&
											phoneLabel.equals("") == false && phoneLabel.equals("null") == false) {
												
											eal.put(kStatusResponseEAName, phoneLabel);
											eal.put(kStatusResponseEANumber, phoneNumber);
											eaValues.addElement(eal);
										}
									}
									cmdResponse.put(kStatusResponseEAList, eaValues);
	
								} else {
									// A non-zero error goes to throwCASExceptionOnError. Any
									// CASException it raises is caught below and sent to
									// commandResponseFail, and the partial result is discarded.
									throwCASExceptionOnError(action1,mHost.getLogger());
								}
							}
							
							JSONObject action2 = resultsArray.getJSONObject(1);
							if (action2!=null) {
								mHost.getLogger().d("StatusCommand.onSuccess()", "action2="+action2.toString());
								if (action2.getInt("error")==0) {
									JSONObject values = action2.getJSONObject("values");
									String externalNumber = values.getString("PSTNAnyphoneNumber");
									boolean useExternalAssignment = false;
									// PSTNAnyphoneInUse may be JSON null, in which case useExtAssn
									// stays false.
									if(values.isNull("PSTNAnyphoneInUse") == false)
										useExternalAssignment = values.getBoolean("PSTNAnyphoneInUse");
									cmdResponse.put(kStatusResponseUseExternalAssignment, useExternalAssignment);
									cmdResponse.put(kStatusResponseExternalNumber, externalNumber);
								} else if(action2.getInt("error") == kStatusStatusFailure){
									cmdResponse.put(kStatusResponseUseExternalAssignment, false);
									cmdResponse.put(kStatusResponseExternalNumber, "");
								} else {
									throwCASExceptionOnError(action2,mHost.getLogger());
								}
							}
							
							JSONObject action3 = resultsArray.getJSONObject(2);
							if (action3!=null) {
								mHost.getLogger().d("StatusCommand.onSuccess()", "action3="+action3.toString());
								if (action3.getInt("error")==0) {
									JSONObject values = action3.getJSONObject("values");
									boolean mcmAllowed = values.getBoolean("MCMAllowed");
									int licenseType = values.getInt("LicenseTypeID");
									String primaryNumber = values.getString("UserDN");
									String addressID = values.getString("AddressID");
									// Starting from the text null means that a missing SIPServerID
									// and one that reads as null both give externalVM false.
									String sipServerID = "null";
									if(values.has("SIPServerID")) {
										sipServerID = values.getString("SIPServerID");
									}

									cmdResponse.put(kStatusResponseExternalVM, !sipServerID.equals("null"));
									if(!mcmAllowed){
										cmdResponse.put("cmdStatus", kStatusNoMobileAccess );
									}
									// LicenseTypeID 2 sets extOnly to true; any other value sets
									// it to false.
									cmdResponse.put(kStatusResponseExtensionOnly ,(licenseType == 2) ? true : false);
									cmdResponse.put(kStatusResponsePrimaryNumber, primaryNumber);
									cmdResponse.put(kStatusResponseAddressID,addressID);
									
									

									// May have a mobile DN key if it has been set.
									if(values.has("MobileDN")) {
										String mobileDN = values.getString("MobileDN");
										cmdResponse.put(kStatusResponseMobileDN, mobileDN);
									}
								}else{
									throwCASExceptionOnError(action3,mHost.getLogger());
								}
							}
							
							// The Mailbox read result is only logged; none of it goes into the
							// result.
							JSONObject action4 = resultsArray.getJSONObject(3);
							if (action4!=null) {
								mHost.getLogger().d("StatusCommand.onSuccess()", "action4="+action4.toString());
							}
							
							// Handle 5th element (for Directory Entry)
							if(resultsArray.length() > 4){
								// This fifth result exists only when getStatus was given an
								// address ID, so the length check keeps replies without it from
								// failing.
								JSONObject action5 = resultsArray.getJSONObject(4);
								if (action5!=null) {
									mHost.getLogger().d("StatusCommand.onSuccess()", "action5="+action5.toString());
									if (action5.getInt("error")==0) {
										JSONObject values = action5.getJSONObject("values");
										String emailAddress = values.getString("EmailAddress");
										cmdResponse.put(kStatusResponseEmailAddress, emailAddress);
									} else {
										throwCASExceptionOnError(action5,mHost.getLogger());
									}
								}
							}
						}
					}
				}
			} catch (CASException e) {
				mListener.commandResponseFail(e);
				return;
			} catch (Exception e) {
				// Any other exception, such as a missing key or index in the reply, is wrapped in
				// a CASException. The listener then gets one failure type and no success.
				mListener.commandResponseFail(new CASException(e));
				return;
			}
		
			mHost.getLogger().d("StatusCommand.onSuccess()", "cmdResponse="+cmdResponse.toString());
			// Reached only when every reply parsed without an exception; cmdStatus is then 0 or
			// kStatusNoMobileAccess.
			mListener.commandResponseSuccess(cmdResponse);
		}
	}

	public void onFailure(CASException e)
	{
		if (!isAborting())
		{
			// Failures reported by ProcessCAS arrive here and are passed on unchanged, unless the
			// command is aborting.
			mListener.commandResponseFail(e);
		}
	}
	
}
