/*
 * Wraps Android SharedPreferences with typed getters and setters that use the GLOBAL_APP_PREF file
 * when no namespace is given. Every typed call ends in setValue or getValue. These pick the put or
 * get method from the runtime type of the value or the default, and open the file in MODE_PRIVATE
 * on the Context from YdApplicationUtil. The JSON helpers keep a JSONObject as a string under one
 * key and rewrite it on each change by reading, modifying and storing it again. Writes use
 * apply(), so the in-memory value changes at once while the disk write finishes later.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sharePerferences存储
 *
 */
public class SharedPreferencesUtil {

    /**
     * Preference file name used by every overload without a namespace argument and by both JSON
     * helpers.
     */
    private static final String DEFAULT_NAMESPACE = "GLOBAL_APP_PREF";

    public static void setBooleanValue(String key, boolean value) {
        setBooleanValue(DEFAULT_NAMESPACE, key, value);
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }


    public static boolean getBooleanValue(String key, boolean defValue) {
        return getBooleanValue(DEFAULT_NAMESPACE, key, defValue);
    }

    public static void setIntValue(String key, int value) {
        setIntValue(DEFAULT_NAMESPACE, key, value);
    }

    public static int getIntValue(String key) {
        return getIntValue(key, 0);
    }


    public static int getIntValue(String key, int defValue) {
        return getIntValue(DEFAULT_NAMESPACE, key, defValue);
    }

    public static void setLongValue(String key, long value) {
        setLongValue(DEFAULT_NAMESPACE, key, value);
    }

    public static long getLongValue(String key) {
        return getLongValue(key, 0L);
    }


    public static long getLongValue(String key, long defValue) {
        return getLongValue(DEFAULT_NAMESPACE, key, defValue);
    }

    public static void setStringValue(String key, String value) {
        setStringValue(DEFAULT_NAMESPACE, key, value);
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String defValue) {
        return getStringValue(DEFAULT_NAMESPACE, key, defValue);
    }


    public static void setBooleanValue(String namespace, String key, boolean value) {
        setValue(namespace, key, value);
    }

    public static boolean getBooleanValue(String namespace, String key, boolean defValue) {
        // The boxed Boolean default steers getValue into its getBoolean branch, so the cast back
        // matches the returned type.
        return (Boolean) getValue(namespace, key, defValue);
    }

    public static void setIntValue(String namespace, String key, int value) {
        setValue(namespace, key, value);
    }

    public static int getIntValue(String namespace, String key, int defValue) {
        return (Integer) getValue(namespace, key, defValue);
    }

    public static void setLongValue(String namespace, String key, long value) {
        setValue(namespace, key, value);
    }

    public static long getLongValue(String namespace, String key, long defValue) {
        return (Long) getValue(namespace, key, defValue);
    }

    public static void setJsonIntValue(String key, String jkey, int jvalue) {
        setJsonObjectValue(key, jkey, jvalue);
    }

    public static void setJsonValue(String key, String jkey, JSONObject jvalue) {
        setJsonObjectValue(key, jkey, jvalue);
    }

    /**
     * A missing stored value reads as "{}", so the first put creates a one-entry object;
     * setJsonIntValue("k", "a", 1) on an empty file stores {"a":1} under k.
     */
    private static void setJsonObjectValue(String key, String jkey, Object jvalue) {
        String namespace = DEFAULT_NAMESPACE;
        String v = getStringValue(namespace, key, "{}");
        try {
            JSONObject jsonObject = new JSONObject(v);
            jsonObject.put(jkey, jvalue);
            setStringValue(namespace, key, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("YD", String.format("json 异常(%s - %s - %s)",key,jkey,jvalue),e);
        }
    }

    /**
     * Removing a jkey that is not present still writes the same object back.
     */
    public static void removeJsonKey(String key, String jkey) {
        String namespace = DEFAULT_NAMESPACE;
        String v = getStringValue(namespace, key, "{}");
        try {
            JSONObject jsonObject = new JSONObject(v);
            jsonObject.remove(jkey);
            setStringValue(namespace, key, jsonObject.toString());
        } catch (JSONException e) {
            Log.e("YD", String.format("json 异常(%s - %s)",key,jkey),e);
        }
    }

    public static void setStringValue(String namespace, String key, String value) {
        setValue(namespace, key, value);
    }

    public static String getStringValue(String namespace, String key, String defValue) {
        // A null defValue fails every instanceof test in getValue and so takes the getString
        // branch.
        return (String) getValue(namespace, key, defValue);
    }

    /**
     * Any value that is not a Boolean, Integer or Long is cast to String, so another type throws
     * ClassCastException here. A null value goes to putString, which Android treats as removing
     * the key.
     */
    private static <T> void setValue(String namespace, String key, T value) {
        Context mContext = YdApplicationUtil.getContext();

        SharedPreferences preferences = mContext.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();

        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else {
            edit.putString(key, (String) value);
        }
        edit.apply();
    }

    /**
     * The branch follows the type of the default, not the stored type. If the key holds another
     * type, the Android getter throws ClassCastException.
     */
    private static <T> Object getValue(String namespace, String key, T defValue) {
        Context mContext = YdApplicationUtil.getContext();
        SharedPreferences prefs = mContext.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        if (defValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return prefs.getLong(key, (Long) defValue);
        }
        return prefs.getString(key, (String) defValue);
    }


}
