package com.bravitor.user.listener;

import android.support.v4.app.Fragment;

/**
 * Implemented by the login activity so its fragments can navigate.
 */
public interface OnLoginFragmentListener {

    /**
     * Shows the given fragment in the login activity.
     */
    void startFragment(Fragment fragment);

    /**
     * Leaves the current fragment.
     *
     * @param isFinishAll true to close the whole login activity
     */
    void exit(boolean isFinishAll);
}
