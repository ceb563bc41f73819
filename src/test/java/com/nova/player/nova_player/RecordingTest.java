/*
 * Robolectric tests of native recording against real FFmpeg and a local HTTP server. Once per
 * class, an ffmpeg process builds eight seconds of test video and tone as MPEG-TS. Each test
 * serves that file from a loopback server as a live stream that stays open until the test ends, so
 * FFmpegKit keeps recording until it is stopped. Idle.until runs the main looper, which is how the
 * session-end callbacks posted by runOnUiThread reach MainActivity.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import io.flutter.MethodChannels.Answer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String MEDIA = "nova_player/media";
    private static final String SERVICE = RecordingService.class.getName();
    private static File stream;
    /**
     * Holds the HTTP response open; stopServing releases it so the server thread can close the
     * exchange.
     */
    private final CountDownLatch streamEnd = new CountDownLatch(1);
    private HttpServer server;
    private MainActivity activity;

    @BeforeClass
    public static void makeStream() throws Exception {
        // Needs an ffmpeg binary on the PATH of the machine running the tests; without it, start
        // throws and the class setup fails.
        stream = File.createTempFile("stream", ".ts");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine",
                "-t", "8", "-f", "mpegts", stream.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    /** A live stream: eight seconds of MPEG-TS at once, then the connection stays open. */
    @Before
    public void serve() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 0 picks a free port, which startRecording reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live.ts", exchange -> {
            // A length of 0 means chunked transfer with no declared end, so FFmpeg reads a stream
            // that may keep going.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.readAllBytes(stream.toPath()));
            exchange.getResponseBody().flush();
            try {
                // Blocks the handler thread after the file's bytes, so the connection stays open
                // like a live feed.
                streamEnd.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() {
        // Releases the held response first, so the handler can finish while the server stops.
        streamEnd.countDown();
        server.stop(0);
    }

    private Answer startRecording() {
        return send(MEDIA, "startNativeRecording", Map.of("url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/live.ts"));
    }

    @Test
    public void recordingCallStartsAndStopsTheService() {
        // The recording method starts and stops RecordingService directly, without any FFmpeg
        // session.
        send(MEDIA, "recording", true);
        assertEquals(SERVICE, shadowOf(activity).getNextStartedService().getComponent().getClassName());
        send(MEDIA, "recording", false);
        assertEquals(SERVICE, shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Starting the service on its own checks the title of its foreground notification.
        RecordingService service = Robolectric.buildService(RecordingService.class).startCommand(0, 1).get();
        assertEquals("Kayıt sürüyor", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopAnswersTheRecordingOnceTheSessionEnds() throws Exception {
        // Status is false before any start; a second start while one runs answers
        // already_recording.
        assertEquals(false, send(MEDIA, "nativeRecordingStatus", null).value);
        String path = (String) startRecording().value;
        assertEquals("already_recording", startRecording().code);
        assertEquals(SERVICE, shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Waits until nativeRecordingStatus answers true before stopping.
        Idle.until(() -> Boolean.TRUE.equals(send(MEDIA, "nativeRecordingStatus", null).value));

        // stop answers only once the session ends, and a second stop meanwhile answers
        // stop_pending. The held answer must be the path that start returned, and the file must
        // hold bytes.
        Answer stop = send(MEDIA, "stopNativeRecording", null);
        assertFalse(stop.answered);
        assertEquals("stop_pending", send(MEDIA, "stopNativeRecording", null).code);
        Idle.until(() -> stop.answered);
        assertEquals(path, stop.value);
        assertTrue(new File(path).length() > 0);
        assertEquals(SERVICE, shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Once the session has ended, stop answers not_recording; a start without a url answers
        // invalid_stream.
        assertEquals("not_recording", send(MEDIA, "stopNativeRecording", null).code);
        assertEquals("invalid_stream", send(MEDIA, "startNativeRecording", Map.of()).code);
    }

    @Test
    public void cancelledOrBrokenRecordingsLeaveTheirError() throws Exception {
        // cancel answers with no error code and stops the service right away, before the session's
        // end has run.
        startRecording();
        assertNull(send(MEDIA, "cancelNativeRecording", null).code);
        assertEquals(SERVICE, shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Idle.until(() -> MainActivity.recordingSessionId == null);
        assertEquals(false, send(MEDIA, "nativeRecordingStatus", null).value);
        // A cancel ends with code 255, so no error is stored and the expected message is the
        // fallback.
        assertEquals("Kayıt akışı başlatılamadı", send(MEDIA, "stopNativeRecording", null).message);

        // A local path to a missing file makes FFmpeg fail with a code that is neither 0 nor 255,
        // so the stored error is the stream-cut message.
        send(MEDIA, "startNativeRecording", Map.of("url", new File(activity.getCacheDir(), "missing.ts").getPath()));
        Idle.until(() -> MainActivity.recordingSessionId == null);
        assertEquals("Kayıt akışı kesildi", send(MEDIA, "stopNativeRecording", null).message);
    }

    @Test
    public void remuxAndPublishRecordingPublishesAnMp4() throws Exception {
        // A copy of the eight-second stream inside the cache folder passes the path check.
        File recording = new File(activity.getCacheDir(), "recording.ts");
        Files.copy(stream.toPath(), recording.toPath());
        Answer published = send(MEDIA, "remuxAndPublishRecording", Map.of("path", recording.getPath(), "name", "Kayıt"));
        Idle.until(() -> published.answered);
        Map<?, ?> answer = (Map<?, ?>) published.value;
        assertEquals("Kayıt.mp4", answer.get("name"));
        try (InputStream mp4 = activity.getContentResolver().openInputStream(Uri.parse((String) answer.get("uri")))) {
            byte[] bytes = mp4.readAllBytes();
            // Bytes 4 to 8 of an MP4 file hold the ftyp box type, and the size check rules out a
            // near-empty container.
            assertArrayEquals("ftyp".getBytes(), Arrays.copyOfRange(bytes, 4, 8));
            assertTrue(bytes.length > 10_000);
        }
        // Publishing removes the source recording from the cache.
        assertFalse(recording.exists());

        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        // Three bytes are not a valid stream, so the remux fails and answers remux_failed.
        Answer broken = send(MEDIA, "remuxAndPublishRecording", Map.of("path", recording.getPath(), "name", "Kayıt"));
        Idle.until(() -> broken.answered);
        assertEquals("remux_failed", broken.code);
        // The class's stream file sits in the system temp folder, outside the cache, so the path
        // check refuses it.
        assertEquals("invalid_recording", send(MEDIA, "remuxAndPublishRecording", Map.of("path", stream.getPath(), "name", "Kayıt")).code);
    }
}
