package com.bravitor.channel;

import android.app.Application;
import android.content.Context;

/**
 * Application object of the Quick channel. The host application does not extend it; Quick
 * creates one and forwards the host's attachBaseContext and onCreate to it, so it runs on the
 * host's base context.
 */
public class QuickApplication extends Application {

    /**
     * Attaches the host's base context (public so Quick can forward it).
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
