/*
 * Validates text against a mobile-number pattern that is compiled once and shared by every call.
 */
package com.bravitor.common.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtils {

    /**
     * Mainland mobile number: 11 digits, starting with 1 and a second digit from 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private RegularUtils() {
    }

    /**
     * Whether text is a mainland mobile number, such as 13812345678. Null gives false.
     */
    public static boolean isMobile(String text) {
        // matches requires the whole string to fit, so spaces, dashes or a country prefix, as in
        // +8613812345678, give false.
        return text != null && MOBILE.matcher(text).matches();
    }
}
