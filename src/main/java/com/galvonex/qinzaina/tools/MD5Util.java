package com.galvonex.qinzaina.tools;

import java.security.MessageDigest;

/**
 * Plain MD5 of a string as 32 lowercase hex digits; the password is sent to the server in this
 * form.
 */
public class MD5Util {

	public static String getStringMD5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns a negative byte into 0 to 255, and %02x keeps the leading zero,
				// e.g. 0x0a becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Java platforms always provide MD5 and UTF-8, so this is not expected to be reached.
			throw new RuntimeException(e);
		}
	}
}
