/*
 * Hosts the Android side of the player. onCreate registers five method channels, and each is
 * served by a PlayerChannelHandler that calls the public methods here. Slow work answers later.
 * FFmpegKit sessions end in onRecordingEnded on the UI thread. ApkInstaller runs on its own
 * thread. The install status comes back through onNewIntent, and the document picker through
 * onActivityResult. State shared between calls lives in fields: the static recording fields track
 * one recording at a time, and pendingBackup holds a backup until the picker returns.
 */
package com.nova.player.nova_player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Rational;

import androidx.core.content.ContextCompat;

import app.platform.PlayerChannelHandler;
import app.platform.PublishCallback;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;

import installer.ApkInstaller;

import io.flutter.MethodChannels;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

/**
 * The app's only activity; the Flutter view is not rebuilt here. It registers the platform
 * channels and holds the state that PlayerChannelHandler reads and sets.
 */
public final class MainActivity extends Activity {
    /**
     * The order matters: each name's index is passed to its handler as the type, so inserting or
     * reordering a name changes which handler type serves which channel.
     */
    private static final String[] CHANNELS = {"nova_player/system", "nova_player/media", "nova_player/schedule", "nova_player/backup", "nova_player/pip"};

    /** The running recording's FFmpegKit session id, null when none runs. */
    public static Long recordingSessionId;
    /**
     * Holds why the last recording failed. startNativeRecording resets it, onRecordingEnded sets
     * it for any failure other than a cancel, and it becomes the message of a waiting stop's
     * error.
     */
    public static String recordingError;
    /**
     * Holds the cache file of the latest recording. It is kept after the session ends, so a stop
     * can still answer with its path as long as the file has bytes.
     */
    public static File recordingFile;
    /** stopNativeRecording's result, answered once the session has ended. */
    public static Result pendingStopResult;

    /** The backup's bytes and the save call's result while the document picker is open. */
    public Pair<byte[], Result> pendingBackup;
    /**
     * Set through the pip channel (the tests send setPlaying and setActive). buildPipParams turns
     * auto-enter on only when both fields are true.
     */
    public boolean playing;
    public boolean pipActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel's index in CHANNELS is the handler's type
        for (int type = 0; type < CHANNELS.length; type++) {
            MethodChannels.register(CHANNELS[type], new PlayerChannelHandler(this, type));
        }
    }

    /** The string under key when the call's arguments are a map, else null. */
    private static String stringArgument(Object arguments, String key) {
        // The raw Map cast checks nothing, so a non-string value under key gives null, just as a
        // missing key or non-map arguments do.
        Object value = arguments instanceof Map ? ((Map) arguments).get(key) : null;
        return value instanceof String ? (String) value : null;
    }

    /**
     * Both the API level (26 or later) and the device feature must hold. Under Robolectric this
     * stays false until the test turns the feature on.
     */
    public final boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public final PictureInPictureParams buildPipParams() {
        // PictureInPictureParams exists only from API 26, so this method must not run on older
        // devices. The ratio is a fixed 16:9, whatever the video's size.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
        // Auto-enter on leaving the app exists from API 31; only a playing, active player uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(pipActive && playing);
        }
        return builder.build();
    }

    /**
     * Ends one of two ways. Either it opens the unknown-sources settings screen and fails the call
     * at once, so Dart must call again after the user allows installs, or it hands the file to
     * ApkInstaller, which answers result later.
     */
    public final void installApk(File file, Result result) {
        // From API 26 the user must first allow this app to install packages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            result.error("install_permission", "Bilinmeyen uygulama yükleme izni gerekli", null);
            return;
        }
        // The package copy is file I/O, so it runs off the UI thread. ApkInstaller posts its
        // answer back to the UI thread.
        new Thread(new ApkInstaller(this, file, result)).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The install session's status comes back here; Android may ask the user to confirm.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // EXTRA_INTENT carries the system's confirm screen. Any other status is ignored here,
            // and an intent without the status extra reads as STATUS_FAILURE, so it does nothing.
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    public final void enqueueMediaDownload(Object arguments, Result result) {
        String url = stringArgument(arguments, "url");
        Uri uri = url != null ? Uri.parse(url) : null;
        String name = stringArgument(arguments, "name");
        String scheme = uri != null ? uri.getScheme() : null;
        if (name == null || !("http".equals(scheme) || "https".equals(scheme))) {
            result.error("invalid_download", "İndirme başlatılamadı", null);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Nova Player/" + name);
        // Answers at once with the DownloadManager id; the download itself runs in the system
        // service.
        result.success(((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request));
    }

    /**
     * Allows one recording at a time. A set recordingSessionId answers already_recording, and that
     * check comes before the URL check. The call answers with the cache path at once, before
     * FFmpeg writes any bytes; the session's end is handled later by onRecordingEnded.
     */
    public final void startNativeRecording(Object arguments, Result result) {
        String url = stringArgument(arguments, "url");
        if (recordingSessionId != null) {
            result.error("already_recording", "Kayıt zaten sürüyor", null);
            return;
        }
        if (url == null) {
            result.error("invalid_stream", "Yayın adresi geçersiz", null);
            return;
        }
        File file = new File(getCacheDir(), "recording-" + System.currentTimeMillis() + ".ts");
        // Both fields are reset before the session starts, so a file or error left by an earlier
        // recording is never reported for this one.
        recordingFile = file;
        recordingError = null;
        // Every stream is copied as it comes, without re-encoding, into MPEG-TS
        FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(new String[]{"-y", "-i", url, "-map", "0", "-c", "copy", "-f", "mpegts", file.getPath()},
                ended -> runOnUiThread(() -> onRecordingEnded(ended)));
        // FFmpegKit calls the completion callback on its own thread. runOnUiThread moves
        // onRecordingEnded to the UI thread, where the channel calls read the same static fields.
        // The id stays set until onRecordingEnded clears it.
        recordingSessionId = session.getSessionId();
        // The foreground service keeps the process alive while FFmpeg records; onRecordingEnded
        // stops it again.
        ContextCompat.startForegroundService(this, new Intent(this, RecordingService.class));
        result.success(file.getPath());
    }

    /**
     * Runs after every session end, whether the session was stopped, cancelled or failed. It first
     * clears the session id and stops the service, then stores an error for unexpected codes, and
     * finally answers a waiting stop call if there is one. Example: a missing input file ends with
     * a code that is neither 0 nor 255, so recordingError is set.
     */
    private void onRecordingEnded(FFmpegSession session) {
        recordingSessionId = null;
        stopService(new Intent(this, RecordingService.class));
        int returnCode = session.getReturnCode().getValue();
        // 255 is the cancel code of stopNativeRecording and cancelNativeRecording; any other
        // failure code means the stream ended by itself.
        if (returnCode != 0 && returnCode != 255) {
            recordingError = "Kayıt akışı kesildi";
        }
        Result stopResult = pendingStopResult;
        // With no stop waiting, the outcome stays in recordingFile and recordingError for later
        // calls to read.
        if (stopResult == null) {
            return;
        }
        // The field is cleared before answering, so a later session end cannot answer this Result
        // a second time.
        pendingStopResult = null;
        // An empty file counts as no recording, even after a clean stop. Example: a cancel (code
        // 255) before any bytes leaves recordingError null, so the fixed fallback message is sent.
        if (recordingFile != null && recordingFile.length() > 0) {
            stopResult.success(recordingFile.getPath());
        } else {
            stopResult.error("not_recording", recordingError != null ? recordingError : "Kayıt akışı başlatılamadı", null);
        }
    }

    /**
     * Returns without answering itself. After the path checks, result goes to PublishCallback
     * together with the new MP4 file, the name and the source recording. getCanonicalPath resolves
     * ".." and symbolic links before the prefix test, so a path such as cache/../files/x is
     * refused, and its IOException is why the method throws.
     */
    public final void remuxAndPublishRecording(Object arguments, Result result) throws IOException {
        String path = stringArgument(arguments, "path");
        File recording = path != null ? new File(path) : null;
        String name = stringArgument(arguments, "name");
        // Only recordings from the app's cache folder are remuxed
        if (recording == null || name == null || !recording.isFile() || !recording.getCanonicalPath().startsWith(getCacheDir().getCanonicalPath())) {
            result.error("invalid_recording", "Kayıt dosyası geçersiz", null);
            return;
        }
        File mp4File = new File(getCacheDir(), "remux-" + System.currentTimeMillis() + ".mp4");
        // The .mp4 extension picks the output container, and -c copy only rewraps the streams
        // without re-encoding.
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-y", "-i", recording.getPath(), "-c", "copy", mp4File.getPath()},
                new PublishCallback(this, mp4File, name, recording, result));
    }

    /** Copies the MP4 into the gallery's videos and deletes the cache copy; throws when it fails. */
    public final Uri publishRecording(File file, String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put("_display_name", name + ".mp4");
        values.put("mime_type", "video/mp4");
        // As in publish, is_pending hides the entry until the copy has finished (API 29 and later)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put("relative_path", Environment.DIRECTORY_MOVIES + "/Nova Player");
            values.put("is_pending", 1);
        }
        ContentResolver resolver = getContentResolver();
        // A null URI means the provider created no entry, so there is nothing to clean up before
        // throwing.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Medya kaydı açılamadı");
        }
        try (InputStream input = new FileInputStream(file); OutputStream output = resolver.openOutputStream(uri)) {
            ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
        } catch (IOException | RuntimeException e) {
            // A failed copy deletes the half-written entry before rethrowing, so the gallery keeps
            // no broken video. The cache file is left in place.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Clearing is_pending makes the finished video visible. values is cleared first so the
        // other columns are not written again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put("is_pending", 0);
            resolver.update(uri, values, null, null);
        }
        // The cache copy is deleted only after a full copy; the result of delete is not checked.
        file.delete();
        return uri;
    }

    /**
     * id and time must be numbers and title must be a string. body is optional and is sent as null
     * when it is not a string. Any Number type works, so an int 7 and a long 7 give the same
     * request code. time is wall-clock milliseconds, as RTC_WAKEUP expects.
     */
    public final void schedule(Object arguments, Result result) {
        Map map = arguments instanceof Map ? (Map) arguments : null;
        Object id = map != null ? map.get("id") : null;
        Object title = map != null ? map.get("title") : null;
        Object body = map != null ? map.get("body") : null;
        Object time = map != null ? map.get("time") : null;
        // Example: a map with id and time but no title answers invalid_schedule, and no alarm is
        // set.
        if (!(id instanceof Number) || !(title instanceof String) || !(time instanceof Number)) {
            result.error("invalid_schedule", "Hatırlatıcı kurulamadı", null);
            return;
        }
        Intent intent = new Intent(this, ReminderReceiver.class)
                .putExtra("id", ((Number) id).intValue())
                .putExtra("title", (String) title)
                .putExtra("body", body instanceof String ? (String) body : null);
        // One PendingIntent per id, so a later call with the same id replaces its alarm
        PendingIntent alarm = PendingIntent.getBroadcast(this, ((Number) id).intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; older versions use
        // plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ((Number) time).longValue(), alarm);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, ((Number) time).longValue(), alarm);
        }
        // Answers as soon as the alarm is set; the notification comes later from ReminderReceiver.
        result.success(null);
    }

    /**
     * Handles only the backup picker, and only while a backup is pending. It answers false when
     * the user cancels or picks no document, true after the bytes are written, and invalid_backup
     * when opening or writing fails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Pair<byte[], Result> backup = pendingBackup;
        // 6054 is the backup save that the backup channel started
        if (requestCode != 6054 || backup == null) {
            return;
        }
        // Cleared before any answer, so a repeated result cannot answer the same call again.
        pendingBackup = null;
        Result result = backup.getSecond();
        Uri document = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (document == null) {
            result.success(Boolean.FALSE);
            return;
        }
        // Catching Exception covers both a document that cannot be opened and a failed write;
        // either one answers invalid_backup.
        try (OutputStream output = getContentResolver().openOutputStream(document)) {
            output.write(backup.getFirst());
        } catch (Exception e) {
            result.error("invalid_backup", "Yedek kaydedilemedi.", null);
            return;
        }
        result.success(Boolean.TRUE);
    }
}
