/* Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth): a device with no usable SIM unless a test says otherwise, for running this project without the real SDK. */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/** A result as delivered to TokenResultListener: {"code", "msg", "token"}. */
public class TokenRet {
    private String code;
    private String token;

    public static TokenRet fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        TokenRet ret = new TokenRet();
        // msg is not read, although the real TokenRet also exposes it.
        ret.code = object.optString("code");
        ret.token = object.optString("token");
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
