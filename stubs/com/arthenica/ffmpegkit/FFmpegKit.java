/*
 * Unlike FFmpegKit, which runs ffmpeg natively in the app's process, each session starts an ffmpeg
 * program from the PATH, with a new thread per session.
 */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for FFmpegKit, whose native library can't be had: a session runs Debian's ffmpeg
 * program with the session's arguments as a process, waited for on its own thread.
 */
public final class FFmpegKit {
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);

    /** Starts the session; when its process ends, the return code is set and callback runs. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(NEXT_SESSION_ID.getAndIncrement());
        String[] command = new String[arguments.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process;
        try {
            process = new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FFmpegKitConfig.PROCESSES.put(session.getSessionId(), process);
        new Thread(() -> {
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                code = 1;
            }
            // A cancelled session has left PROCESSES already; FFmpegKit reports it with 255
            if (FFmpegKitConfig.PROCESSES.remove(session.getSessionId()) == null) {
                code = 255;
            }
            session.returnCode = new ReturnCode(code);
            callback.apply(session);
        }).start();
        return session;
    }
}
