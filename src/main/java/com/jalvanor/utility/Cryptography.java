package com.jalvanor.utility;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Cryptography {

	/**
	 * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "abc" gives
	 * "900150983cd24fb0d6963f7d28e17f72".
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
