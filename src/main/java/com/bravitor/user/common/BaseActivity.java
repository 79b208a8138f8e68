package com.bravitor.user.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's fragment activities: onCreate runs initView, initData and initEvent in
 * that order.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initEvent();
    }

    /**
     * Sets up the window and content view.
     */
    public abstract void initView();

    /**
     * Loads the data the screen needs.
     */
    public abstract void initData();

    /**
     * Wires up listeners and starts the first screen.
     */
    public abstract void initEvent();
}
