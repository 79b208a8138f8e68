/*
 * Produces HMAC-SHA1 signatures of strings and returns them either Base64-encoded or as lowercase
 * hex. The Base64 variants go through getHmacSHA1, which appends "&" to the secret before using it
 * as the key. getSign16 uses the secret unchanged, so the two forms give different MACs for the
 * same input. The three-argument getSign joins appId, json and ext with "&" and logs the signed
 * text when the PRINT_SIGN preference is on.
 */
package com.bravitor.common.net;

import android.util.Log;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.sun.mail.util.BASE64EncoderStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

    private static final String HMAC_SHA1 = "HmacSHA1";
    private static final String UTF8 = "UTF-8";

    /**
     * 对字符串 value 用 secret 数字签名
     */
    private static byte[] getHmacSHA1(String value, String secret) {
        try {
            byte[] data = value.getBytes(UTF8);
            // The key is the secret plus "&", e.g. "abc" becomes "abc&"; any exception makes the
            // method return null.
            byte[] keyBytes = (secret + "&").getBytes(UTF8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(keySpec);
            return mac.doFinal(data);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
            return null;
        }
    }


    /**
     * 对数字签名进行 Base64 编码
     */
    private static String getSign(byte[] sign) {
        // A 20-byte SHA1 MAC encodes to 28 Base64 characters.
        return new String(BASE64EncoderStream.encode(sign));
    }


    /**
     * 对 appId、json、ext 拼接后的字符串进行签名
     *
     * @param appId
     * @param json
     * @param ext
     * @param openKey 密钥
     * @return Base64 编码的签名
     */

    public static String getSign(String appId, String json, String ext, String openKey) {
        // E.g. appId "a1", json "{}" and ext "" give "a1&{}&".
        String value = appId + "&" + json + "&" + ext;
        String sign = getSign(getHmacSHA1(value, openKey));

        boolean printSign = SharedPreferencesUtil.getBooleanValue("PRINT_SIGN", false);
        if(printSign) {
            Log.d("YD", String.format("签名(%s) = (%s)", value, sign));
        }
        return sign;
    }


    /**
     * 对字符串进行签名
     *
     * @param source  待签名字符串
     * @param openKey 密钥
     * @return Base64 编码的签名
     */
    public static String getSign(String source, String openKey) {
        return getSign(getHmacSHA1(source, openKey));
    }

    /**
     * 对 source 取 HmacSHA1，再换成十六进制字符串
     *
     * @param source  待签名字符串
     * @param openKey 密钥
     * @return 小写十六进制签名，出错时为空字符串
     */
    public static String getSign16(String source, String openKey) {
        String sign = "";
        try {
            byte[] data = source.getBytes(UTF8);
            // No "&" is appended to the key here, unlike getHmacSHA1.
            byte[] keyBytes = openKey.getBytes(UTF8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(keySpec);
            // The 20-byte MAC becomes 40 hex characters.
            sign = bytesToHexString(mac.doFinal(data)).toLowerCase();
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        return sign;
    }

    /**
     * 字节 --> 十六进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null, not an empty string, for null or empty input.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking maps bytes above 0x7F to 128..255 instead of negatives, e.g. byte -1 becomes
            // 255, then "ff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Pads single-digit values so each byte takes two characters, e.g. 0x0A gives "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
