package com.belneza.cas.network;

/**
 * Platform helpers the CAS client needs.
 */
public interface IUtils {

	/**
	 * MD5 digest of the first length bytes of data.
	 */
	byte[] md5Digest(byte[] data, int length);
}
