/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The channel's Application hook: the game's Application extends it, or hands it its
 * attachBaseContext and onCreate, so the channel starts with the app. This stand-in needs no
 * set-up of its own, so it only notes the two calls.
 */
public class QuickSdkApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d("QuickSDK", "application attached");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("QuickSDK", "application created");
    }
}
