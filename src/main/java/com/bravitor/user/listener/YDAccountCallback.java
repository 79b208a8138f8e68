package com.bravitor.user.listener;

/**
 * Results of the login / real-name screens.
 */
public interface YDAccountCallback {

    /**
     * A raw result string (for example the real-name result JSON).
     */
    void onResult(String result);

    /**
     * @param type    callback type (login, register, retrieve, quick register)
     * @param account the logged-in account
     */
    void onSuccess(int type, YDAccountModel account);

    /**
     * @param type    callback type
     * @param code    error code
     * @param message error message
     */
    void onError(int type, int code, String message);

    /**
     * The user cancelled.
     */
    void onCancel();
}
