/*
 * FFmpegKit cancels in native code; here the process gets SIGINT, then destroy()'s SIGTERM.
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for FFmpegKit's configuration class: cancels a session by ending its ffmpeg process,
 * which then closes its output and exits; the session reports 255, FFmpegKit's cancel code.
 */
public final class FFmpegKitConfig {
    static final Map<Long, Process> PROCESSES = new ConcurrentHashMap<>();

    public static void nativeFFmpegCancel(long sessionId) {
        Process process = PROCESSES.remove(sessionId);
        if (process == null) {
            return;
        }
        // ffmpeg gives up a read that waits for data only at its second signal. SIGINT and
        // SIGTERM are counted apart, where two SIGTERMs could merge into one.
        try {
            new ProcessBuilder("kill", "-INT", Long.toString(process.pid())).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        process.destroy();
    }
}
