package com.bravitor.common.net;

/**
 * Base64 编码（RFC 4648 标准字母表，"=" 补齐，不换行）。
 */
public class BASE64EncoderStream {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private BASE64EncoderStream() {
    }

    /**
     * Encodes data as ASCII Base64 bytes with "=" padding and no line breaks; for example the
     * bytes of "Man" give "TWFu" and of "Ma" give "TWE=". Null gives null.
     */
    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        int i = 0;
        // Each full group of 3 bytes becomes 4 characters.
        for (; i + 2 < data.length; i += 3) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            out[o++] = (byte) ALPHABET[(n >>> 18) & 0x3f];
            out[o++] = (byte) ALPHABET[(n >>> 12) & 0x3f];
            out[o++] = (byte) ALPHABET[(n >>> 6) & 0x3f];
            out[o++] = (byte) ALPHABET[n & 0x3f];
        }
        int rest = data.length - i;
        if (rest == 1) {
            int n = (data[i] & 0xff) << 16;
            out[o++] = (byte) ALPHABET[(n >>> 18) & 0x3f];
            out[o++] = (byte) ALPHABET[(n >>> 12) & 0x3f];
            out[o++] = '=';
            out[o] = '=';
        } else if (rest == 2) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            out[o++] = (byte) ALPHABET[(n >>> 18) & 0x3f];
            out[o++] = (byte) ALPHABET[(n >>> 12) & 0x3f];
            out[o++] = (byte) ALPHABET[(n >>> 6) & 0x3f];
            out[o] = '=';
        }
        return out;
    }
}
