package com.belneza.cas.network;

import java.util.Hashtable;

/**
 * A table of named values (String, Integer, Boolean, Vector ...) handed from the CAS commands to
 * their listeners. A missing name reads as null, so putting null removes the name instead of
 * failing.
 */
public class StringToObjectHash extends Hashtable<String, Object> {

	private static final long serialVersionUID = 1L;

	public StringToObjectHash() {
		super();
	}

	@Override
	public synchronized Object put(String key, Object value) {
		if (value == null) {
			return remove(key);
		}
		return super.put(key, value);
	}
}
