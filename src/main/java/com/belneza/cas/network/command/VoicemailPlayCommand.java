/*
 * Asks the CAS service to play a voicemail message, optionally to a given destination number, and
 * maps the service's reply code to a status for the listener. play builds the request and calls
 * start(), and run() sends it through ProcessCAS.runFG. Service-side errors arrive in onSuccess as
 * a response code and are reported through commandResponseSuccess with a cmdStatus. onFailure
 * passes transport failures on as exceptions.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailPlayCommand extends NetworkCommand
{
        public static final int kVoicemailPlayStatusFailure = -4;
        public static final int kVoicemailPlayStatusSuccess = 0;

        /**
         * Both hex literals have the top bit set, so as int constants they are negative numbers,
         * compared against the int read from "response".
         */
        private static final int E_CASVM_INVALID_OPERATION  = 0xF0000060;
        private static final int E_CASVM_INVALID_EXTENSION = 0xF0000080;

        private JSONObject mCommand = null;
        protected ICASResponseListener mListener = null;
        protected ISessionHost mHost = null;

        // Error codes for CAS failures
        public static final int kNormalizeStatusNormalizationFail = 401;
        public static final int kVoicemailInvalidExtension = 402;

        public void play(ISessionHost host,ICASResponseListener clientListener,String mobileDN,String messageID)
        {
                mListener = clientListener;
                mHost = host;
                try
                {
                        mCommand = new JSONObject();
                        mCommand.put("topic","vm");
                        mCommand.put("message", "play");

                        // A null mobileDN, or the literal text "null", leaves dest out of the
                        // request entirely.
                        if (mobileDN != null && 
                            !mobileDN.equals("null"))
                        {
                            mCommand.put("dest", mobileDN);
                        }
                                
                        mCommand.put("msg-id", messageID );
                        mCommand.put("drop-call", true );
                        mCommand.put("no-auto-answer", true );
                        mCommand.put("self-identification", host.getClientID());
                        mCommand.put("timestamp", getTimestamp());
                        mCommand.put("sequence-id", host.getSequenceID() );
                }
                catch ( Exception e )
                {
                        // On any exception while building, the method logs and returns without
                        // start(), so the listener hears nothing.
                        mHost.getLogger().e( "VoicemailPlayCommand.play()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
                        return;
                }
                start();
        }

        public void run()
        {
                mHost.getLogger().d( "VoicemailPlayCommand.run()" , "mCommand=" + mCommand.toString() );
                ProcessCAS.runFG(mHost,this, mCommand.toString());      
        }

        public void onSuccess(JSONObject CASResponse)
        {
                if ( !isAborting() )
                {
                        mHost.getLogger().d( "VoicemailPlayCommand.onSuccess()","CASResponse=" + CASResponse.toString() );

                        CASResult cmdResponse = new CASResult();
                        cmdResponse.put("cmd", 4);

                        // Starts at -1 so that a missing or non-integer "response" field falls
                        // through to kVoicemailPlayStatusFailure.
                        int response = -1;

                        try
                        {
                                response = CASResponse.getInt("response");
                        }
                        catch ( JSONException jsone )
                        {
                        }
                        
                        // 0 gives kVoicemailPlayStatusSuccess (0). E_CASVM_INVALID_EXTENSION and
                        // E_CASVM_INVALID_OPERATION both give kVoicemailInvalidExtension (402).
                        // Any other code, for example -1, gives kVoicemailPlayStatusFailure (-4).
                        if ( response == 0 )
                                cmdResponse.put("cmdStatus", new Integer(kVoicemailPlayStatusSuccess ));
			else
			if ( response == E_CASVM_INVALID_EXTENSION )
				cmdResponse.put("cmdStatus", new Integer(kVoicemailInvalidExtension ) );
			else
			if ( response == E_CASVM_INVALID_OPERATION )
				cmdResponse.put("cmdStatus", new Integer(kVoicemailInvalidExtension ) );
                        else
                                cmdResponse.put("cmdStatus", new Integer(kVoicemailPlayStatusFailure));

                        // The success callback is used for every reply, so callers must check
                        // cmdStatus to tell a started playback from a refused request.
                        mListener.commandResponseSuccess(cmdResponse);
                }
        }

        public void onFailure(CASException e)
        {
                if ( !isAborting() )
                        mListener.commandResponseFail(e);
        }
}
