/*
 * Computes an HMAC-SHA1 over a UTF-8 string, keyed by the open key with "&" appended, and returns
 * it raw or Base64-encoded. getSign passes getHmacSHA1's result straight to the encoder, including
 * the null that getHmacSHA1 returns after logging when any step throws.
 */
package com.bravitor.common.util.security;

import android.util.Log;

import com.sun.mail.util.BASE64EncoderStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GlobalSecurityUtils {

	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String UTF8 = "UTF8";
	
	public static byte[] getHmacSHA1(String source, String openKey) {
		try {
			byte[] data = source.getBytes(UTF8);
			byte[] key = (openKey + "&").getBytes(UTF8);
			SecretKeySpec sigKey = new SecretKeySpec(key, HMAC_SHA1);
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(sigKey);
			return mac.doFinal(data);
		} catch (Exception e) {
			Log.e("YD", "exception", e);
		}
		return null;
	}
	
	public static String getSign(String source, String openKey) {
		byte[] hmac = getHmacSHA1(source, openKey);
		return new String(BASE64EncoderStream.encode(hmac));
	}
}
