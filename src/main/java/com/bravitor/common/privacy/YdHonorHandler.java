/*
 * Reads the advertising identifier through the hihonor identifier client and stores it under the
 * "oaid" preference key. A blank id is only logged with the device model, which leaves any value
 * stored earlier untouched.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.hihonor.ads.identifier.AdvertisingIdClient;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

class YdHonorHandler {

    static void handle(Context context) {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        String oaid = info.id;
        if (ObjectUtil.isBlank(oaid)) {
            Log.i("YD", String.format("honor(%s) oaid no-data", Build.MODEL));
            return;
        }
        SharedPreferencesUtil.setStringValue("oaid", oaid);
    }
}
