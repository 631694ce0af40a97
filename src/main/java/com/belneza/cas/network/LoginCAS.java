/*
 * Logs the active session in to CAS and saves the session id that CAS returns. It builds a JSON
 * login body from either the session's base64 ticket or its username and auth token, adds the
 * host's client ID, and posts the body to the session's HTTP URI plus "/Login" through the host. A
 * zero "error" in the reply stores "SessionId" on the session. Each known nonzero code becomes an
 * exception, and runFG always returns null.
 */
package com.belneza.cas.network;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCAS {

	/**
	 * These codes are compared against the reply's signed "error" integer. Each hex literal above
	 * 0x7FFFFFFF is a negative int, so a reply must carry that same negative value to hit its
	 * case.
	 */
	public static final int E_CAS_AUTH_SUCCESS = 0;  // Authentication Successful
	public static final int E_CAS_AUTH_FAILURE  = (int)0x80000004; //Authentication Failed - no other info
	public static final int E_CAS_AUTH_INVALID_CRED = (int)0x80000002; //Invalid user credentials
	public static final int E_CAS_AUTH_SM_UNREACHABLE = (int)0x80000003;  //SM is not reachable
	public static final int E_CAS_AUTH_TOO_MANY_LOGINS = (int)0x80000001; //Too many log-in attempts  

	/**
	 * Log in to CAS and store the returned session id in the active session.
	 * 
	 * @param host the host performing the login
	 * @return always null
	 */
	public static String runFG(ISessionHost host) throws CASException, InterruptedException {

		Session se = host.getActiveSession();
		// An empty or null URI would give a bare "/Login" URL, so it is rejected before any JSON
		// is built.
		if (se.getHttpUri() == null || se.getHttpUri().length() == 0) {
			throw new IllegalArgumentException("httpUri not specified!");
		}

		String url = se.getHttpUri() + "/Login";
		String jsonRequest;
		JSONObject request = new JSONObject();

		try {
			// The ticket branch sends the ticket with a fixed access level and client type and no
			// username. The other branch needs a non-empty auth_token.
			if (se.isABCEnabled()) {
				request.put("ticket", se.abcTicketBase64Encoding());
				request.put("access-level", "individual-rw");
				request.put("client-type", 3);
			} else {
				if (se.auth_token == null || se.auth_token.length() == 0) {
					throw new IllegalArgumentException("auth_token not specified!");
				}
				request.put("username", se.userNameShort);
				request.put("user-auth-token", se.auth_token);
				request.put("user-role", "user_role");
			}
			request.put("app-id", host.getClientID());

			jsonRequest = request.toString();

		} catch (JSONException e) {
			host.getLogger().e("LoginCAS.runFG()", "Exception when building JSON request. e=" + e.toString());
			throw new CASException("Bug! LoginCAS - failed to make JSON command. " + e.getMessage(), e);
		}

		host.getLogger().d("LoginCAS.runFG()", "url=" + url);

		String result;
		int error = 0;
		// The host may return null here. The code below then skips parsing and leaves sessionId
		// untouched, so the caller has to check sessionId itself.
		result = host.runFGCASRequest(url, jsonRequest);

		// A command that was aborted while the request ran stops here, before its reply is parsed.
		if (se.hasActiveCommand()) {
			se.throwIfCommandAborting();
		}

		if (result != null) {
			host.getLogger().d("LoginCAS.runFG()", "result=" + result);
			try {
				JSONObject json = new JSONObject(result);

				// A reply with no integer "error" throws JSONException, which the catch below
				// wraps in a CASException with a user-facing message.
				error = json.getInt("error");

				if (error != E_CAS_AUTH_SUCCESS) {
					switch (error) {
					case E_CAS_AUTH_FAILURE:
						throw new InvalidCASCredentialsException();
					case E_CAS_AUTH_INVALID_CRED:
						//Currently the same exception thrown here as for E_CAS_AUTH_FAILURE.  
						throw new InvalidCASCredentialsException();
					case E_CAS_AUTH_SM_UNREACHABLE:
						throw new CASException("Session manager unavailable.");
					case E_CAS_AUTH_TOO_MANY_LOGINS:
						throw new CASException("Too many failed logins.");
					default:
						throw new CASException("Bug! Unrecognized CAS error code: " + error);
					}
				} else {
					// On success a missing "SessionId" also ends in that CASException, so
					// sessionId is only set from a well-formed reply.
					host.getActiveSession().sessionId = json.getString("SessionId");
				}

			} catch (JSONException e) {
				throw new CASException("Cannot logon to server. Please check your Account settings or try again later.", e);	
			}
		}

		return null;
	}

}
