package com.belneza.cas.network;

/**
 * Thrown when the user canceled the CAS login dialog, so the CAS request that needed the login
 * is given up. Unchecked, like every CASException.
 */
public class CASRequestCanceledException extends CASException {

	public final static String DEFAULT_MESSAGE = "CAS request canceled by user.";

	public CASRequestCanceledException() {
		super(DEFAULT_MESSAGE);
	}
}
