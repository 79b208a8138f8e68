package com.bravitor.user.ui;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.listener.YDAccountCallback;

import java.io.Serializable;

/**
 * Base of the login activity's fragments. Holds the activity listener, the login callback and
 * the activity's main handler. Serializable so the current fragment can travel in a Bundle.
 */
public class BaseFragment extends Fragment implements Serializable {

    /** The hosting login activity; set by the subclasses' setOnLoginFragmentListener. */
    protected OnLoginFragmentListener onLoginFragmentListener;

    /** The game's login callback. */
    protected YDAccountCallback mYDAccountCallback;

    /** The login activity's main-thread handler. */
    protected Handler mainHandler;

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }
}
