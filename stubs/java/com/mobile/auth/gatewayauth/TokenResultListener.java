/* Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth): a device with no usable SIM unless a test says otherwise, for running this project without the real SDK. */
package com.mobile.auth.gatewayauth;

/** Receives results as TokenRet JSON (see TokenRet.fromJson). */
public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
