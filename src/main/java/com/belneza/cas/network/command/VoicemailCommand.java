/*
 * Requests voicemail records from the CAS service and turns the reply into VoicemailEntry objects.
 * getVoicemail stores the host and listener, builds a "get-msgs" JSON request and calls start().
 * run() then sends the serialized request through ProcessCAS.runFG, with this object as the
 * callback target. onSuccess reads a header row of field names followed by value rows, builds one
 * entry per row, and hands the listener a CASResult with cmd 3 and a Vector under "vmRecords".
 * onFailure forwards the exception, and neither callback reaches the listener once isAborting() is
 * true.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailCommand extends NetworkCommand
{
	public static final int kVoicemailStatusSuccess				= 0;
	public static final int kVoicemailRetryCount				= 2;
	public static final int kVoicemailFolderNew					= 0x00;
	public static final int kVoicemailFolderSaved				= 0x01;
	public static final int kVoicemailFolderSent				= 0x02;
	public static final int kVoicemailFolderDeleted				= 0x03;
	/**
	 * As a Java int this literal has all 32 bits set, so its value is -1.
	 */
	public static final int kVoicemailFolderAny					= 0xFFFFFFFF;
	public static final int kTotalVoicemailRecFields			= 7;
	public static final String kVoicemailResponseRecords		= "vmRecords";
	public static final String kVoicemailRecName				= "vmRecName";
	public static final String kVoicemailRecPhoneNumber			= "vmRecPhNumber";
	public static final String kVoicemailRecPhoneNumCanonical	= "vmRecPhNumCanonical";
	public static final String kVoicemailRecAppleTime			= "vmRecAppleTime";
	public static final String kVoicemailRecDuration			= "vmRecDur";
	public static final String kVoicemailRecMessageID			= "vmRecMsgID";
	public static final String kVoicemailRecFolder				= "vmFolder";
	public static final String kVoicemailRecFlags				= "vmRecFlags";
	public static final String kVoicemailRecSubject				= "vmSubject";
	/**
	 * The flag values are separate bits, so a record's flags combine them with OR and are tested
	 * with AND; for example flags 0x0003 means heard and urgent, and 0x0003 &
	 * kVoicemailFlagsPrivate is 0.
	 */
	public static final int kVoicemailFlagsHeard				= 0x0001;
	public static final int kVoicemailFlagsUrgent				= 0x0002;
	public static final int kVoicemailFlagsExternOrigin			= 0x0004;
	public static final int kVoicemailFlagsBroadcast			= 0x0008;
	public static final int kVoicemailFlagsAutoForward			= 0x0010;
	public static final int kVoicemailFlagsPrivate				= 0x0020;

	/**
	 * Set by getVoicemail and read by run, onSuccess and onFailure, so getVoicemail must be called
	 * first; each call replaces the previous listener, host and request.
	 */
	protected ICASResponseListener mListener;
	protected ISessionHost mHost;

	private JSONObject mCommand;

	/**
	 * Holds one parsed voicemail row; every field is set once in the constructor and afterwards
	 * only read through the getters.
	 */
	public final static class VoicemailEntry
	{
		private String mMsgId;
		private String mTime;
		private String mDuration;
		private int mFlags;
		private String mFolder;
		private String mCallerName;
		private String mCallerNumber;
		private String mCallerCanonicalNumber;
		private String mSubject;

		public VoicemailEntry(String msgId,String time,
			String duration,int flags,String folder,
			String callerName,String callerNumber,
			String callerCanonicalNumber,String subject)
		{
			mMsgId						= msgId;
			mTime						= time;
			mDuration					= duration;
			mFlags						= flags;
			mFolder						= folder;
			mCallerName					= callerName;
			mCallerNumber				= callerNumber;
			mCallerCanonicalNumber		= callerCanonicalNumber;
			mSubject					= subject;
		}
		
		public String getMsgId()
			{ return(mMsgId); }
		public String getTime()
			{ return(mTime); }
		public String getDuration()
			{ return(mDuration); }
		public int getFlags()
			{ return(mFlags); }
		public String getFolder()
			{ return(mFolder); }
		public String getCallerName()
			{ return(mCallerName); }
		public String getCallerNumber()
			{ return(mCallerNumber); }
		public String getCallerCanonicalNumber()
			{ return(mCallerCanonicalNumber); }
		public String getSubject()
			{ return(mSubject); }

		/**
		 * The canonical number is printed under the label callerNo2.
		 */
		public String toString()
		{
			return("VM[id=" + getMsgId() + ", time=" + getTime() + ", dur=" + getDuration() +
				", flags=" + getFlags() + ", folder=" + getFolder() + 
				", callerName=" + getCallerName() + ", callerNum=" + getCallerNumber() + 
				", callerNo2=" + getCallerCanonicalNumber() + ", subject=" + getSubject() + "]");
		}
	}

	public VoicemailCommand()
	{
		super();
	}

	/**
	 * Uses the message ID "0" and otherwise behaves like the four-argument overload.
	 */
	public void getVoicemail(ISessionHost host,ICASResponseListener clientListener,int max)
	{
		getVoicemail(host, clientListener,"0", max);
	}

	/**
	 * The request always names folder kVoicemailFolderNew (0) and sets forward to false; only the
	 * message ID and max come from the arguments.
	 */
	public void getVoicemail(ISessionHost host,ICASResponseListener clientListener,String ID,int max)
	{
		mListener = clientListener;
		mHost = host;
		mCommand = new JSONObject();
		try
		{
			mCommand.put("topic","vm");
			mCommand.put("message", "get-msgs");
			mCommand.put("vm-folder", kVoicemailFolderNew );
			mCommand.put("msg-id", ID);
			mCommand.put("max", max);
			mCommand.put("forward", false);
			mCommand.put("self-identification", host.getClientID());
			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", host.getSequenceID() );
		}
		catch ( Exception e )
		{
			// Any exception while building, including one thrown by the host getters, is logged
			// and the method returns before start(), so no request is sent and the listener is
			// never called.
			mHost.getLogger().e( "VoicemailCommand.getVoicemail()", "Exception when making JSON command. mCommand='" + mCommand + "' e=" + e );
			return;
		}
		start();
	}

	/**
	 * Logs the request and hands its JSON text to ProcessCAS.runFG together with this command,
	 * whose onSuccess or onFailure receives the outcome.
	 */
	public void run()
	{
		mHost.getLogger().d( "VoicemailCommand.run()" , "mCommand=" + mCommand.toString() );
		ProcessCAS.runFG(mHost, this, mCommand.toString());	
	}

	public void onSuccess(JSONObject CASResponse)
	{
		if ( !isAborting() )
		{
			mHost.getLogger().d( "VoicemailCommand.onSuccess()", "result=" + CASResponse.toString() );

			// cmdStatus is 0 on every path through this method, even when the service reports a
			// non-zero response or parsing stops early.
			CASResult vmCmdResponse = new CASResult();
			vmCmdResponse.put("cmd", 3);
			vmCmdResponse.put("cmdStatus", 0);
			Vector vmRecords = new Vector();

			try
			{
				// names() and toJSONArray(names) list keys and values in the same order, so the
				// position of "response" and "vm-messages" in the names array is also their
				// position in the values array.
				JSONArray response_names = CASResponse.names();
				int	responseIndex = 0, vmVMArrayCloudIndex = 0;
				
				for (int i = 0; i < response_names.length(); ++i)
				{
					String keyName = response_names.getString(i);
				
					if ( keyName.equalsIgnoreCase( "response" ) )
						responseIndex = i;

					if ( keyName.equalsIgnoreCase( "vm-messages" ) )
						vmVMArrayCloudIndex = i;
				}

				JSONArray response_values = CASResponse.toJSONArray(response_names);

				// Records are parsed only when the response value is 0; any other value delivers
				// an empty Vector.
				if ( response_values.getInt(responseIndex) == 0 )
				{
					JSONArray vmVMArray = response_values.getJSONArray(vmVMArrayCloudIndex);
					// Row 0 of vm-messages is a header naming the columns, and each later row
					// holds one message in that column order; for example header
					// ["msg-id","dur-msec"] with row ["42",1500] gives msg-id "42" and dur-msec
					// 1500.
					JSONArray vmFieldsStructCloud = vmVMArray.getJSONArray(0);
					int vmVMMsgIDIndex = 0, vmVMDurIndex = 0, vmVMFolderIndex = 0, vmVMRecTimeIndex = 0, vmVMPhNumberIndex = 0, vmVMNameIndex = 0;
					int vmVMSubjectIndex = 0, vmVMFlagsIndex = 0, vmVMPhNumCanonicalIndex = 0;
					
					// Matching is case-insensitive, and a header name not listed here is ignored,
					// so extra columns from the service do not disturb the index lookup.
					for (int i = 0; i < vmFieldsStructCloud.length(); ++i)
					{
						String fieldName = vmFieldsStructCloud.getString(i);

						if (fieldName.equalsIgnoreCase("msg-id") )
							vmVMMsgIDIndex = i;
						else if (fieldName.equalsIgnoreCase("dur-msec") )
							vmVMDurIndex = i;
						else if (fieldName.equalsIgnoreCase("vm-folder") )
							vmVMFolderIndex = i;
						else if (fieldName.equalsIgnoreCase("rcvd-timestamp") )
							vmVMRecTimeIndex = i;
						else if (fieldName.equalsIgnoreCase("sender-name") )
							vmVMNameIndex = i;
						else if (fieldName.equalsIgnoreCase("sender-number") )
							vmVMPhNumberIndex = i;
						else if (fieldName.equalsIgnoreCase("sender-canonical") )
							vmVMPhNumCanonicalIndex = i;
						else if (fieldName.equalsIgnoreCase("msg-flags") )
							vmVMFlagsIndex = i;
						else if (fieldName.equalsIgnoreCase("subject") )
							vmVMSubjectIndex = i;
					}

					// Starts at 1 to skip the header row.
					for (int i = 1; i < vmVMArray.length(); ++i)
					{
						JSONArray vmValArray = vmVMArray.getJSONArray(i);
						mHost.getLogger().d( "VoicemailCommand.onSuccess()", "vmValArray=" + vmValArray.toString() );

						vmValArray.getLong(vmVMDurIndex);

						String msgId = vmValArray.getString(vmVMMsgIDIndex);
						// The received timestamp and the duration are read as longs and turned
						// into strings by getAppleTime and getDuration before being stored.
						String appleTime = getAppleTime(vmValArray.getLong(vmVMRecTimeIndex));
						String duration = getDuration(vmValArray.getLong(vmVMDurIndex));
						int flags = vmValArray.getInt(vmVMFlagsIndex);
						String folder = vmValArray.getString(vmVMFolderIndex);
						String name = vmValArray.getString(vmVMNameIndex);
						String number = vmValArray.getString(vmVMPhNumberIndex);
						String canonicalNumber = vmValArray.getString(vmVMPhNumCanonicalIndex);
						String subject = vmValArray.getString(vmVMSubjectIndex);

						VoicemailEntry vm = new VoicemailEntry(msgId,
							appleTime,duration,flags,folder,name,number,
							canonicalNumber,subject);

						vmRecords.addElement(vm);
					}
				}
			}
			catch ( JSONException e)
			{
				// A parse error keeps the records collected so far
			}

			// The key has the same text as kVoicemailResponseRecords.
			vmCmdResponse.put("vmRecords", vmRecords);

			mListener.commandResponseSuccess(vmCmdResponse);
		}
	}

	/**
	 * Returns false for the empty string and for a fixed list of placeholder and system-number
	 * labels, and true for anything else. Matching is exact and case-sensitive, so "Anonymous
	 * Phone" gives false while "anonymous phone" gives true. A null argument throws
	 * NullPointerException at the first equals call.
	 */
	public static boolean canCallBack(String phoneNumber)
	{
		if ( phoneNumber.equals("_NamePlaceholder_") ||
			phoneNumber.equals("private") ||
			phoneNumber.equals("Caller ID Unknown") ||
			phoneNumber.equals("Caller ID Blocked") ||
			phoneNumber.equals("Caller Out of Area") ||
			phoneNumber.equals("Caller ID Unavail") ||
			phoneNumber.equals("Caller ID Unavailable") ||
			phoneNumber.equals("Anonymous Phone")||
			phoneNumber.equals("AADN")||
			phoneNumber.equals("BkpAADN")||
			phoneNumber.equals("Backup AA")||
			phoneNumber.equals("VmDN")||
			phoneNumber.equals("VMLoginDN")||
			phoneNumber.equals("NightBellDN") ||
			phoneNumber.equals("PagingDN") ||
			phoneNumber.equals("AccSvcDN") ||
			phoneNumber.equals("LocalAccSvcDN") ||
			phoneNumber.equals("ConfDN") ||
			phoneNumber.equals("SipDN") ||			
			phoneNumber.equals(""))

			return(false);
		else
			return(true);
	}
    
        /**
         * Forwards the service failure unchanged unless the command is aborting.
         */
        @Override
	public void onFailure(CASException e)
	{
		if ( !isAborting() )
			mListener.commandResponseFail(e);
	}
}
