package y3;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Kotlin's array helpers, under their minified name; hands on to the JDK.
 */
public final class c_2 {
    /** Kotlin's asList: the array as a List. */
    public static List W(Object[] array) {
        return Arrays.asList(array);
    }
}
