/*
 * Holds the app id and open key in static fields. Each getter falls back to the matching "GLOBAL_"
 * preference value when the in-memory field is blank.
 */
package com.bravitor.common.util;

public class AccountUtils {
    public static String APPID;
	public static String openKey;

	public static void setAPPID(String appid) {
    	APPID = appid;
	}

    public static String getAPPID() {
        return ObjectUtil.defaultIfBlank(APPID, SharedPreferencesUtil.getStringValue("GLOBAL_APP_ID"));
	}

	public static String getOpenKey() {
        return ObjectUtil.defaultIfBlank(openKey, SharedPreferencesUtil.getStringValue("GLOBAL_OPEN_KEY"));
	}

	public static void setOpenKey(String openKey) {
		AccountUtils.openKey = openKey;
	}
}
