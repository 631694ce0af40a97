package com.belneza.cas.network;

/**
 * What a CAS command needs from the application that runs it: the session, a logger, MD5, the
 * HTTP transport and the login prompts. The requests and the prompts block: call them off the UI
 * thread.
 */
public interface ISessionHost {

	/**
	 * The session the commands run in, or null until initSession() made one.
	 */
	Session getActiveSession();

	ILogger getLogger();

	IUtils getUtils();

	/**
	 * Sends one request and returns the reply body. A null json sends a GET; any other value,
	 * even an empty one, is POSTed as the body. Throws CAS400ResponseException for HTTP 400 and
	 * CASException for any other failure.
	 */
	String runFGCASRequest(String url, String json);

	/**
	 * Creates the active session from the stored settings, asking the user for credentials when
	 * none are stored. False means no session could be made.
	 */
	boolean initSession();

	/**
	 * Asks for new credentials (or switches back to the configured server) after a login failed.
	 * True means try again; false means the user canceled.
	 */
	boolean retryCASLogin();

	/**
	 * Told when the credentials are good but the user may not use mobile access.
	 */
	void onMobileAccessNotAllowed();

	/**
	 * Told after SessionManager accepted the credentials; the session's home server is set then.
	 */
	void onAuthenticationSuccessful();

	/**
	 * Told when a SessionManager call failed. True means the host switched servers and the call
	 * should be retried.
	 */
	boolean onSessionManagerCallFailed(Exception e);

	/**
	 * Drops the active session. Throws CASException while a command is running in it.
	 */
	void clearActiveSession();

	/**
	 * The next "sequence-id" for a command: "0", "1", ... for this host.
	 */
	String getSequenceID();

	/**
	 * The "self-identification" and "app-id" of this client.
	 */
	String getClientID();
}
