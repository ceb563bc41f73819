/*
 * Checks the system channel end to end: each test sets up a fresh MainActivity, sends calls
 * through MethodChannels.send, and compares the answers and the activities they start with
 * Robolectric shadows. installApk goes through install(), which waits because the reply may come
 * later. It also goes through WrittenSession, whose static buffer collects the bytes an install
 * session receives.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import app.platform.SupportKeys;

import io.flutter.MethodChannels.Answer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemChannelTest.WrittenSession.class)
public class SystemChannelTest {
    private static final String SYSTEM = "nova_player/system";
    private MainActivity activity;

    /** Keeps what is written into a PackageInstaller session, which Robolectric drops. */
    @Implements(PackageInstaller.Session.class)
    public static class WrittenSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow; it outlives calls and tests until it is
         * reset.
         */
        static final ByteArrayOutputStream WRITTEN = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            // Every write lands here whatever its name, offset or length, so a second write would
            // append to the first.
            return WRITTEN;
        }
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void deviceQueries() {
        // Expected true for the manufacturer aMaZoN, so letter case must not matter; false for
        // Google; and true again once the amazon.hardware.fire_tv feature is present.
        ShadowBuild.setManufacturer("aMaZoN");
        assertEquals(true, send(SYSTEM, "isFireTv", null).value);
        ShadowBuild.setManufacturer("Google");
        assertEquals(false, send(SYSTEM, "isFireTv", null).value);
        shadowOf(activity.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals(true, send(SYSTEM, "isFireTv", null).value);

        assertEquals(false, send(SYSTEM, "isTelevision", null).value);
        // Only the UI mode type changes before isTelevision turns true.
        shadowOf((UiModeManager) activity.getSystemService("uimode")).setCurrentModeType(4);
        assertEquals(true, send(SYSTEM, "isTelevision", null).value);

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86_64"});
        assertEquals(List.of("arm64-v8a", "x86_64"), send(SYSTEM, "supportedAbis", null).value);
        assertEquals(Set.of("nova_support_small", "nova_support_medium", "nova_support_large"), SupportKeys.SUPPORT_KEYS);
        // Every channel must answer an unknown method with notImplemented; the channel name labels
        // a failure.
        for (String channel : new String[]{SYSTEM, "nova_player/media", "nova_player/schedule", "nova_player/backup", "nova_player/pip"}) {
            assertTrue(channel, send(channel, "unknown", null).notImplemented);
        }
    }

    @Test
    public void openUrlOpensOnlyGithubHttpsLinks() {
        // getNextStartedActivity removes what it returns, so the null at the end proves that
        // neither rejected URL started anything, whether http on GitHub or https elsewhere.
        assertNull(send(SYSTEM, "openUrl", "https://github.com/nova").code);
        assertEquals(Uri.parse("https://github.com/nova"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("invalid_url", send(SYSTEM, "openUrl", "http://github.com/").code);
        assertEquals("invalid_url", send(SYSTEM, "openUrl", "https://example.com/").code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Writes four bytes to filesDir/folder/name, empties the buffer, sends installApk with the
     * path and waits with Idle.until until answered is true.
     */
    private Answer install(String folder, String name) throws Exception {
        File file = new File(activity.getFilesDir(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{80, 75, 3, 4});
        WrittenSession.WRITTEN.reset();
        Answer answer = send(SYSTEM, "installApk", file.getPath());
        Idle.until(() -> answer.answered);
        return answer;
    }

    @Test
    public void installApkCommitsUpdatesOnceAllowed() throws Exception {
        // Rejected cases: a folder named updates2, an empty folder that puts the file directly in
        // filesDir, and a .zip name.
        for (String[] bad : new String[][]{{"updates2", "a.apk"}, {"", "a.apk"}, {"updates", "a.zip"}}) {
            assertEquals("invalid_package", install(bad[0], bad[1]).code);
        }
        // Without install permission the call answers install_permission and starts an activity
        // whose data is the app's package URI.
        assertEquals("install_permission", install("updates", "a.apk").code);
        assertEquals("package:com.nova.player.nova_player", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // a.APK passes, so the extension test ignores case, and the session gets the file's bytes
        // unchanged.
        assertNull(install("updates", "a.APK").code);
        assertArrayEquals(new byte[]{80, 75, 3, 4}, WrittenSession.WRITTEN.toByteArray());
        // The committed session's status comes back to MainActivity
        Intent status = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());

        // The TV build installs through ApkInstaller without asking
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // With the package renamed to the TV id and permission revoked, updates/tv installs
        // without the permission step; size 4 means only this file's bytes were written since the
        // reset.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getBaseContext(), "mPackageInfo"), "mPackageName", "com.nova.player.tv");
        assertNull(install("updates/tv", "a.apk").code);
        assertEquals(4, WrittenSession.WRITTEN.size());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A status intent with STATUS_PENDING_USER_ACTION must make MainActivity start the
        // confirmation intent it carries in EXTRA_INTENT.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void enqueueMediaDownloadQueuesTheRequest() {
        Answer queued = send(SYSTEM, "enqueueMediaDownload", Map.of("url", "https://cdn.example.com/a.mp4", "name", "Film.mp4"));
        // The answer is the DownloadManager id, which finds the queued request; an ftp URL answers
        // invalid_download.
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService("download")).getRequest((Long) queued.value);
        assertEquals("Film.mp4", shadowOf(request).getTitle());
        assertEquals("https://cdn.example.com/a.mp4", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/Nova Player/Film.mp4"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals("invalid_download", send(SYSTEM, "enqueueMediaDownload", Map.of("url", "ftp://cdn.example.com/a", "name", "a")).code);
    }
}
