/* Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth): a device with no usable SIM unless a test says otherwise, for running this project without the real SDK. */
package com.mobile.auth.gatewayauth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Look of the sign-in page; the settings are kept by name, as the Builder received them. */
public class AuthUIConfig {
    private final Map<String, Object> values;

    private AuthUIConfig(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setNavHidden(boolean hidden) { return put("navHidden", hidden); }

        public Builder setNavReturnHidden(boolean hidden) { return put("navReturnHidden", hidden); }

        public Builder setNavText(String text) { return put("navText", text); }

        public Builder setStatusBarHidden(boolean hidden) { return put("statusBarHidden", hidden); }

        public Builder setDialogWidth(int dp) { return put("dialogWidth", dp); }

        public Builder setDialogHeight(int dp) { return put("dialogHeight", dp); }

        public Builder setSloganHidden(boolean hidden) { return put("sloganHidden", hidden); }

        public Builder setLogoHidden(boolean hidden) { return put("logoHidden", hidden); }

        public Builder setNumberColor(int color) { return put("numberColor", color); }

        public Builder setNumberSizeDp(int dp) { return put("numberSizeDp", dp); }

        public Builder setNumFieldOffsetY(int dp) { return put("numFieldOffsetY", dp); }

        public Builder setSwitchAccText(String text) { return put("switchAccText", text); }

        public Builder setSwitchAccTextColor(int color) { return put("switchAccTextColor", color); }

        public Builder setSwitchOffsetY(int dp) { return put("switchOffsetY", dp); }

        public Builder setLogBtnText(String text) { return put("logBtnText", text); }

        public Builder setLogBtnTextColor(int color) { return put("logBtnTextColor", color); }

        public Builder setLogBtnTextSizeDp(int dp) { return put("logBtnTextSizeDp", dp); }

        public Builder setLogBtnWidth(int dp) { return put("logBtnWidth", dp); }

        public Builder setLogBtnHeight(int dp) { return put("logBtnHeight", dp); }

        public Builder setLogBtnOffsetY(int dp) { return put("logBtnOffsetY", dp); }

        public Builder setPrivacyBefore(String text) { return put("privacyBefore", text); }

        public Builder setPrivacyOffsetY_B(int dp) { return put("privacyOffsetY_B", dp); }

        public Builder setCheckBoxWidth(int dp) { return put("checkBoxWidth", dp); }

        public Builder setCheckBoxHeight(int dp) { return put("checkBoxHeight", dp); }

        public Builder setAppPrivacyOne(String name, String url) { return put("appPrivacyOne", new String[]{name, url}); }

        public Builder setAppPrivacyTwo(String name, String url) { return put("appPrivacyTwo", new String[]{name, url}); }

        /**
         * The settings are only recorded and no page is drawn from them, whereas the real SDK
         * styles its sign-in page with each one.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig(values);
        }
    }
}
