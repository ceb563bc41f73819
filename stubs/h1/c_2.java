package h1;

/**
 * Stand-in for FFmpegKit's FFmpegSessionCompleteCallback, under its minified name.
 */
public interface c_2 {
    void a(b_2 session);
}
