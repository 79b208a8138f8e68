/*
 * Initialises the miitmdid identifier helper and saves the OAID that its listener hands back under
 * the "oaid" preference key. The listener may be called during InitSdk or after it returns, as the
 * labels for the synchronous and asynchronous codes suggest, so the id is stored inside the
 * callback and not based on the return code. The return code is only logged, with a label from a
 * lookup map. A code that is not in the map logs as null.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

import java.util.Map;

class YdOaidHandler {

    static void handle(Context context) {
        Integer code = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                // A null supplier or a blank id returns early, so any oaid stored earlier stays in
                // place.
                if (ObjectUtil.isNull(idSupplier)) {
                    Log.d("YD", String.format("(%s) oaid null", Build.MODEL));
                    return;
                }
                String oaid = idSupplier.getOAID();
                if (ObjectUtil.isBlank(oaid)) {
                    Log.d("YD", String.format("(%s) oaid no-data", Build.MODEL));
                    return;
                }
                SharedPreferencesUtil.setStringValue("oaid", oaid);
            }
        });
        Map<Integer, String> map = ObjectUtil.maps(
                1008610, "调用成功，获取接口是同步的",
                1008611, "不支持的厂商",
                1008612, "不支持的设备",
                1008613, "加载配置文件出错",
                1008614, "调用成功，获取接口是异步的",
                1008615, "调用出错"
        );
        Log.d("YD", String.format("(%s) oaid return(%s -> %s)", Build.MODEL, code, map.get(code)));
    }
}
