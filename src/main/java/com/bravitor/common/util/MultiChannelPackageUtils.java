/*
 * Finds a distribution channel name either from the config value "CHANNEL" or from a marker entry
 * inside the installed APK. Also reads string meta-data from the manifest.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravitor.common.YdConfigUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MultiChannelPackageUtils {

    public static String getChannelFromMeta() {
        return YdConfigUtil.getStringValueInConfig("CHANNEL");
    }

    public static String getChannelFromMeta(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        String ret = "";
        String channel = "";
        try (ZipFile zipfile = new ZipFile(sourceDir)) {
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // Only the first entry starting with META-INF/YDChannel_ is used. The channel is
                // everything after the first underscore, so META-INF/YDChannel_abc_2 yields abc_2.
                if (entryName.startsWith("META-INF/YDChannel_")) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            channel = "error";
            Log.e("YD", String.format("读取文件(%s)异常", sourceDir), e);
        }
        // With no marker entry, ret stays empty and split yields one element. The result is then
        // empty, or "error" if reading the APK failed.
        String[] split = ret.split("_");
        if (split.length >= 2) {
            channel = ret.substring(split[0].length() + 1);
        }
        return channel;
    }

    public static String getStringMetaData(Context context, String key) {
        String result ="";

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives null. A missing meta-data bundle, or any failure in the lookup,
            // is logged and leaves the empty string as the result.
            result = appInfo.metaData.getString(key);
        } catch (Exception e) {
            Log.e("YD", "getStringMetaData Exception",e);
        }
        return result;
    }
}
