/*
 * Robolectric tests of the media and backup channels, driven through MethodChannels.send with a
 * fresh MainActivity for each test. They check that publish copies cache files into MediaStore
 * with the right type and folder, that open shares only media URIs, and that save holds its answer
 * until the document picker returns.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import io.flutter.MethodChannels.Answer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaAndBackupTest {
    private static final String MEDIA = "nova_player/media";
    private static final String BACKUP = "nova_player/backup";
    private MainActivity activity;

    @Before
    public void launch() {
        // setup runs onCreate, which registers the channels that send reaches.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Publishes the file under the name Nova and returns the answered MediaStore URI as a string.
     */
    private String publish(File file, boolean video, String extension) {
        return (String) send(MEDIA, "publish", Map.of("path", file.getPath(), "name", "Nova", "video", video, "extension", extension)).value;
    }

    @Test
    public void publishCopiesCacheFilesIntoMediaStore() throws Exception {
        File capture = new File(activity.getCacheDir(), "capture.bin");
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        // Each row gives the video flag, the extension, the expected MIME type and the expected
        // folder. The extension's case does not matter (MP4 maps to video/mp4), webm is expected
        // as video/x-matroska, and a non-video goes to Pictures.
        String[][] expected = {{"false", "", "image/jpeg", "Pictures/Nova Player"}, {"true", "MP4", "video/mp4", "Movies/Nova Player"},
                {"true", "ts", "video/mp2t", "Movies/Nova Player"}, {"true", "webm", "video/x-matroska", "Movies/Nova Player"}};
        // The same file is published four times, so publish must leave its source file in place.
        for (String[] row : expected) {
            Uri uri = Uri.parse(publish(capture, Boolean.parseBoolean(row[0]), row[1]));
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"mime_type", "relative_path", "is_pending"}, null, null, null);
                 InputStream published = activity.getContentResolver().openInputStream(uri)) {
                cursor.moveToFirst();
                // is_pending must read 0, which means the entry is visible once publish answers.
                assertEquals(row[2] + " " + row[3] + " 0", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
                assertArrayEquals(new byte[]{1, 2, 3}, published.readAllBytes());
            }
        }
        // A file outside the cache folder, or a call without a name, is refused with
        // invalid_capture.
        File outside = new File(activity.getFilesDir(), "capture.bin");
        Files.write(outside.toPath(), new byte[]{1});
        assertEquals("invalid_capture", send(MEDIA, "publish", Map.of("path", outside.getPath(), "name", "Nova")).code);
        assertEquals("invalid_capture", send(MEDIA, "publish", Map.of("path", capture.getPath())).code);
    }

    @Test
    public void openShowsMediaUrisWithReadPermission() throws Exception {
        File capture = new File(activity.getCacheDir(), "capture.mp4");
        Files.write(capture.toPath(), new byte[]{1});
        String uri = publish(capture, true, "mp4");
        assertEquals(null, send(MEDIA, "open", Map.of("uri", uri)).code);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
        // A file URI, or a content URI that is not a media entry, answers invalid_uri.
        assertEquals("invalid_uri", send(MEDIA, "open", Map.of("uri", Uri.fromFile(capture).toString())).code);
        assertEquals("invalid_uri", send(MEDIA, "open", Map.of("uri", "content://downloads/1")).code);
    }

    @Test
    public void saveWritesTheBackupIntoThePickedDocument() throws Exception {
        byte[] backup = {4, 5, 6};
        // save opens the picker and leaves its answer pending; a second save while the first is
        // pending fails at once.
        Answer saved = send(BACKUP, "save", backup);
        assertFalse(saved.answered);
        assertEquals("invalid_backup", send(BACKUP, "save", backup).code);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File document = File.createTempFile("backup", ".novabackup");
        // The simulated picker returns a file URI, which the content resolver can open for
        // writing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals(true, saved.value);
        assertArrayEquals(backup, Files.readAllBytes(document.toPath()));

        // The first picker intent is reused to deliver later results, since onActivityResult looks
        // only at the request code.
        Answer cancelled = send(BACKUP, "save", backup);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(false, cancelled.value);
        Answer unwritable = send(BACKUP, "save", backup);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://missing/doc")));
        assertEquals("invalid_backup", unwritable.code);
        // A null backup and a backup one byte over 16 MiB are both refused.
        assertEquals("invalid_backup", send(BACKUP, "save", null).code);
        assertEquals("invalid_backup", send(BACKUP, "save", new byte[16 * 1024 * 1024 + 1]).code);
    }
}
