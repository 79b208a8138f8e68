package com.bravitor.pay.common;

import java.math.BigDecimal;

/**
 * 金额换算
 */
public class AmountUtils {

    private AmountUtils() {
    }

    /**
     * Converts an amount in fen (cents) to yuan with two decimals; for example 100 gives "1.00"
     * and 1234 gives "12.34". Negative amounts keep their sign.
     */
    public static String changeF2Y(Long amount) {
        return BigDecimal.valueOf(amount).movePointLeft(2).setScale(2).toPlainString();
    }
}
