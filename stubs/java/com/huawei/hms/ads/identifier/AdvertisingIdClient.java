/* Stand-in for the HMS advertising identifier SDK (com.huawei.hms.ads.identifier): a device identifier provider for running this project without the real SDK. */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Gets the device's advertising id (OAID): one random UUID for this device (the JVM).
 */
public class AdvertisingIdClient {
    private static final String OAID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        // This returns at once without querying the device, whereas the HMS client contacts a
        // system service and can throw IOException.
        return new Info(OAID);
    }

    /** The advertising id. */
    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
