package l3;

/**
 * Stand-in for Flutter's MethodChannel.Result, under its minified name.
 */
public interface l_2 {
    /** Success, with the answer. */
    void d(Object result);

    /** Error, with its code, message and details. */
    void a(String code, String message, Object details);

    /** Not implemented. */
    void b();
}
