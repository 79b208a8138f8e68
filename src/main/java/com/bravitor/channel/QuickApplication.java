/*
 * Subclasses QuickSdkApplication and adds no behavior of its own; the only override passes the
 * context to super unchanged, so all setup for the channel comes from the base class.
 */
package com.bravitor.channel;

import android.content.Context;

import com.quicksdk.QuickSdkApplication;

/**
 * Application object of the Quick channel, joining it to QuickSDK's application hook. The host
 * application does not extend it; Quick creates one and forwards the host's attachBaseContext and
 * onCreate to it, so it runs on the host's base context.
 */
public class QuickApplication extends QuickSdkApplication {

    /**
     * Attaches the host's base context (public so Quick can forward it).
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
