/*
 * Authenticates a user for CAS requests, either with an ABC ticket or with a SessionManager login
 * over HTTP; the configured auth directory value picks the path. validateCredentials is a one-shot
 * check: it maps SessionManager outcomes to the CREDENTIALS_* codes, then runs the CAS login,
 * fetches the user DN if it is still unset, checks mobile access, and always calls
 * cleanSessionParams on the active session at the end. runFG is the request-time path. For
 * SessionManager it loops, asking the host for new credentials when the password is empty or
 * rejected, and asking whether to retry when a call fails. Both paths write their results into the
 * host's active Session, which later CAS calls read.
 */
package com.belneza.cas.network;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.AbcTicketRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.ui.CASServerLoginDialog;
import com.belneza.cas.CASConnect.Jumble;
import com.belneza.cas.CASConnect.Md5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; all per-login data lives in the
 * Session returned by host.getActiveSession().
 */
public class AuthenticateCAS
{
    /**
     * Return codes of validateCredentials. 1 means fully accepted, 0 means the login is valid but
     * mobile access is off, and the negative values are credential rejections the caller can show
     * to the user.
     */
    public final static int CREDENTIALS_OK = 1;                
    public final static int CREDENTIALS_OK_BUT_NO_MOBILE_ACCESS = 0;    
    public final static int CREDENTIALS_INVALID_PASSWORD = -1;
    public final static int CREDENTIALS_INVALID_USER = -2;    

    // SessionManager authentication result codes
        static final int SM_AUTH_SUCCESS = 0;                                       // 'Success'
        /**
         * Read from the top-level "error" field of the SessionManager JSON reply.
         * validateCredentials maps 1, 4, 7 and 10 to an invalid user and 2 to an invalid password,
         * while runFGViaSessionManager sends all five back to the user as a credential prompt.
         */
        static final int SM_AUTH_FAILED_INVALID_USER = 1;                           // 'User not found in DB'
        static final int SM_AUTH_FAILED_INVALID_CREDENTIALS = 2;                    // 'LDAP authentication failed or invalid DB password'
        static final int SM_AUTH_FAILED_USER_NOT_AD_ENABLED = 4;                    // 'User is not AD enabled'
        static final int SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED = 7;                  // 'System is not enabled for AD authentication'
        static final int SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME = 10;       // 'Invalid characters in username'
        /**
         * Only runFGViaSessionManager handles this code; it throws a busy CASException instead of
         * prompting.
         */
        static final int SM_AUTH_FAILED_TOO_MANY_REQUESTS = 12;                     // Too many requests. User should wait.
        
    // SessionManager results error codes
        static final int SM_RESULT_SUCCESS = 0;                                  // 'Success'
        /**
         * Read from the "error" field of the first element of the "results" array, and only
         * checked after the top-level code reports success.
         */
        static final int SM_RESULT_ERROR_INVALID_ACCESS_LEVEL = -113;            // 'Requested access level cannot be assigned'
        static final int SM_RESULT_ERROR_INVALID_USER_ID = -112;                 // 'user-id is invalid'
        static final int SM_RESULT_ERROR_MISSING_USER_ID = -119;                 // 'Missing user-id'

    // Returns true if the configured auth directory type (3) uses ABC tickets
    // instead of SessionManager logins.
    public static boolean isABCSupported()
    {
        // Only the exact value 3 selects ABC; any other value, including the -1 passed here, sends
        // callers down the SessionManager path.
        long authDir = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_AUTH_DIRECTORY, -1);
        if (3 == authDir)
        {
            return true;
        }
        return false;
    }
    
    // Validates the credentials (via ABC or SessionManager), then checks CAS login and mobile access. 
    public static int validateCredentials(ISessionHost host)
    {
        // The ABC path has no result code. authenticateViaABC either returns normally or throws
        // CASException, so reaching the CAS login below means the ticket was accepted.
        if (isABCSupported()) 
        {
            authenticateViaABC(host);
        }
        else 
        {
             // NOTE: serverName is the IP or DNS, serverPort is the sm_login port
            int smLoginAuthResult = validateCredentialsViaSessionManager(host);
            // An invalid user or invalid password code is returned at once and skips the CAS
            // login; other SessionManager failures have already been thrown as exceptions.
            if (smLoginAuthResult != CREDENTIALS_OK)
            {
                return smLoginAuthResult;
            }
        }

        // Username & password auth or ABC ticket verified. Someone is 
        // (at least claiming to be) a BelneZa user. Is the user allowed 
        // access to Communicator Mobile?
        Session se = host.getActiveSession();
        // The checks below re-read host.getActiveSession() rather than se, because they test
        // fields that the login steps are expected to fill; se is used only for the username in
        // log text.
        try 
        {
            // The steps run in sequence: a missing sessionId after the CAS login throws
            // CASException before UserDNCAS or MCMAllowedCAS run.
            LoginCAS.runFG(host);
            if (host.getActiveSession().sessionId == null)
            {
                host.getLogger().w("AuthenticateCAS.validateCredentials()", "Failed to log in to CAS with this username. Unexpected: LoginCAS.runFG() did not return a Session ID. userName="+se.userName);
                throw new CASException("LoginCAS did not return a SessionID");
            }
            host.getLogger().t("AuthenticateCAS.validateCredentials()", "CAS login successful. userName="+se.userName);

            // The SessionManager path has already stored userDn from its login reply, so this
            // lookup only runs when the field is still null, for example after authenticateViaABC,
            // which does not set it.
            if (host.getActiveSession().userDn == null)
            {
                UserDNCAS.runFG(host);
                if (host.getActiveSession().userDn == null)
                {
                    throw new CASException("UserDNCAS did not return a userDn");
                }
            }
            
            // A disallowed or failed access check arrives as CASMobileAccessNotAllowedException
            // and is handled below; a normal return falls through to CREDENTIALS_OK.
            MCMAllowedCAS.runFG(host);
        }
        catch (InterruptedException ie) 
        {
            // Restore the interrupted state
            Thread.currentThread().interrupt();
            
            // Treat this like a failed user name, but don't log. User canceled.
            return CREDENTIALS_INVALID_USER;
        }
        catch (CASMobileAccessNotAllowedException e)
        {
            // isUnexpected is true only for exceptions built with a message or a cause, meaning
            // the check itself failed. Those are rethrown; the no-argument form becomes the 0
            // return code.
            if (e.isUnexpected())
            {
                host.getLogger().w("AuthenticateCAS.validateCredentials()", "Failed to check Communicator Mobile access for this user. userName="+se.userName+" e="+e.getMessage());
                throw e;
            }
            else
            {                
                host.getLogger().w("AuthenticateCAS.validateCredentials()", "Communicator Mobile access is disabled for this user. userName="+se.userName);
                return CREDENTIALS_OK_BUT_NO_MOBILE_ACCESS;
            }
        }
        finally 
        {
            // The finally block runs on every exit from the try, including the returns in the
            // catches and any rethrow, so the session params are cleaned after each attempt.
            if (host != null && host.getActiveSession() != null)
            {
                // Clear authentication tokens. 
                host.getActiveSession().cleanSessionParams();
            }
        }

        // Only reached when none of the CAS steps threw.
        host.getLogger().t("AuthenticateCAS.validateCredentials()", "Communicator Mobile access is enabled for this user. userName="+se.userName);
        return CREDENTIALS_OK;
    }
    
    // Validate the BelneZa username and password by checking them with SessionManager. 
    private static int validateCredentialsViaSessionManager(ISessionHost host)
    {        
        // Each required connection field is checked before any request. A missing one throws
        // IllegalArgumentException here, whereas runFGViaSessionManager throws CASException for
        // the same cases.
        Session se = host.getActiveSession();
        
        if (se.serverName == null || se.serverName.length() == 0)
        {
            throw new IllegalArgumentException("BelneZa server address not set.");
        }
        
        if (se.serverPort == null || se.serverPort.length() == 0)
        {
            throw new IllegalArgumentException("BelneZa server port not set.");
        }
        
        if (se.cas_port == null || se.cas_port.length() == 0)
        {
            throw new IllegalArgumentException("BelneZa server CAS port not set.");
        }

        // A username whose first character is NUL also counts as unset.
        if (se.userName == null || se.userName.length() == 0 || se.userName.charAt(0) == 0)
        {
            throw new IllegalArgumentException("BelneZa username not set.");
        }

        if (se.password == null)
        {   // It's OK for password to be empty here. 
            throw new IllegalArgumentException("BelneZa password not set.");
        }
        
        String url;
        
        // Domain-style names send the jumbled plain password. All others send the jumbled hex MD5
        // of the password, flagged with ismd5=1. For example, 'DOM\bob' takes the first branch and
        // 'bob' the second.
        if (userNameLooksLikeDomainUser(se.userName))
        {   
            String jumbledPassword = Jumble.plainToHexJumble(se.password); 
            url = "http://"+se.serverName+":"+se.serverPort+"/sm_login/sm_login.asp?user-id="+ se.userName +"&password=" + jumbledPassword + "&app-id="+host.getClientID();
        }
        else
        {   // Not a domain user. Assume tabulated.
            // The 16-byte digest becomes 32 hex characters. Jumbling adds a marker byte and a fill
            // byte, giving 34 bytes, so the password parameter is 68 hex characters. A hex digit
            // is never the marker character, so the jumble is always applied.
            String passwordMd5Str = Md5.MD5StringToDigestString(host.getUtils(), se.password);
            String jumbledPassword = Jumble.plainToHexJumble(passwordMd5Str); 
            url = "http://"+se.serverName+":"+se.serverPort+"/sm_login/sm_login.asp?user-id="+ se.userName +"&password=" + jumbledPassword + "&ismd5=1&app-id="+host.getClientID();            
        }   
        
        String result = host.runFGCASRequest(url, null);

          // A null reply is treated as a server fault, not as a bad credential.
          if (result == null) 
          {
              throw new CASException("Unexpected: null response from SessionManager authentication request!");
          }

        try 
        {   
            // Any parse problem below, such as a missing key or an empty results array, raises
            // JSONException, which the catch turns into CASException.
            JSONObject json = new JSONObject(result);
            int authErrorCode = json.getInt("error");
            // There are two error layers: the top-level code is checked first, and only after it
            // reports success is the error in the first results entry checked.
            if (authErrorCode != SM_AUTH_SUCCESS)
            {   // Note that non-success is not always user's fault.
                // Only rejections the user can act on become return codes; any other top-level
                // code, including the too-many-requests code, throws CASException.
                switch(authErrorCode)
                {
                case SM_AUTH_FAILED_INVALID_USER:           
                case SM_AUTH_FAILED_USER_NOT_AD_ENABLED: 
                case SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED:
                case SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME:
                    host.getLogger().w("AuthenticateCAS.validateCredentials()", "Invalid username. userName='"+se.userName+"' authErrorCode="+authErrorCode);
                    return CREDENTIALS_INVALID_USER;
                    
                case SM_AUTH_FAILED_INVALID_CREDENTIALS:
                    host.getLogger().t("AuthenticateCAS.validateCredentials()", "Incorrect password. userName="+se.userName);
                    return CREDENTIALS_INVALID_PASSWORD;
                    
                default:
                    host.getLogger().w("AuthenticateCAS.validateCredentials()", "Failed to validate username. SessionManager error. userName='"+se.userName+"' authErrorCode="+getAuthenticationError(authErrorCode)+"("+authErrorCode+")");
                    throw new CASException("SessionManager error: "+getAuthenticationError(authErrorCode));
                } 
            }

            // Only the first results entry is read. Its "error" key is optional, and a missing key
            // counts as success.
            JSONObject resultsObj = json.getJSONArray("results").getJSONObject(0);
            if (resultsObj.has("error"))
            {
                if (resultsObj.getInt("error") != SM_RESULT_SUCCESS)
                {
                    final int resultsErrorCode = resultsObj.getInt("error");
                    switch(resultsErrorCode)
                    {
                    // -112 is the only results code that is treated as bad input; every other
                    // nonzero code is a server-side failure.
                    case SM_RESULT_ERROR_INVALID_USER_ID:    // Bad username
                        host.getLogger().t("AuthenticateCAS.validateCredentials()", "Username invalid. userName='"+se.userName+"'");
                        return CREDENTIALS_INVALID_USER;
                        
                    default:
                        host.getLogger().w("AuthenticateCAS.validateCredentials()", "Failed to validate username. Authentication error. userName='"+se.userName+"' resultsErrorCode="+getResultsError(resultsErrorCode)+"("+resultsErrorCode+")");
                        throw new CASException("Authentication error: "+getResultsError(resultsErrorCode));
                    }                
                }
            }
            
            // Writes the login outcome into the shared active session. Setting userDn here lets
            // validateCredentials skip the UserDNCAS lookup.
            host.getActiveSession().userDn = resultsObj.getString("user-dn");
            host.getActiveSession().auth_token = resultsObj.getString("session-id");
            host.getActiveSession().setHomeServer(resultsObj.getString("home-server"));

            host.getLogger().t("AuthenticateCAS.validateCredentials()", "Authentication successful. userName="+se.userName);
            return CREDENTIALS_OK;
        }
        catch (JSONException e)
        {
            host.getLogger().w("AuthenticateCAS.validateCredentials()", "Failed to validate username. Invalid JSON returned from SessionManager. userName='"+se.userName+"' e="+e.toString());
            throw new CASException("Invalid JSON from SessionManager.", e);
        }  
    }    
    
    // Authenticate via ABC or SessionManager. 
    // Always returns null.
    public static String runFG(ISessionHost host)
        throws CASException, InterruptedException 
        {        
        // Unlike validateCredentials, this path runs no CAS login or mobile access check and does
        // not clean the session params. It only stores the ticket or the SessionManager token in
        // the session for later requests.
        if (isABCSupported()) 
        {
            authenticateViaABC(host);
        }
        else 
        {            
            runFGViaSessionManager(host);
        }
        
        return null;
    }
    
    // Perform validation via ABC ticket, renewing the ticket if needed,
    // and set the session URI to the configured CAS server URL.
    private static void authenticateViaABC(ISessionHost host) 
    {
        // Gets its result through side effects on se: a possibly renewed ticket and the CAS URI.
        // Any failure throws CASException.
        Session se = host.getActiveSession();

        // The ticket is fetched on every call, before the renewal check, so that its code can be
        // inspected first.
        AbcTicketRsp ticketRsp = TransMgrApi.GetABCTicket();

        // For these two codes the login dialog is scheduled and CASException is thrown at once,
        // without waiting for the user to answer.
        if( ticketRsp.getCode() == 5 ||
            ticketRsp.getCode() == 12   ) 
        {
            // Show the login dialog on the UI thread
            new Thread()
            {
                @Override
                public void run()
                {
                    // The dialog is created on the Android UI thread through runOnUiThread, as
                    // view work requires. If no context is available, no dialog is shown and only
                    // the exception remains.
                    Activity act = RADialer.getContext();
                    if (null != act)
                    {
                        act.runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run()
                            {
                                // The dialog is attached to the fragment of the page currently
                                // shown in the view manager.
                                int position = RADialer.viewManager.getCurrentPage();
                                Fragment fragment = RADialer.viewManager.getPageAdapter().getItem(position);
                                CASServerLoginDialog.createDialog(fragment);
                            }
                            
                        });
                    }
                }
            }.start();
            
            // Thrown right after start(), so the current request fails even though the dialog may
            // appear later.
            throw new CASException("Invalid Credentials");
        }

        // Renewal fetches another ticket and stores it. If the session still reports ABC as not
        // enabled afterwards, this is reported as a null ticket.
        if (se.isABCTicketNeedRenewal())
        {
            se.setAbcTicket(TransMgrApi.GetABCTicket().getTicket());
            
            if (!se.isABCEnabled()) 
            {
                throw new CASException("Unexpected: null abc ticket from SMR");
            }
        }

        // The session URI is set from configuration on every successful call, whether or not the
        // ticket was renewed.
        String casHomeUrl = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL);
        se.setUri(casHomeUrl);
    }
    
    // Returns true if username looks like it requires domain authentication 
    // (rather than tabulated file authentication).
    private static boolean userNameLooksLikeDomainUser(String userName)
    {
        // The null check runs first so that a null name fails with an explicit message instead of
        // inside indexOf.
        if (null == userName)
        {
            throw new NullPointerException("userName cannot be null");
        }
        // Matches a raw backslash or its URL-encoded form, case-sensitively. 'DOM\bob' and
        // 'DOM%5Cbob' count as domain users, but 'DOM%5cbob' does not.
        return (userName.indexOf('\\') != -1 || userName.indexOf("%5C") != -1);
    }
    
    // Authenticate with SessionManager and save the response information in Session.
    // Throws an exception for invalid username/password or SessionManager errors. 
    private static void runFGViaSessionManager(ISessionHost host)
        throws CASException, InterruptedException 
    {        
        // Holds the last top-level SessionManager code across loop passes and starts at the
        // success value 0.
        int authErrorCode = 0;
        // Keep trying until authentication is successful or the user cancels the login dialog. 
        boolean retry;
        // se is re-read after each credential prompt, so the next pass uses whatever session the
        // host then reports.
        Session se = host.getActiveSession();
        // Each pass returns on success, throws, or sets retry to go around again. retry is cleared
        // at the top, so only a decision made in the current pass loops.
        do
        {
            retry = false;
                
            // The connection fields are checked again on every pass because a prompt may have
            // changed the session.
            if (se.serverName == null || se.serverName.length() == 0)
            {
                throw new CASException("BelneZa server address not set.");
            }
            
            if (se.serverPort == null || se.serverPort.length() == 0)
            {
                throw new CASException("BelneZa server port not set.");
            }
            
            if (se.cas_port == null || se.cas_port.length() == 0)
            {
                throw new CASException("BelneZa server CAS port not set.");
            }
            
            // A password that is empty or starts with NUL is never sent; the user is prompted
            // instead.
            if (se.password == null || se.password.length() == 0 || se.password.charAt(0) == 0)
            {   // Password is empty
                host.getLogger().t("AuthenticateCAS.runFG()", "Empty CAS password - requesting CAS credentials.");

                // For the too-many-requests code no prompt is shown, so retry stays false and the
                // request is canceled.
                if (authErrorCode != SM_AUTH_FAILED_TOO_MANY_REQUESTS)
                {
                    retry = host.retryCASLogin();
                }
                
                if (!retry)
                {
                    host.getLogger().t("AutheticateCAS.runFG()", "CAS login canceled.");
                    // No credentials. Cancel the CAS request. 
                    throw new CASRequestCanceledException();
                }
                se = host.getActiveSession();
            }
            else
            {    // Password isn't empty. Send request to SessionManager.                
                // Construct CAS request url
                String url;
                // Uses the same domain and MD5 choice as validateCredentialsViaSessionManager,
                // including the ismd5=1 flag.
                if (userNameLooksLikeDomainUser(se.userName)) {
                    String jumbledPassword = Jumble.plainToHexJumble(se.password);
                    url = "http://"+se.serverName+":"+se.serverPort+"/sm_login/sm_login.asp?user-id="+ se.userName +"&password=" + jumbledPassword + "&app-id="+host.getClientID();
                } 
                else
                {   // Not a domain user. Assume tabulated.
                    String passwordMd5Str = Md5.MD5StringToDigestString(host.getUtils(), se.password);
                    String jumbledPassword = Jumble.plainToHexJumble(passwordMd5Str);
                    url = "http://"+se.serverName+":"+se.serverPort+"/sm_login/sm_login.asp?user-id="+ se.userName +"&password=" + jumbledPassword + "&ismd5=1&app-id="+host.getClientID();
                }

                String result = null;
                // Call failures go to the host. onSessionManagerCallFailed returning true means
                // try again, and false means give up with the error. An abort is still checked
                // afterwards, so it wins over a retry.
                try
                {
                    result = host.runFGCASRequest(url, null);
                }
                catch (CAS400ResponseException caex)
                {
                    // CAS server error. Maybe it just needed a retry.
                    if (!host.onSessionManagerCallFailed(caex))
                    {
                        throw new CASException("SessionManager error. "+caex.getMessage());
                    }
                    retry = true;
                }
                catch (RuntimeException rtex)
                {
                    // CASException extends RuntimeException, so this catches every other unchecked
                    // failure, including other CASException types. The 400 catch must stay before
                    // it.
                    if (!host.onSessionManagerCallFailed(rtex))
                    {
                        throw rtex;
                    }
                    retry = true;
                }
    
                // See if CAS login was aborted 
                // while waiting for the response
                host.getActiveSession().throwIfCommandAborting();
    
                // No result is normal if we're aborting a CAS connection.
                if (!retry && result != null)
                {
                    // Only reached with a non-null reply and no retry pending.
                    host.getLogger().d("AuthenticateCAS.runFG()", "result received.");
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        boolean success;
                        // Stored in the outer variable so the next pass can see the last code.
                        authErrorCode = json.getInt("error");
                        if (authErrorCode == SM_AUTH_SUCCESS)
                        {
                            success = true;
                        }
                        else
                        {
                            success = false;
                        }
                        // Marks failures the user can fix by entering new credentials. Only those
                        // lead to the prompt below; every other failure throws.
                        boolean invalidCredentials = false;
    
                        if (success)
                        {
                            JSONObject resultsObj = json.getJSONArray("results").getJSONObject(0);
                            // A missing results "error" key counts as success, as in
                            // validateCredentialsViaSessionManager.
                            if (!resultsObj.has("error") || resultsObj.getInt("error") == SM_RESULT_SUCCESS)
                            {
                                host.getActiveSession().userDn = resultsObj.getString("user-dn");
                                host.getActiveSession().auth_token = resultsObj.getString("session-id");
                                host.getActiveSession().setHomeServer(resultsObj.getString("home-server"));
                                // The host is notified only after all three session fields have
                                // been stored.
                                host.onAuthenticationSuccessful();
                                host.getLogger().d("AuthenticateCAS.runFG()", "SessionManager authentication successful.");
                                
                                // Authentication successful. No more retries.
                                return;
                            }
                            else
                            {
                                final int resultsErrorCode = resultsObj.getInt("error");
                                host.getLogger().w("AuthenticateCAS.runFG()", "SessionManager error. resultsErrorCode=" + getResultsError(resultsErrorCode) + "("+resultsErrorCode+")");
                                // -112 is the only results code that leads to a new prompt; any
                                // other code throws.
                                switch(resultsErrorCode)
                                {
                                    case SM_RESULT_ERROR_INVALID_USER_ID:    // Bad username
                                        success = false;
                                        invalidCredentials = true;
                                        break;
                                        
                                    default:
                                        // Server error
                                        throw new CASException("Authentication error: "+getResultsError(resultsErrorCode));
                                }
                            }
                        }
                        else
                        {
                            host.getLogger().w("AuthenticateCAS.runFG()", "SessionManager authentication failed. authErrorCode=" + getAuthenticationError(authErrorCode)+"("+authErrorCode+")");
                            // Unlike validateCredentials, a wrong password (code 2) is grouped
                            // here with the username errors, and all of them lead to a credential
                            // prompt.
                            switch(authErrorCode)
                            {
                                case SM_AUTH_FAILED_INVALID_USER:                                    
                                case SM_AUTH_FAILED_INVALID_CREDENTIALS:                                    
                                case SM_AUTH_FAILED_USER_NOT_AD_ENABLED: 
                                case SM_AUTH_FAILED_SYSTEM_NOT_AD_ENABLED:
                                case SM_AUTH_FAILED_INVALID_CHARACTERS_IN_USERNAME:
                                    invalidCredentials = true;
                                    break;
                                    
                                case SM_AUTH_FAILED_TOO_MANY_REQUESTS:
                                    // CAS server is busy right now.
                                    host.getLogger().d("AuthenticateCAS.runFG()", "Too many requests to SessionManager. User should wait.");
                                    throw new CASException("Server is busy. Try again later.");
                                    
                                default:
                                    // Various server errors. No retry possible
                                    throw new CASException("SessionManager error: "+getAuthenticationError(authErrorCode));
                            } 
                        }  
                        
                        // Ask the user for new credentials
                        if (!success && invalidCredentials)
                        {
                            // Invalid username or password.
                            retry = host.retryCASLogin();
                            
                            // Abort if command getting aborted during retry dialog. 
                            host.getActiveSession().throwIfCommandAborting();
    
                            // A false answer cancels the request. A true one re-reads the session
                            // and loops with the new credentials.
                            if (!retry)
                            {   // User canceled credential request. Cancel CAS request too.
                                host.getLogger().d("AuthenticateCAS.runFG()", "Retry explicitly canceled for CAS login.");
                                throw new CASRequestCanceledException();
                            }
                            else
                            {
                                se = host.getActiveSession();
                                host.getLogger().d("AuthenticateCAS.runFG()", "Retrying SessionManager authentication with updated credentials. userName="+se.userName);
                            }
                        }
                    }
                    catch (JSONException jsonex)
                    {
                        // JSONException is a checked exception, so it is caught separately, but it
                        // goes through the same host retry decision as call failures.
                        if (!host.onSessionManagerCallFailed(jsonex))
                        {
                            throw new CASException("Invalid JSON response from CAS authentication request", jsonex);
                        }
                        retry = true;
                    }
                    catch (RuntimeException rtex)
                    {
                        // This also catches the CASException thrown above for server errors and
                        // for too many requests, so the host can still choose to retry them.
                        if (!host.onSessionManagerCallFailed(rtex))
                        {
                            throw rtex;
                        }
                        retry = true;
                    }                
                }
                // Reached when a pass failed but the host asked for another attempt, or after a
                // successful credential prompt.
                if (retry)
                {
                    host.getLogger().d("AuthenticateCAS.runFG()", "Retrying.");
                }                
            }
        }
        while (retry);
    }
    
    /**
     * Text for top-level codes, used only in log and exception messages. Codes outside 1 to 10 get
     * the default text with the number.
     */
    private static String getAuthenticationError(int errorCode)
    {
        final String errStr;
        switch(errorCode)
        {
        case 1:     errStr = "User not found in DB"; break;
        case 2:     errStr = "LDAP authentication failed or invalid DB password"; break;
        case 3:     errStr = "Error creating session"; break;
        case 4:     errStr = "User is not AD enabled"; break;
        case 5:     errStr = "Invalid request"; break;
        case 6:     errStr = "Unauthorized IP Address"; break;
        case 7:     errStr = "System is not enabled for AD authentication"; break;
        case 8:     errStr = "Invalid security token"; break;
        case 9:     errStr = "Invalid session ID"; break;
        case 10:    errStr = "Invalid characters in username"; break;
        default:    errStr = "Unrecognized error code: "+errorCode; break;
        }
        return errStr;
    }
   
    // Results errors
    private static String getResultsError(int resultsErrorCode)
    {
        // Text for results codes from -100 to -122. The named constants and the bare numbers map
        // in the same way.
        final String errStr;
        switch(resultsErrorCode)
        {
        case SM_RESULT_ERROR_INVALID_ACCESS_LEVEL:              // -113
            errStr = "Requested access level cannot be assigned"; 
            break;

        case SM_RESULT_ERROR_INVALID_USER_ID:                   // -112
            errStr = "user-id is invalid";
            break;

        case SM_RESULT_ERROR_MISSING_USER_ID:                   // -119
            errStr = "Missing user-id";
            break;

        case -122:     errStr = "Remote SM access failed"; break;
        case -121:     errStr = "Cannot validate remote session"; break;
        case -120:     errStr = "Unauthorized access"; break;
        case -118:     errStr = "Invalid session type"; break;
        case -117:     errStr = "Invalid session ID"; break;
        case -116:     errStr = "Missing session ID"; break;
        case -115:     errStr = "Timeout is not valid"; break;
        case -114:     errStr = "Access level is not valid"; break;
        case -111:     errStr = "Cannot grant role"; break;
        case -110:     errStr = "Invalid security token"; break;
        case -109:     errStr = "Missing security token"; break;
        case -108:     errStr = "app-id or user-id must be set"; break;
        case -107:     errStr = "Client nonce (client-nonce) is missing"; break;
        case -106:     errStr = "Client IP (browser-ip) is missing"; break;
        case -105:     errStr = "Request is from an unauthorized IP"; break;
        case -104:     errStr = "Missing app-id"; break;
        case -103:     errStr = "Invalid request"; break;
        case -102:     errStr = "Action exception"; break;
        case -101:     errStr = "Invalid action"; break;
        case -100:     errStr = "General Exception"; break;
        default:    errStr = "Unrecognized error code: "+resultsErrorCode; break;
        }
        return errStr;
    }
}
