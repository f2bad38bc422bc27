package com.galvonex.qinzaina.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with the app's fixed key. The cipher bytes are kept as Base64 text so
 * they can be stored in SharedPreferences; decryptDES reverses encryptDES.
 */
public class DESTools {

	private static final String KEY = "qinzaina";

	private static SecretKey getKey() throws Exception {
		// DESKeySpec takes the first 8 bytes of the key. Changing KEY makes every stored value
		// undecryptable.
		DESKeySpec spec = new DESKeySpec(KEY.getBytes("UTF-8"));
		return SecretKeyFactory.getInstance("DES").generateSecret(spec);
	}

	public static String encryptDES(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		// PKCS5 pads to 8-byte blocks: a 5-byte text becomes 8 bytes, and an 8-byte text becomes
		// 16 bytes, which is 24 Base64 characters.
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the text on one line; decryptDES must decode with the same flag.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String decryptDES(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		byte[] data = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(data, "UTF-8");
	}
}
