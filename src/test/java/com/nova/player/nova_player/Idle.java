/*
 * Test helper that polls every 20 ms for at most 1500 rounds, about 30 seconds. Each round runs
 * Robolectric's paused main looper, and the final assert fails the test if done never held.
 */
package com.nova.player.nova_player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the UI thread's queue, where other threads post their answers, until done holds. */
final class Idle {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
