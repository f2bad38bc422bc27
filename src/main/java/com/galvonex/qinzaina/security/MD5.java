package com.galvonex.qinzaina.security;

import com.galvonex.qinzaina.tools.MD5Util;

/**
 * Keyed MD5 sign: the lowercase hex MD5 of the text followed by the key. Both GestureLockUtil
 * classes store gesture passwords with it, so they read each other's values.
 */
public class MD5 {

	public String getSign(String key, String text) {
		// The key is appended after the text, so swapping the arguments gives a different sign.
		return MD5Util.getStringMD5(text + key);
	}
}
