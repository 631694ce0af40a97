package com.belneza.cas.network;

/**
 * Result of one CAS command: "cmd" (Integer, the NetworkCommand.kCmd... id), "cmdStatus"
 * (Integer, 0 = success) and the fields the command parsed from the reply.
 */
public class CASResult extends StringToObjectHash {

	private static final long serialVersionUID = 1L;

	public CASResult() {
		super();
	}
}
