/*
 * Runs one pass over the app's channels with printed answers and no assertions; the calls are
 * independent except that open reuses publish's answer.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as Android does and, in Dart's place, sends a few calls over
 * its channels and prints the answers. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("nova_player/system", "supportedAbis", null);
        print("nova_player/system", "isTelevision", null);
        print("nova_player/system", "openUrl", "http://example.com/");
        print("nova_player/pip", "isSupported", null);
        File capture = new File(activity.getCacheDir(), "capture.jpg");
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        Object uri = print("nova_player/media", "publish", Map.of("path", capture.getPath(), "name", "Ekran"));
        // Map.of throws NullPointerException on a null value, so this line runs only if publish
        // had answered with a value by the time send returned.
        print("nova_player/media", "open", Map.of("uri", uri));
        print("nova_player/media", "stopNativeRecording", null);
        // time is epoch milliseconds one minute from now.
        print("nova_player/schedule", "schedule", Map.of("id", 1, "title", "Haberler", "time", System.currentTimeMillis() + 60000));
        print("nova_player/backup", "load", null);
    }

    /**
     * Sends the call and logs "channel method(args) -> answer"; it returns answer.value as it
     * stands then, so a handler that answers later yields null, logged as "(no answer yet)".
     */
    private static Object print(String channel, String method, Object arguments) {
        io.flutter.MethodChannels.Answer answer = send(channel, method, arguments);
        System.out.println(channel + " " + method + "(" + (arguments != null ? arguments : "") + ") -> " + answer);
        return answer.value;
    }
}
