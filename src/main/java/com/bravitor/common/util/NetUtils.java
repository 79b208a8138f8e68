/*
 * Classifies the active network via ConnectivityManager. Both public methods go through
 * getActiveNetworkInfo and treat a missing service, no active network, or a network that is not
 * connected alike: isConnected answers false and getReportNetworkValue answers NETWORK_NONE.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetUtils {

    /** No active network. */
    public static final int NETWORK_NONE = 0;
    /** Wi-Fi. */
    public static final int NETWORK_WIFI = 1;
    /** Mobile data. */
    public static final int NETWORK_MOBILE = 2;
    /** Any other connected network, such as ethernet. */
    public static final int NETWORK_OTHER = 3;

    private NetUtils() {
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Network type for reports: {@link #NETWORK_NONE}, {@link #NETWORK_WIFI},
     * {@link #NETWORK_MOBILE} or {@link #NETWORK_OTHER}.
     */
    public static int getReportNetworkValue(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Only Wi-Fi and mobile are told apart; ethernet, VPN, Bluetooth and any other type fall
        // to NETWORK_OTHER, so a connected network never reports 0.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            default:
                return NETWORK_OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, so callers take the same path as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
