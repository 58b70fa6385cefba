package com.quatatra.threepart.pay;

/** Standard-alphabet Base64 without line breaks. */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/** The decoded bytes, or null for null or malformed input. */
	public static byte[] decode(String s) {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
