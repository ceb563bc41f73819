/*
 * Only id and return code, without FFmpegKit's logs, statistics and state.
 */
package com.arthenica.ffmpegkit;

/**
 * Stand-in for FFmpegKit's FFmpegSession: its id, and the return code, set once its ffmpeg process
 * has ended.
 */
public final class FFmpegSession {
    private final long sessionId;
    volatile ReturnCode returnCode;

    FFmpegSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
