/*
 * Lacks FFmpegKit's ReturnCode.isSuccess and isCancel helpers.
 */
package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's ReturnCode: the value is 0 on success, 255 on cancel.
 */
public final class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
