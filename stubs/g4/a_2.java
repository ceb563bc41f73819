package g4;

import java.io.File;

/**
 * Stand-in for Kotlin's File helpers, under their minified name.
 */
public final class a_2 {
    /** Kotlin's File.extension: the text after the last dot of the name, "" if none. */
    public static String V(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
