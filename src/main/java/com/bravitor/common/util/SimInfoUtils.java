/*
 * Collects a device's IMEI values, and through some helpers IMSI values, only when the is_agree
 * flag in SharedPreferencesUtil's default file is true. getImeiList first queries the standard
 * telephony service and the alternate names in SERVICE_NAMES. It then tries reflection-based
 * dual-SIM paths through hidden or vendor telephony classes, each of which returns null on any
 * failure. Every candidate must pass validNumber, which requires a length of 11 to 19 that is not
 * one repeated character. A LinkedHashSet drops duplicates while keeping the order in which values
 * were first seen. getImei returns only the primary device id.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimInfoUtils {
    private static final String SPREAD_DOUBLE_SIM_SERVICE_NAME = "SpreadDoubleSim";

    /**
     * getImeiList tries these in order. The last entry is not looked up as is; factory turns it
     * into a service name through PhoneFactory.
     */
    private static final String[] SERVICE_NAMES = {"phone", "phone1", "phone2", SPREAD_DOUBLE_SIM_SERVICE_NAME};

    //SIM信息类型：IMEI / IMSI
    private static final int SIM_INFO_TYPE_IMEI = 0;
    /**
     * Tells the dual-SIM helpers whether to call the getDeviceId-style (IMEI) methods or the
     * getSubscriberId-style (IMSI) methods.
     */
    private static final int SIM_INFO_TYPE_IMSI = 1;


    public static String getImei(Context context) {
        // Reads is_agree from the default preference file. An absent key means false, so nothing
        // is read until the flag has been set to true.
        if (!SharedPreferencesUtil.getBooleanValue("is_agree")) {
            return "";
        }
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Only the first character is tested, so text must be non-null and non-empty or charAt(0)
     * throws. On a single character, "[0-9]*" matches only a digit.
     */
    public static boolean isStartWithNumber(String text) {
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher("" + text.charAt(0));
        if (m.matches()) {
            return true;
        }
        return false;
    }


    /**
     * Returns a new list in first-seen order, or an immutable empty list when consent is missing.
     */
    public static List<String> getImeiList(Context context) {
        if (!SharedPreferencesUtil.getBooleanValue("is_agree")) {
            return Collections.emptyList();
        }
        Set<String> imeiSet = new LinkedHashSet<>();
        List<String> tmp = new ArrayList<>();
        // One try wraps the whole loop, so an exception from one service ends the loop and skips
        // the remaining names.
        try {
            for (String name : SERVICE_NAMES) {
                TelephonyManager tm = factory(context, name);
                if (tm != null) {
                    String imei = tm.getDeviceId();
                    if (imei != null && validNumber(imei.trim())) {
                        // The untrimmed string is stored, and the final loop checks it again after
                        // trimming.
                        tmp.add(imei);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Each helper returns null on failure or a list of valid entries; duplicates across
        // helpers are removed by the set below.
        List<String> imeis = getQualcommDoubleSimNumber(context, SIM_INFO_TYPE_IMEI);
        if (ObjectUtil.isNotEmpty(imeis)) {
            tmp.addAll(imeis);
        }
        imeis = getMtkDoubleSimNumber(context, SIM_INFO_TYPE_IMEI);
        if (ObjectUtil.isNotEmpty(imeis)) {
            tmp.addAll(imeis);
        }
        imeis = getMtkSecondDoubleSimNumber(context, SIM_INFO_TYPE_IMEI);
        if (ObjectUtil.isNotEmpty(imeis)) {
            tmp.addAll(imeis);
        }

        imeis = getAndroidLDoubleSimNumber(context, SIM_INFO_TYPE_IMEI);
        if (ObjectUtil.isNotEmpty(imeis)) {
            tmp.addAll(imeis);
        }
        for (String item : tmp) {
            if (item != null) {
                if (validNumber(item.trim())) {
                    imeiSet.add(item);
                }
            }
        }

        return new ArrayList<>(imeiSet);
    }


    /**
     * Returns null for a null context or when the service object is not a TelephonyManager.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if (context == null) {
            return null;
        }
        Object tmObj = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tmObj instanceof TelephonyManager) {
            return (TelephonyManager) tmObj;
        } else {
            return null;
        }
    }


    private static TelephonyManager getTelephonyManager(Context context, String serviceName) {
        if (context == null) {
            return null;
        }
        Object tmObj = context.getSystemService(serviceName);
        if (tmObj instanceof TelephonyManager) {
            return (TelephonyManager) tmObj;
        } else {
            return null;
        }
    }

    /**
     * For the marker name, reflectively calls PhoneFactory.getServiceName("phone", 1) and looks up
     * the service it names. Any failure in that lookup is logged and yields null.
     */
    private static TelephonyManager factory(Context context, String serviceName) {
        try {
            if (serviceName.equals(SPREAD_DOUBLE_SIM_SERVICE_NAME)) {
                final Class<?> c = Class.forName("com.android.internal.telephony.PhoneFactory");
                Method m = c.getMethod("getServiceName", String.class, int.class);
                String spreadTmService = (String) m.invoke(c, Context.TELEPHONY_SERVICE, 1);
                return getTelephonyManager(context, spreadTmService);
            } else {
                return getTelephonyManager(context, serviceName);
            }
        } catch (Exception e) {
            YDLogger.self("Invoke TelephonyManagerFactory factory fail");
            return null;
        }
    }

    /**
     * Returns true when every character equals the first, as for 1111 or 000000000000000. An empty
     * string also counts as true.
     */
    private static Boolean validNumberSame(String number) {
        if (number == null) {
            return false;
        }
        Boolean res = true;
        char firstchar = '0';
        if (number.length() > 0) {
            firstchar = number.charAt(0);
        }
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (firstchar != ch) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Accepts lengths 11 to 19 inclusive that are not one repeated character. A 15-digit
     * 351234567890123 passes, while 000000000000000 and any 10-digit value fail. The length is
     * measured before the sameness test trims the string.
     */
    private static Boolean validNumber(String number) {
        if (number == null) {
            return false;
        }

        final int LEN = number.length();
        if (LEN > 10 && LEN < 20) {
            if (!validNumberSame(number.trim())) {
                return true;
            }
        }
        return false;
    }


    private static List<String> getMtkDoubleSimNumber(Context context, int simInfoType) {
        try {
            TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) {
                return null;
            }
            Class<?> c = Class.forName("com.android.internal.telephony.Phone");
            Field fields1;
            Field fields2;
            Integer simId_1;
            Integer simId_2;
            try {
                // The slot numbers come from hidden static fields; if those are missing, slots 0
                // and 1 are used.
                fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);
                fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            String infoMethodName = "";
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                infoMethodName = "getDeviceIdGemini";
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                infoMethodName = "getSubscriberIdGemini";
            }
            // getDeclaredMethod finds only methods declared on TelephonyManager itself; if the
            // method is absent it throws and the helper returns null.
            Method m1 = TelephonyManager.class.getDeclaredMethod(infoMethodName, int.class);
            // A null result throws on trim and is caught, so one empty slot discards the values of
            // both slots.
            String info_1 = ((String) m1.invoke(tm, simId_1)).trim();
            String info_2 = ((String) m1.invoke(tm, simId_2)).trim();
            List<String> infoList = new ArrayList<>();
            if (validNumber(info_1)) {
                infoList.add(info_1);
            }
            if (validNumber(info_2)) {
                infoList.add(info_2);
            }
            return infoList;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> getMtkSecondDoubleSimNumber(Context context, int simInfoType) {
        try {
            String imei_1 = "";
            String imei_2 = "";
            TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) {
                return null;
            }
            Class<?> c = Class.forName("com.android.internal.telephony.Phone");
            Field fields1;
            Field fields2;
            Integer simId_1;
            Integer simId_2;
            try {
                fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);
                fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            // Looks up getDefault(int), expected to give a TelephonyManager per slot. If it is
            // static, invoke ignores the tm receiver.
            Method mx = TelephonyManager.class.getMethod("getDefault", int.class);
            TelephonyManager tm1 = (TelephonyManager) mx.invoke(tm, simId_1);
            TelephonyManager tm2 = (TelephonyManager) mx.invoke(tm, simId_2);
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                imei_1 = tm1.getDeviceId().trim();
                imei_2 = tm2.getDeviceId().trim();
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                imei_1 = tm1.getSubscriberId().trim();
                imei_2 = tm2.getSubscriberId().trim();
            }
            List<String> imeis = new ArrayList<String>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }
    }


    private static List<String> getAndroidLDoubleSimNumber(Context context, int simInfoType) {
        try {
            String imei_1 = "";
            String imei_2 = "";
            TelephonyManager tm = getTelephonyManager(context);
            if (tm == null) {
                return null;
            }
            // Same slot lookup as the other helpers, reading SIM_ID_1 and SIM_ID_2 from
            // PhoneConstants.
            Class<?> c = Class.forName("com.android.internal.telephony.PhoneConstants");
            Field fields1;
            Field fields2;
            Integer simId_1;
            Integer simId_2;
            try {
                fields1 = c.getField("SIM_ID_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);
                fields2 = c.getField("SIM_ID_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                // Calls the slot-indexed getDeviceId(int) through reflection.
                Method m1 = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
                imei_1 = ((String) m1.invoke(tm, simId_1)).trim();
                imei_2 = ((String) m1.invoke(tm, simId_2)).trim();
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                Method m1 = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
                imei_1 = ((String) m1.invoke(tm, simId_1)).trim();
                imei_2 = ((String) m1.invoke(tm, simId_2)).trim();
            }
            List<String> imeis = new ArrayList<String>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }
    }


    private static List<String> getQualcommDoubleSimNumber(Context context, int simInfoType) {
        try {
            String imei_1 = "";
            String imei_2 = "";
            // On devices without this class the load throws, and the outer catch returns null
            // before the service lookup runs.
            Class<?> cx = Class.forName("android.telephony.MSimTelephonyManager");
            // The phone_msim service object is the receiver for the reflected getters; the slot
            // numbers are fixed at 0 and 1.
            Object obj = context.getSystemService("phone_msim");
            if (obj == null) {
                return null;
            }
            Integer simId_1 = 0;
            Integer simId_2 = 1;
            if (simInfoType == SIM_INFO_TYPE_IMEI) {
                Method md = cx.getMethod("getDeviceId", int.class);
                imei_1 = ((String) md.invoke(obj, simId_1)).trim();
                imei_2 = ((String) md.invoke(obj, simId_2)).trim();
            } else if (simInfoType == SIM_INFO_TYPE_IMSI) {
                Method md = cx.getMethod("getSubscriberId", int.class);
                imei_1 = ((String) md.invoke(obj, simId_1)).trim();
                imei_2 = ((String) md.invoke(obj, simId_2)).trim();
            }
            List<String> imeis = new ArrayList<>();
            if (validNumber(imei_1)) {
                imeis.add(imei_1);
            }
            if (validNumber(imei_2)) {
                imeis.add(imei_2);
            }
            return imeis;
        } catch (Exception e) {
            return null;
        }
    }

}
