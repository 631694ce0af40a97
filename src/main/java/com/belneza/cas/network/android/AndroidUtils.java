/*
 * Supplies the IUtils MD5 digest by hashing only the first length bytes of the given array with
 * the platform MessageDigest.
 */
package com.belneza.cas.network.android;

import com.belneza.cas.network.IUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidUtils implements IUtils {

	@Override
	public byte[] md5Digest(byte[] data, int length) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 algorithm not available!");
		}
		md5.update(data,0,length);			
		return md5.digest();
	}

	
}
