package b3;

/**
 * Stand-in for FFmpegKit's ReturnCode, under its minified name: b is the value (0 success, 255
 * cancel).
 */
public final class z_2 {
    public final int b;

    public z_2(int value) {
        this.b = value;
    }
}
