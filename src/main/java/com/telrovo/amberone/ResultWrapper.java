package com.telrovo.amberone;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a method call's result with null.
 */
public class ResultWrapper {
    private final MethodChannel.Result result;

    public ResultWrapper(MethodChannel.Result result) {
        this.result = result;
    }

    public void reply() {
        result.success(null);
    }
}
