/*
 * Asks CAS for the user's extension with a get-user-extension config request and stores the
 * returned value in the active session's userDn field. It needs the session URI and session ID
 * from an earlier login and sends the request through the host's foreground call. It then checks
 * for an abort, for a server error via ProcessCAS.checkForError, and for the "extension" field, in
 * that order. A reply that cannot be read as JSON clears the session's login state before the
 * failure is thrown.
 */
package com.belneza.cas.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's extension (DN) from CAS.
 *
 */
public class UserDNCAS {
    
    /**
     * Fetches the user extension and stores it as the active session's userDn. Always returns
     * null. Throws CASException if there is a failure.
     */
    public static String runFG(ISessionHost host) throws InterruptedException {
        Session se = host.getActiveSession();
        if (se.getHttpUri() == null || se.getHttpUri().length() == 0) {
            throw new IllegalArgumentException("httpUri not specified!");
        }
        if (se.sessionId == null) {
            throw new IllegalArgumentException("sessionId not specified!");
        }
        final String url = host.getActiveSession().getHttpUri() + "/Execute?SessionId="
                + host.getActiveSession().sessionId;

        // build JSON request
        final JSONObject request = new JSONObject();

        try {
            request.put("topic", "config");
            request.put("message", "get-user-extension");
        } catch (JSONException e) {
            host.getLogger()
                    .e("UserDNCAS.runFG()",
                            "Exception when building JSON request. request='" + request.toString()
                                    + "' e=" + e.toString());
            throw new CASException("Bug! userDNCAS - failed to make JSON command. "
                    + e.getMessage(), e);
        }

        final String jsonRequest = request.toString();
        host.getLogger().d("UserDNCAS.runFG()", "url=" + url);
        host.getLogger().d("UserDNCAS.runFG()", "jsonRequest=" + jsonRequest);

        String response = host.runFGCASRequest(url, jsonRequest);

        // make sure this command has not been canceled...
        if (se.hasActiveCommand()) {
            se.throwIfCommandAborting();
        }

        // result is never assigned, so callers always get null and must read the extension from
        // the session's userDn.
        String result = null;
        if (response != null) {
            host.getLogger().d("UserDNCAS.runFG()", "response=" + response);
            try {
                // process the response
                final JSONObject jsonResponse = new JSONObject(response);
                ProcessCAS.checkForError(jsonResponse, host.getLogger());
                String extension = jsonResponse.getString("extension");
                host.getActiveSession().userDn = extension;
            } catch (JSONException e) {
                // clear the session parameters
                if (host != null && host.getActiveSession() != null) {
                    // This drops the auth token, session ID, userDn and ABC ticket, so this method
                    // and SubscribeCAS reject calls until sessionId is set again.
                    host.getActiveSession().cleanSessionParams();
                }
                throw new CASException("Bug! UserDNCAS could not interpret response!");
            }
        }

        return result;
    }

}
