/* Stand-in for the MSA OAID SDK (com.bun.miitmdid): a device identifier provider for running this project without the real SDK. */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

/**
 * Gets the device's OAID. The id is a random UUID made on first use and kept in this install's
 * SharedPreferences. The listener is called before InitSdk returns, hence the code 1008610
 * (success, synchronous).
 */
public class MdidSdkHelper {
    private static final int CODE_SYNC_SUCCESS = 1008610;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("miitmdid", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", id).apply();
        }
        final String oaid = id;
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return CODE_SYNC_SUCCESS;
    }
}
