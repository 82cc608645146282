package com.telrovo.amberone;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a method call's result once; a second reply does nothing.
 */
public class ResultWrapper {
    private final MethodChannel.Result result;
    private boolean replied = false;

    public ResultWrapper(MethodChannel.Result result) {
        this.result = result;
    }

    public synchronized void reply() {
        if (replied) {
            return;
        }
        replied = true;
        result.success(null);
    }
}
