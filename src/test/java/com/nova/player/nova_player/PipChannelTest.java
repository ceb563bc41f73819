/*
 * Robolectric tests of the pip channel. Support follows the picture-in-picture system feature, and
 * entering fails while it is unsupported. Auto-enter in buildPipParams needs both setPlaying and
 * setActive to be true.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Rational;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipChannelTest {
    private static final String PIP = "nova_player/pip";

    @Test
    public void pictureInPictureFollowsTheFeatureAndThePlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric reports no picture-in-picture feature by default, so isSupported and enter
        // answer false even after setActive.
        assertEquals(false, send(PIP, "isSupported", null).value);
        send(PIP, "setActive", true);
        assertEquals(false, send(PIP, "enter", null).value);

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals(true, send(PIP, "isSupported", null).value);
        assertEquals(true, send(PIP, "setActive", false).value);
        send(PIP, "setPlaying", true);
        assertTrue(activity.playing);
        // Playing alone does not enable auto-enter, because setActive was just set to false.
        assertFalse(activity.buildPipParams().isAutoEnterEnabled());
        send(PIP, "setActive", true);
        assertTrue(activity.buildPipParams().isAutoEnterEnabled());
        assertEquals(new Rational(16, 9), activity.buildPipParams().getAspectRatio());
        assertEquals(false, send(PIP, "isInPip", null).value);
        assertEquals(true, send(PIP, "enter", null).value);
        // Under Robolectric, entering takes effect at once, so isInPip is true right after enter.
        assertEquals(true, send(PIP, "isInPip", null).value);
    }

    @Test
    public void openCastSettingsIsFalseWhenNoScreenAnswers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without activity checking, Robolectric records the cast settings intent even though
        // nothing handles it. With checking on, the missing screen makes openCastSettings answer
        // false.
        assertEquals(true, send(PIP, "openCastSettings", null).value);
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, send(PIP, "openCastSettings", null).value);
    }
}
