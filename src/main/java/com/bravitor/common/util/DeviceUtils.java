/*
 * Reads device facts from Build and Settings.Secure: version and maker strings, the Android ID, a
 * derived device UUID, and an emulator guess. Every method queries the system on each call, and
 * nothing is cached.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 设备信息
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Settings.Secure.ANDROID_ID, or null when the system has none.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A UUID derived from ANDROID_ID and the Build fields, so the same device gives the same value
     * each time. Needs the context in YdApplicationUtil.
     */
    public static String getDeviceUUID() {
        String androidId = getAndroidId(YdApplicationUtil.getContext());
        // When ANDROID_ID is null, concatenation writes the text null, so the seed still varies
        // with the Build fields.
        String seed = androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes hashes the seed with MD5 into a version 3 UUID, so equal seeds always
        // give the same 8-4-4-4-12 hex string.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Whether the device looks like an emulator, judged by the Build fields that emulators
     * (Android SDK, Genymotion and similar) report.
     */
    public static boolean getIsSimulator(Context context) {
        // String.valueOf turns a null Build field into the text null, so startsWith and contains
        // below cannot throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // Any one check returns true; brand and device are the only pair that must both match.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
                || "google_sdk".equals(product)
                || product.startsWith("sdk")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu");
    }
}
