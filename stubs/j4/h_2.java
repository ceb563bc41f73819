package j4;

import java.util.Objects;

/**
 * Stand-in for Kotlin's Intrinsics, under its minified name; hands on to the JDK.
 */
public final class h_2 {
    /** Kotlin's areEqual: equal, nulls allowed. */
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
