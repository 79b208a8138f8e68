/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk.notifier;

/** Receives the result of User.logout. */
public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String code, String msg);
}
