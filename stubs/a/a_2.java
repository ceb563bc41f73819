package a;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for Kotlin's closeFinally, under its minified name.
 */
public final class a_2 {
    /** Closes; a failure on close is added as suppressed when cause is not null. */
    public static void a(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
