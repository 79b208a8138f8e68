/* Stand-in for the Honor advertising identifier SDK (com.hihonor.ads.identifier): a device identifier provider for running this project without the real SDK. */
package com.hihonor.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Gets the device's advertising id (OAID): one random UUID for this device (the JVM).
 */
public class AdvertisingIdClient {
    private static final String OAID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        Info info = new Info();
        info.id = OAID;
        return info;
    }

    /** The advertising id. */
    public static class Info {
        public String id;
    }
}
