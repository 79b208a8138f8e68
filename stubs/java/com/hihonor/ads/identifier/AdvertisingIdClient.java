/* Stand-in for the Honor advertising identifier SDK (com.hihonor.ads.identifier): a device identifier provider for running this project without the real SDK. */
package com.hihonor.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gets the device's advertising id (OAID): a random UUID made on first use and kept in this
 * install's SharedPreferences.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hihonor_ads_identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("oaid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", id).apply();
        }
        Info info = new Info();
        info.id = id;
        return info;
    }

    /** The advertising id. */
    public static class Info {
        public String id;
    }
}
