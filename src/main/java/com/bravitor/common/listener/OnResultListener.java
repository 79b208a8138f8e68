package com.bravitor.common.listener;

/**
 * Generic result callback: a code and a message or value.
 */
public interface OnResultListener {

    /**
     * @param code result code, its meaning is defined by the caller
     * @param msg  message or value belonging to the result
     */
    void onResult(int code, String msg);
}
