package y3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Kotlin's map helpers, under their minified name; hands on to the JDK.
 */
public final class p_2 {
    /** Kotlin's mapOf: the pairs as a Map in their order. */
    public static Map W(x3.b_2[] pairs) {
        Map map = new LinkedHashMap();
        for (x3.b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
