/*
 * Runs one network command against CAS and reports the result to that command's callbacks. It
 * waits for the session's command slot, then authenticates as needed. It posts the JSON to
 * httpUri/cmd?SessionId=..., checks the reply for error fields, and passes the parsed JSON to
 * nc.onSuccess or a CASException to nc.onFailure. A retry loop keeps separate counters for 400
 * responses, login failures and other CAS errors, and it clears the session params between
 * attempts. authenticate chains AuthenticateCAS, LoginCAS, UserDNCAS, MCMAllowedCAS and
 * SubscribeCAS in that order, and the finally block releases the command slot.
 */
package com.belneza.cas.network;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.cas.network.command.NetworkCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessCAS {

	// The maximum number of retries (read attempts) on response code 400 from CAS.  
	private static int CAS_400_ERROR_MAX_RETRIES = 3;
	
	// The maximum number of retries (login attempts) on failure to login.  
	private static int CAS_LOGIN_MAX_RETRIES = 3;
	
	// Retries on CAS exception other than authentication failure and 400 error 
	private static int CAS_EXCEPTION_MAX_RETRIES = 1;

	/**
	 * Defaults to the "Execute" endpoint without a forced re-login.
	 */
	public static void runFG(ISessionHost host, NetworkCommand nc, String jsonRequest) {
		runFG(host, nc, jsonRequest, false);
	}

	public static void runFG(ISessionHost host, NetworkCommand nc,
			String jsonRequest, boolean needToReAuthenticate) {
		runFGImpl(host, nc, "Execute", jsonRequest, needToReAuthenticate);		
	}
	
	public static void runFGImpl(ISessionHost host, NetworkCommand nc, String cmd, String jsonRequest) {
		runFGImpl(host, nc, cmd, jsonRequest, false);
	}

	public static void runFGImpl(ISessionHost host, NetworkCommand nc, String cmd, String jsonRequest, boolean needToReAuthenticate) {
		try {

			host.getLogger().d("ProcessCAS.runFGImpl()", "nc=" + nc.toString());

			if (host.getActiveSession() == null) {
				if (!host.initSession()) {
					throw new com.belneza.cas.network.CASException("initSession failed");
				}
			}

			// Waiting for the slot here pairs with activeCommandCompleted in the finally block,
			// which releases it on every exit path.
			host.getActiveSession().waitToStartCommand(host.getLogger(), nc);

			String result;
			JSONObject json = null;
			// The counters are independent. With a maximum of 3, the fourth 400 error makes
			// retryCAS400 4, which is greater than 3, so that class gets four attempts in all. A
			// general CASException fails on its second occurrence, since 2 is greater than 1.
			int retryCAS400 = 0;
			int retryCASLogin = 0;
			int retryCASException = 0;
			boolean retryOnError;

			do {
				retryOnError = false;
				try {
					// authenticate runs on every pass, so a cleared session or a forced
					// re-authentication from the previous pass leads to a new login before the
					// request is resent.
					authenticate(host, needToReAuthenticate); 
					String url = host.getActiveSession().getHttpUri() + "/" + cmd + "?SessionId=" + host.getActiveSession().sessionId;
					host.getLogger().d("ProcessCAS.runFGImpl()", "url=" + url);
					host.getLogger().d("ProcessCAS.runFGImpl()", "jsonRequest=" + jsonRequest);
					result = host.runFGCASRequest(url, jsonRequest);
					host.getActiveSession().throwIfCommandAborting();

					if (result == null) {
						throw new CASException("Unexpected: Empty response from CAS request.");
					}

					JSONArray jsa = null;
					try {
						// A reply that starts with '[' is wrapped as {"array": [...]}, so nc
						// always receives a JSONObject, and each element is error-checked on its
						// own.
						if (result.charAt(0) != '[')
							json = new JSONObject(result);
						else {
							jsa = new JSONArray(result.toString()); 
							json = new JSONObject();
							json.put("array", jsa);
						}
					} catch (JSONException e) {
						throw new CASException(e);
					}

					if (jsa != null) {
						for (int i = 0; i < jsa.length(); i++) {
							checkForError(jsa.getJSONObject(i), host.getLogger());
						}
					} else {
						checkForError(json, host.getLogger());
					}
				} catch (CAS400ResponseException ee) {
					retryCAS400++;
					if (retryCAS400 > CAS_400_ERROR_MAX_RETRIES) {
						host.getLogger().e("ProcessCAS.runFGImpl()", "Max retries for CAS 400 errors reached - aborting!");
						throw new CASException("Failed after " + retryCAS400 + " attempts: " + ee.getMessage(), ee);
					}
					host.getLogger().d("ProcessCAS.runFGImpl()", "CAS returned 400 error - retrying.");
					// The session params are cleared before retrying after a 400 response.
					host.getActiveSession().cleanSessionParams();
					retryOnError = true;

				} catch (InvalidCASCredentialsException e) {
					// Retry the login, up to CAS_LOGIN_MAX_RETRIES times.
					// Auth directory type 3 forces a full re-authentication.
					if (configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_AUTH_DIRECTORY, -1L) == 3L) {
						needToReAuthenticate = true;
					}
					retryCASLogin++;
					if (retryCASLogin > CAS_LOGIN_MAX_RETRIES ) {
						host.getLogger().e("ProcessCAS.runFGImpl()", "Max retries for CAS login failures reached - aborting!");
						throw new CASException("Failed after " + retryCASLogin + " attempts: " + e.getMessage(), e);
					}
					host.getLogger().d("ProcessCAS.runFGImpl()", "CAS login failed - retrying.");
					host.getActiveSession().cleanSessionParams();
					retryOnError = true;

				} catch (CASMobileAccessNotAllowedException e) {
					// On a refusal the host is told, and nc gets neither onSuccess nor onFailure.
					host.onMobileAccessNotAllowed ();
					if (host.getActiveSession() != null) {
						host.getActiveSession().activeCommandCompleted(host.getLogger());
					}
					return;

				} catch (CASException e) {
					// Retry after a re-authentication.
					retryCASException++;
					// A second general CASException goes to the outer catch and then to
					// nc.onFailure.
					if (retryCASException > CAS_EXCEPTION_MAX_RETRIES) {
						throw e;
					}

					host.getLogger().d("ProcessCAS.runFGImpl()", "CAS Command failed - retrying after reauthentication.");
					if (host.getActiveSession() != null) {
						host.getActiveSession().cleanSessionParams();
					}
					needToReAuthenticate = true;
					retryOnError = true;
				}

			} while( retryOnError  );

			// json holds the reply from the last, successful pass.
			nc.onSuccess (json);
		} catch (CASException e) {
			nc.onFailure(e); 
		} catch (InterruptedException e) {
			// The interrupt flag is restored for callers, and nc is not notified of the abort.
			Thread.currentThread().interrupt();
			host.getLogger().d("ProcessCAS.runFGImpl()", "Command aborted.");
		} catch (Exception e) {
			nc.onFailure(new CASException(e)); 
		} finally {
			if (host.getActiveSession() != null) {
				host.getActiveSession().activeCommandCompleted(host.getLogger());
			}
		}
	}

	/**
	 * The top-level error and the nested error are checked independently. A
	 * "system.config.response" that is not an object becomes a CASException.
	 */
	static void checkForError (JSONObject json, ILogger logger) throws CASException {
		/*
		 * A response may either be a command failure response e.g. {"error": -1073741820} 
		 * or a successful response with a nested "system.config.response" object,
		 * which may itself carry an "error" field.
		 */
		
		if (json.has("error")) {
			NetworkCommand.throwCASExceptionOnError(json, logger);
		}
		
		if (json.has("system.config.response")) {
			try {
				JSONObject systemconfigResponse = json.getJSONObject("system.config.response"); 
				if (systemconfigResponse.has("error")) {
					NetworkCommand.throwCASExceptionOnError(systemconfigResponse, logger);
				}
			} catch (JSONException e) {
				logger.w("ProcessCAS.checkForError()", "Error parsing JSON in system.config.response. e=" + e.toString());
				throw new CASException(e);
			}
		}
	}
	
	static void authenticate(ISessionHost host) throws InterruptedException {
		authenticate(host, false);
	}
	
	static void authenticate(ISessionHost host, boolean needToReAuthenticate) throws InterruptedException {

		boolean needToCheckMobileAccessAndSubscribeForVM = false;

		// With no auth token, that is on the ticket path, a ticket that needs renewal clears
		// sessionId, which forces the full login below.
		if (host.getActiveSession().auth_token == null && host.getActiveSession().isABCTicketNeedRenewal()) {
			// ABC ticket needs renewal - clear the sessionId so a new one is obtained
			host.getActiveSession().sessionId = null;
		}

		// LoginCAS can return without setting sessionId when the reply is null, so the null check
		// after it is what turns that case into a failure.
		if (host.getActiveSession().sessionId == null || needToReAuthenticate) {
			AuthenticateCAS.runFG(host);
			host.getActiveSession().throwIfCommandAborting();
			LoginCAS.runFG(host);
			host.getActiveSession().throwIfCommandAborting();
			if (host.getActiveSession().sessionId == null) {
				throw new CASException("LoginCAS did not return a SessionID");
			}
			needToCheckMobileAccessAndSubscribeForVM = true;
		}
		// The user DN is fetched whenever it is missing, even when the existing session is reused.
		if (host.getActiveSession().userDn == null) {
			UserDNCAS.runFG(host);
			host.getActiveSession().throwIfCommandAborting();
			needToCheckMobileAccessAndSubscribeForVM = true;
		}

		// The mobile-access check and the "vm" subscription run only after a fresh login or DN
		// lookup, and only when a DN is present, because MCMAllowedCAS requires one.
		if (needToCheckMobileAccessAndSubscribeForVM && host.getActiveSession().userDn != null) {
			MCMAllowedCAS.runFG(host);
			SubscribeCAS.runFG(host, "vm");
			host.getActiveSession().throwIfCommandAborting();
		}
	}
}
