/*
 * Sends a subscribe-events request for one event name to the CAS Execute endpoint of the active
 * session and checks the numeric reply code. It needs the session URI and session ID set by an
 * earlier login, sends the JSON through the host's foreground request call, and checks whether the
 * active command is aborting before it reads the reply.
 */
package com.belneza.cas.network;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeCAS {

    /**
     * Subscribes the active session to the given CAS event.
     */
    public static void runFG(ISessionHost host, String subE) throws CASException,
            InterruptedException {
        Session se = host.getActiveSession();
        if (se.getHttpUri() == null || se.getHttpUri().length() == 0) {
            throw new IllegalArgumentException("httpUri not specified!");
        }
        if (se.sessionId == null) {
            throw new IllegalArgumentException("sessionId not specified!");
        }
        final String url = se.getHttpUri() + "/Execute?SessionId=" + se.sessionId;

        final String jsonRequest = "{\"topic\":\"subscribe\",\"message\":\"subscribe-events\",\"subscribe\":[[\"" + subE + "\"]]}";
        host.getLogger().d("SubscribeCAS.runFG()", "url=" + url);
        host.getLogger().d("SubscribeCAS.runFG()", "jsonRequest=" + jsonRequest);
        String result = host.runFGCASRequest(url, jsonRequest);
        se.throwIfCommandAborting();
        // A null result skips every check and the method returns normally; a non-zero "response"
        // or a reply that is not valid JSON becomes a CASException.
        if (result != null) {
            host.getLogger().d("SubscribeCAS.runFG()", "result=" + result);
            try {
                JSONObject jsonResponse = new JSONObject(result);
                int response = jsonResponse.getInt("response");
                if (response != 0) {
                    throw new CASException("SubscribeCAS failed");
                }
            } catch (JSONException e) {
                throw new CASException(e);
            }
        }
    }
}
