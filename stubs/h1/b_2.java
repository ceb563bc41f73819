package h1;

/**
 * Stand-in for FFmpegKit's FFmpegSession, under its minified name: a is the session id, i the
 * return code, set once its ffmpeg process has ended.
 */
public final class b_2 {
    public final long a;
    public volatile b3.z_2 i;

    public b_2(long sessionId) {
        this.a = sessionId;
    }
}
