/*
 * Gathers app and device facts for reporting, mostly through the application context from
 * YdApplicationUtil. buildExt is the main consumer. It combines into one JSON string the device
 * details, the oaid and ua saved by the privacy handlers, the IMEIs, the logged-in account uid,
 * the signing hash, the package name, the channel and the version. Each getter catches its own
 * failures and returns an empty value, so buildExt still yields JSON when one piece is
 * unavailable.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.YdConfigUtil;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtils {
    public static String getSign() {
        Context context = YdApplicationUtil.getContext();
        String sign ="";
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed. Its MD5 digest becomes 32 lowercase
            // hex characters.
            byte[] data = packageInfo.signatures[0].toByteArray();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            byte[] result = digest.digest();

            StringBuilder hs = new StringBuilder();
            String stmp = "";
            for (int n = 0; n < result.length; n++) {
                stmp = Integer.toHexString(result[n] & 0XFF);
                // toHexString drops leading zeros, so a byte such as 0x0A gives "a", which is
                // padded to "0a" to keep two characters per byte.
                if (stmp.length() == 1)
                    hs.append("0");

                hs.append(stmp);

            }
            sign = hs.toString().toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            Log.e("YD", "getSign exception", e);
        }
        return sign;
    }

    public static String getVersionName() {
        Context context = YdApplicationUtil.getContext();
        try {
            PackageManager manager = context.getPackageManager();

            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Log.e("YD", "getVersionName exception", e);
            return "";
        }
    }

    public static int getVersionCode() {
        Context context = YdApplicationUtil.getContext();
        try {
            PackageManager manager = context.getPackageManager();

            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            Log.e("YD", "getVersionCode exception", e);
            return 0;
        }
    }


    public static String mapToString(Map<String, Object> paramMap) {
        // Copying the entries into a TreeMap sorts the keys, so {b=2, a=1} becomes "a=1&b=2". The
        // trailing ampersand is cut off, and an empty map gives an empty string.
        Map<String, Object> treeMap = new TreeMap<String, Object>(paramMap);
        Iterator<Map.Entry<String, Object>> iterator = treeMap.entrySet().iterator();

        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }

        if (stringBuilder.length() == 0) {
            return "";
        }
        return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
    }

    public static String buildExt() {
        Context ctx = YdApplicationUtil.getContext();
        JSONObject obj = new JSONObject();
        try {
            // sdkVersion is a fixed literal and is not read from the package.
            obj.put("sdkVersion", "4.0.9");
            obj.put("osVersion", DeviceUtils.getOSVersion());
            obj.put("manufacturer", DeviceUtils.getManufacturer());
            obj.put("brand", DeviceUtils.getBrand() + "|" + DeviceUtils.getModel());
            obj.put("androidId", DeviceUtils.getAndroidId(ctx));
            obj.put("oaid",getOaid());
            obj.put("emulator", DeviceUtils.getIsSimulator(ctx));
            obj.put("ua", getUa());
            obj.put("imei1", SimInfoUtils.getImei(ctx));
            List<String> imeiList = SimInfoUtils.getImeiList(ctx);
            // A second IMEI is added only when exactly two are reported and an entry is non-empty,
            // passes SimInfoUtils.isStartWithNumber and differs from imei1. If both entries
            // qualify, the later one wins.
            if (!imeiList.isEmpty() && imeiList.size() == 2) {
                for (int i = 0; i < imeiList.size(); i++) {
                    if (!TextUtils.isEmpty(imeiList.get(i)) && SimInfoUtils.isStartWithNumber(imeiList.get(i))){
                        if (!SimInfoUtils.getImei(ctx).equals(imeiList.get(i)))
                            obj.put("imei2", imeiList.get(i));
                    }
                }
            }
            String accountUid = getYdAccountUid();
            // The uid field is left out, rather than written empty, when no account uid is
            // available.
            if(!TextUtils.isEmpty(accountUid)){
                obj.put("uid", accountUid);
            }
            obj.put("yddid", UserInfoUtils.getUdidInfo(ctx, "/Android/qsdb/", "y_yddid"));
            obj.put("platform", 2);
            obj.put("network", NetUtils.getReportNetworkValue(ctx));
            obj.put("apkSign", getSign());
            obj.put("packageName", YdApplicationUtil.getPackageName());
            obj.put("channelId", getChannelId());
            obj.put("appVersion", getVersionName());

        } catch (JSONException e) {
            Log.e("YD", "buildExt exception",e);
        }

        return obj.toString();
    }

    /**
     * 获取易点账号uid
     */
    public static String getYdAccountUid(){
        // An empty uid is returned when login_status is false. Unparsable cur_account JSON also
        // gives an empty uid, and a missing uid field gives an empty string through optString.
        boolean status = SharedPreferencesUtil.getBooleanValue("login_status");
        if(!status){
            return "";
        }

        String uid = "";
        try {
            String accountJson = SharedPreferencesUtil.getStringValue("cur_account");
            JSONObject accountJo = new JSONObject(accountJson);
            uid = accountJo.optString("uid");
        } catch (JSONException e) {

            Log.e("YD", "parse ydaccount uid exception!");
        }
        return uid;
    }

    /**
     * oaid and ua are only read here. The privacy handlers write them once the user has agreed.
     */
    public static String getOaid() {
        return SharedPreferencesUtil.getStringValue("oaid");
    }

    public static String getUa() {
        return SharedPreferencesUtil.getStringValue("ua");
    }

    /**
     * 获取channel id
     */
    public static String getChannelId() {
        // Lookup order is the stored channelId preference, then the config value CHANNEL, then the
        // APK marker entry, and finally the default "YD". An "error" result from the marker read
        // is not blank, so it is returned as it is.
        String channelId = SharedPreferencesUtil.getStringValue("channelId");
        if(!ObjectUtil.isBlank(channelId))
            return channelId;

        channelId = YdConfigUtil.getStringValueInConfig("CHANNEL");
        if(!ObjectUtil.isBlank(channelId)) {
            return channelId;
        }

        Context ctx = YdApplicationUtil.getContext();
        channelId = MultiChannelPackageUtils.getChannelFromMeta(ctx);

        //使用默认的渠道
        channelId = ObjectUtil.defaultIfBlank(channelId, "YD");
        return channelId;
    }

    /**
     * 获取本地channelId
     */
    public static String getLocalChannelId() {
        Context ctx = YdApplicationUtil.getContext();
        String sdkChannelId= MultiChannelPackageUtils.getChannelFromMeta(ctx);
        // Unlike getChannelId, this skips the preference and the config value and defaults to
        // lowercase "yd".
        if(sdkChannelId.isEmpty()){
            sdkChannelId = "yd";
        }
        return sdkChannelId;
    }

}
