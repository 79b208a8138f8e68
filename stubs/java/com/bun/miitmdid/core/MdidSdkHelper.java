/* Stand-in for the MSA OAID SDK (com.bun.miitmdid): a device identifier provider for running this project without the real SDK. */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

/**
 * Gets the device's OAID: one random UUID for this device (the JVM). The listener is called before InitSdk returns, hence the code 1008610
 * (success, synchronous).
 */
public class MdidSdkHelper {
    private static final int CODE_SYNC_SUCCESS = 1008610;
    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        // context and isLogOn are ignored and support is always reported, unlike the real SDK,
        // which reports unsupported devices.
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return OAID;
            }
        });
        return CODE_SYNC_SUCCESS;
    }
}
