package io.flutter.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for AndroidX's ContextCompat, under its minified name; hands on to Android.
 */
public final class n_2 {
    /** ContextCompat.startForegroundService: a foreground start from API 26, a plain one before. */
    public static void u(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
