package com.galvonex.qinzaina.security;

import java.security.MessageDigest;

/**
 * Keyed MD5 sign: the lowercase hex MD5 of the text followed by the key. Both GestureLockUtil
 * classes store gesture passwords with it, so they read each other's values.
 */
public class MD5 {

	public String getSign(String key, String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((text + key).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present on Android, so this is not reached in practice.
			throw new RuntimeException(e);
		}
	}
}
