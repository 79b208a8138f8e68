package com.bravitor.common.listener;

/**
 * Callbacks from the SDK (or a channel adapter) to the game.
 */
public interface YdCallBack {

    /**
     * @param status 1 when init succeeded
     * @param result message
     */
    void onInitResult(int status, String result);

    /**
     * @param status 1 on success (result is the account JSON), 0 on cancel or failure
     * @param result account JSON or message
     */
    void onLoginResult(int status, String result);

    /**
     * The user logged out.
     */
    void onLogout();

    /**
     * The user switched account.
     */
    void onSwitchAccount();
}
