/*
 * Asks CAS whether the logged-in user may use mobile access, and fails unless the answer is yes.
 * It sends an Execute request on the existing session that reads the "User" config object keyed by
 * the session's user DN. It then expects the reply's first result to carry values.MCMAllowed true.
 * The active session must already have an HTTP URI, a sessionId and a user DN. When access is
 * refused, or on an unchecked failure or a reply that cannot be parsed, the session params are
 * cleared before the exception propagates. An interruption is rethrown without clearing them.
 */
package com.belneza.cas.network;

import com.belneza.cas.network.command.NetworkCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCMAllowedCAS {

	/**
	 * Call CAS to read the user configuration and check MCMAllowed
	 * 
	 * <p/><b>MCMAllowedCAS.runFG() is not designed to be called directly.</b> ProcessCAS.authenticate() will call it after user authenticate.
	 * 
	 * <p/>throws CASMobileAccessNotAllowedException when MCM is not allowed.
	 * 
	 * @param host   The host executing CAS
	 * @throws CASMobileAccessNotAllowedException 
	 */
	public static void runFG(ISessionHost host) throws CASMobileAccessNotAllowedException,InterruptedException {

		// The outer try exists so that the catches at the bottom can clear the session params on
		// every refusal and failure path, including the precondition checks below.
		try {
			Session se = host.getActiveSession(); 

			if (se == null) {
				throw new IllegalArgumentException("Bug! activeSession not set.");
			}

			if (se.getHttpUri() == null || se.getHttpUri().length() == 0) {
				throw new IllegalArgumentException("httpUri not specified!");
			}

			if (se.sessionId == null) {
				throw new IllegalArgumentException("sessionId not specified!");
			}

			if (se.userDn == null || se.userDn.length() == 0) {
				throw new IllegalArgumentException("Bug! activeSession.UserDN must be set before calling MCMAllowedCAS.runFG()");
			}

			String jsonRequest;	
			JSONObject command = new JSONObject();
			try {	
				
				// The body takes the shape
				// {"topic":"system","message":"config","actions":[{"key":{"UserDN":dn},"action":"read","object":"User"}]},
				// with "ticket" added only when ABC is enabled.
				JSONArray actions = new JSONArray();
				
				JSONObject requestAction = new JSONObject();
				JSONObject userDN = new JSONObject();
				userDN.put("UserDN", se.userDn);
				requestAction.put("key", userDN);
				requestAction.put("action", "read");
				requestAction.put("object", "User");
				actions.put(requestAction);
				
				command.put("topic", "system");
				command.put("message", "config");				
				command.put("actions", actions);
				if (se.isABCEnabled()) {
					command.put("ticket", se.abcTicketBase64Encoding());
				}
			
			} catch (JSONException e) {
				host.getLogger().e("MCMAllowedCAS.runFG()", "Exception when building JSON request. e=" + e.toString());
				// A failure to build the request is reported as access not allowed, which also
				// clears the session params through the outer catch.
				throw new CASMobileAccessNotAllowedException(e);
			}
			jsonRequest = command.toString();

			// The session is identified by the SessionId query parameter, not by anything in the
			// body.
			String url = se.getHttpUri() + "/Execute?SessionId=" + se.sessionId;
			host.getLogger().d("MCMAllowedCAS.runFG()", "url=" + url);
			host.getLogger().d("MCMAllowedCAS.runFG()", "jsonRequest=" + jsonRequest);

			String result = host.runFGCASRequest(url, jsonRequest);
					
			if (se.hasActiveCommand()) {
				se.throwIfCommandAborting();
			}
			
			// No reply is treated as a refusal, so the credentials are dropped rather than kept
			// for another attempt.
			if (result == null) {
				host.getLogger().e("MCMAllowedCAS.runFG()", "Unexpected error: Empty response from CAS request.");
				throw new CASMobileAccessNotAllowedException("Unexpected: Empty response from CAS request.");
			}

			host.getLogger().d("MCMAllowedCAS.runFG()", "response=" + result);

			try {
				JSONObject json = new JSONObject(result);
				// An "error" field at the top level or in "system.config.response" throws here,
				// before topic and message are read.
				ProcessCAS.checkForError(json, host.getLogger());
				String topic = json.getString("topic");
				
				// The reply must echo the request's topic and message, compared without regard to
				// case.
				if (! topic.equalsIgnoreCase("system")) {
					throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have topic='system'");
				}

				String message = json.getString("message"); 
				if (! message.equalsIgnoreCase("config")) {
					throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have message='config'");
				}
				JSONObject systemConfigResponse = json.getJSONObject("system.config.response");

				JSONArray resultsArray = systemConfigResponse.getJSONArray("results");
				
				// The action is the first entry of the results array.
				JSONObject responseAction = resultsArray.getJSONObject(0);  
								
				if (responseAction == null) {
					throw new CASMobileAccessNotAllowedException("Unexpected: CAS response does not have action in system.config.response");					
				}

				// The single action result can carry its own error, which is checked before its
				// values are read.
				NetworkCommand.throwCASExceptionOnError(responseAction, host.getLogger());
				// A missing "values" object or "MCMAllowed" flag throws JSONException and takes
				// the cleanup path below rather than counting as a refusal.
				boolean mcmAllowed = responseAction.getJSONObject("values").getBoolean("MCMAllowed");
				
				if (!mcmAllowed) {
					throw new CASMobileAccessNotAllowedException();
				}

			} catch (JSONException e) {
				// Whatever the JSONException, prevent from using user credentials anymore for this CAS connection.
				if (host != null && host.getActiveSession() != null ) {
					host.getActiveSession().cleanSessionParams();
				}

				throw new CASException("Bug! MCMAllowedCAS could not interpret response!");
			}
		} catch (InterruptedException ie) {
			// An interruption is passed on as-is, so an aborted command keeps its session params.
			throw ie;
		} catch (CASMobileAccessNotAllowedException me) {
			// MCM access not allowed will prevent from using user's CAS credentials anymore for this CAS connection.
			if (host != null && host.getActiveSession() != null ) {
				host.getActiveSession().cleanSessionParams();
			}			
			throw me;		
		} catch (RuntimeException e) {
			if (host != null && host.getActiveSession() != null ) {
				host.getActiveSession().cleanSessionParams();
			}			
			throw e;
		}
	}
}
