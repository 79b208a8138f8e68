/*
 * Computes HMAC-SHA1 signatures over UTF-8 text and returns them either as Base64 or as lowercase
 * hex. The Base64 variants go through getHmacSHA1, which appends "&" to the key before use.
 * getSign16 uses the key exactly as given, so the two forms do not match for the same key.
 */
package com.bravitor.pay.common;

import android.util.Log;

import com.sun.mail.util.BASE64EncoderStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {
	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String UTF8 = "UTF-8";

	/**
	 * 计算签名
	 * <ul>
	 * <li>只支持UTF-8编码</li>
	 * <li>只支持HmacSHA1加密</li>
	 * </ul>
	 * 
	 * @param value
	 * @param key
	 * @return
	 */
	private static byte[] getHmacSHA1(String value, String key) {
		try {
			byte[] valueBytes = value.getBytes(UTF8);
			// The trailing "&" is added only on this path, so a key "k" is used as the bytes of
			// "k&".
			byte[] keyBytes = (key + "&").getBytes(UTF8);
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);

			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(signingKey);
			return mac.doFinal(valueBytes);
		} catch (Exception e) {
			// Any failure, such as an unknown charset or algorithm, is logged and reported as a
			// null result instead of an exception.
			Log.e("YD","exception",e);
			return null;
		}
	}
	
	private static String getSign(byte[] hashBytes) {
		return new String(BASE64EncoderStream.encode(hashBytes));
	}
	
	public static String getSign(String appId, String json, String ext, String openKey) {
		// Fields are joined in this fixed order with "&": appId "A", json "{}" and ext "x" give
		// the signed text "A&{}&x".
		String value = appId + "&" + json + "&" + ext;
		byte[] hashBytes = getHmacSHA1(value, openKey);
		return getSign(hashBytes);
	}

	public static String getSign(String value, String key) {
		byte[] hashBytes = getHmacSHA1(value, key);
		return getSign(hashBytes);
	}

	public static String getSign16(String value, String key) {
		String sign = "";
		try {
			byte[] valueBytes = value.getBytes(UTF8);
			byte[] keyBytes = key.getBytes(UTF8);
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, HMAC_SHA1);

			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(signingKey);

			// A 20-byte HMAC-SHA1 result becomes 40 hex characters; on failure the empty string
			// set above is returned.
			sign = bytesToHexString(mac.doFinal(valueBytes)).toLowerCase();

		} catch (Exception e) {
			Log.e("YD","exception",e);
		}

		return sign;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or empty input yields null, not an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking maps a negative byte into 0..255, so -1 becomes 255 and prints as "ff";
			// without it toHexString would print "ffffffff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Single-digit values get a leading zero, so byte 5 yields "05" and every byte takes
			// exactly two characters.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

}
