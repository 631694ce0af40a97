package com.belneza.cas.network;

/**
 * Receives the outcome of a CAS command, on the command's own thread. Exactly one of the two
 * methods is called per command, unless the command was aborted or mobile access was denied.
 */
public interface ICASResponseListener {

	/**
	 * The command succeeded. response holds "cmd" (the command id), "cmdStatus" and the
	 * command's own fields.
	 */
	void commandResponseSuccess(CASResult response);

	void commandResponseFail(CASException e);
}
