package com.quatatra.threepart.pay;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

	/**
	 * SHA1withRSA signature of the UTF-8 content with a Base64 PKCS8 private key, Base64-encoded;
	 * "" when the key is empty or bad (the caller URL-encodes the result, so it must not be null).
	 */
	public static String sign(String content, String privateKey) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey))));
			s.update(content.getBytes("UTF-8"));
			return Base64.encode(s.sign());
		} catch (Exception e) {
			return "";
		}
	}
}
