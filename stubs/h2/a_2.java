package h2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Kotlin's collection and stream helpers, under their minified name; hands on to the
 * JDK.
 */
public final class a_2 {
    /** Kotlin's setOf: the array as a Set in its order. */
    public static Set x(Object[] array) {
        return new LinkedHashSet(Arrays.asList(array));
    }

    /** Kotlin's copyTo: copies the input to the output and returns the bytes copied. */
    public static long d(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }
}
