package com.galrarex.tfxyjel05zk14;

import android.app.Application;
import android.content.Context;

import com.bravitor.common.YdSdk;

/**
 * The game's Application: hands both Application callbacks to YdSdk, as its class comment asks.
 */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        YdSdk.getInstance().attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YdSdk.getInstance().appOnCreate(this);
    }
}
