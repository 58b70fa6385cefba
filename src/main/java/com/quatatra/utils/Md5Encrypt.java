package com.quatatra.utils;

import java.security.MessageDigest;

public class Md5Encrypt {

	/** 32-character lowercase hex MD5 of the UTF-8 bytes. */
	public static String md5(String plain) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
