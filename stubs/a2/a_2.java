package a2;

/**
 * Stand-in for Flutter's MethodCall, under its minified name: the method name and its arguments.
 */
public final class a_2 {
    public final String k;
    public final Object j;

    public a_2(String method, Object arguments) {
        this.k = method;
        this.j = arguments;
    }
}
