/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;

import java.util.UUID;

/**
 * Channel billing. No money can move through this stand-in, so every order ends unpaid
 * (PayNotifier.onFailed) unless a test has called setPaidForTest(true).
 */
public class Payment {
    private static final Payment INSTANCE = new Payment();
    private static boolean paidForTest = false;

    private Payment() {
    }

    public static Payment getInstance() {
        return INSTANCE;
    }

    /** Test hook: when true, orders are reported as paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Never reports onCancel, unlike the real SDK, which does when the player closes the payment
     * screen.
     */
    public void pay(Activity activity, final OrderInfo orderInfo, GameRoleInfo gameRoleInfo) {
        Log.d("QuickSDK", "pay " + orderInfo + " " + gameRoleInfo);
        final boolean paid = paidForTest;
        QuickSDK.post(new Runnable() {
            @Override
            public void run() {
                PayNotifier notifier = QuickSDK.getInstance().getPayNotifier();
                if (notifier == null) {
                    return;
                }
                if (paid) {
                    String sdkOrderID = UUID.randomUUID().toString().replace("-", "");
                    notifier.onSuccess(sdkOrderID, orderInfo.getCpOrderID(), orderInfo.getExtrasParams());
                } else {
                    notifier.onFailed(orderInfo.getCpOrderID(), "-1", "payment unavailable");
                }
            }
        });
    }
}
