/*
 * Reads the assets file ydConfig as Java properties into a static concurrent map and serves typed
 * lookups from it. loadConfigFile needs the context already set in YdApplicationUtil, which YdSdk
 * does just before calling it; until it has run, every lookup misses the map. All getters go
 * through the same single map read, and the int and long overloads without a default pass 0 and
 * 0L.
 */
package com.bravitor.common;

import android.util.Log;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.YdApplicationUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置文件获取
 * <p>
 * 配置文件路径：assets/ydConfig
 * 不使用时不用单独初始化，会自动处理
 * </p>
 *
 */
public class YdConfigUtil {
    /**
     * Shared across threads; loading again overwrites matching keys but never removes keys missing
     * from the new file.
     */
    private static final Map<String, String> CONFIG_INFO_MAP = new ConcurrentHashMap<>();

    public static void loadConfigFile() {
        String ydConfig = "ydConfig";
        try(InputStream inputStream = YdApplicationUtil.getContext().getAssets().open(ydConfig)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Keys and values are trimmed, so trailing spaces that Properties keeps in values
            // never reach callers.
            for (Map.Entry<Object, Object> field : properties.entrySet()) {
                Object key = field.getKey();
                Object value = field.getValue();
                if(ObjectUtil.isNotNull(key)) {
                    CONFIG_INFO_MAP.put(ObjectUtil.toStr(key).trim(), ObjectUtil.toStr(value).trim());
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is treated as normal: it is logged at debug level and the map stays
            // as it was.
            Log.d("YD", String.format("没有配置文件(%s)", ydConfig));
        } catch (Exception e) {
            // If properties.load itself fails, nothing has been put yet, so the map is left
            // unchanged.
            Log.e("YD", String.format("读取配置文件(%s)时异常", ydConfig), e);
        }
    }

    // ----------------------------------------- 私有方法 -----------------------------------------

    private static String getValue(String key) {
        return CONFIG_INFO_MAP.get(key);
    }

    // ----------------------------------------- 公共方法 -----------------------------------------

    public static String getStringValueInConfig(String key) {
        return getStringValueInConfig(key, "");
    }

    public static String getStringValueInConfig(String key, String defaultValue) {
        return ObjectUtil.defaultIfBlank(getValue(key), defaultValue);
    }

    public static boolean getBooleanValueInConfig(String key) {
        return ObjectUtil.toBool(getValue(key));
    }

    public static int getIntValueInConfig(String key) {
        return getIntValueInConfig(key, 0);
    }

    public static int getIntValueInConfig(String key, int defaultValue) {
        return ObjectUtil.toInt(getValue(key), defaultValue);
    }

    public static long getLongValueInConfig(String key) {
        return getLongValueInConfig(key, 0L);
    }

    public static long getLongValueInConfig(String key, long defaultValue) {
        return ObjectUtil.toLong(getValue(key), defaultValue);
    }
}
