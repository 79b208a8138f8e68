package com.bravitor.user.listener;

/**
 * Told when the current account is switched.
 */
public interface YDAccountSwitchCallback {

    /**
     * @param curAccountInfo the account that was active before the switch
     */
    void callback(YDAccountModel curAccountInfo);
}
