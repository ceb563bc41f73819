/*
 * Routes calls from Flutter method channels to Android platform work, choosing one of five
 * branches by the handler's fixed type and then by method name. Most branches answer the Result at
 * once. A few hand the Result to a MainActivity method, or store it in a MainActivity field such
 * as pendingStopResult or pendingBackup, instead of answering it here. The media branch reads and
 * writes static recording fields it shares with MainActivity (recordingSessionId, recordingError,
 * recordingFile) and wraps all its work in one catch, so any exception becomes a capture_failed
 * error. File paths and URIs from the caller are checked against the app's own folders or fixed
 * schemes before they are used.
 */
package app.platform;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.nova.player.nova_player.MainActivity;
import com.nova.player.nova_player.RecordingService;

import installer.ApkInstaller;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Handles method calls of several platform channels; {@link #type} selects which channel
 * (0: system, 1: media and recording, 2: scheduling, 3: backup, otherwise picture-in-picture).
 */
public final class PlayerChannelHandler implements MethodCallHandler {
    /**
     * Set once at construction; any value other than 0 to 3 selects the picture-in-picture branch.
     */
    public final int type;
    /**
     * Every branch reaches system services, the content resolver and the app's own fields through
     * this activity.
     */
    public final MainActivity activity;

    /**
     * Each branch either answers result once or stores it for later, and unknown method names get
     * result.notImplemented().
     */
    @Override
    public final void onMethodCall(MethodCall call, Result result) throws IOException {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Object arguments = call.arguments;
                String method = call.method;
                switch (method) {
                    case "isFireTv": {
                        String manufacturer = Build.MANUFACTURER;
                        boolean fireTv = true;
                        // A device counts when the manufacturer matches case-insensitively or the
                        // hardware feature flag is present, so a null manufacturer with the
                        // feature present still gives true.
                        if ((manufacturer == null || !manufacturer.equalsIgnoreCase("Amazon")) && !mainActivity.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                            fireTv = false;
                        }
                        result.success(fireTv);
                        return;
                    }
                    case "installApk": {
                        // A non-String argument makes file null, which skips the checks below and
                        // ends in invalid_package.
                        String apkPath = arguments instanceof String ? (String) arguments : null;
                        File file = apkPath != null ? new File(apkPath) : null;
                        // The canonical form resolves symlinks and ".." segments, so the prefix
                        // test below compares real locations.
                        File updatesDir = new File(mainActivity.getFilesDir(), "updates").getCanonicalFile();
                        // The extension is lower-cased before the test, so a file named update.APK
                        // passes.
                        if (file != null && file.exists() && FilesKt.getExtension(file).toLowerCase(Locale.ROOT).equals("apk")) {
                            String path = file.getCanonicalFile().getPath();
                            // The trailing separator stops a sibling folder such as updates2 from
                            // matching the prefix.
                            String updatesPrefix = updatesDir.getPath() + File.separator;
                            // Only packages inside the app's own updates folder are installed
                            if (path.startsWith(updatesPrefix)) {
                                // Under the hard-coded package name the install runs on a new
                                // thread through ApkInstaller; any other package name goes through
                                // MainActivity.installApk, and both receive result rather than it
                                // being answered here.
                                if (!Intrinsics.areEqual(mainActivity.getPackageName(), "com.nova.player.tv")) {
                                    mainActivity.installApk(file, result);
                                    return;
                                } else {
                                    new Thread(new ApkInstaller(mainActivity, file, result)).start();
                                    return;
                                }
                            }
                        }
                        // Reached for a missing argument, a file that does not exist, a wrong
                        // extension, or a file outside the updates folder.
                        result.error("invalid_package", "Güncelleme paketi geçersiz", null);
                        return;
                    }
                    case "supportedAbis": {
                        String[] abis = Build.SUPPORTED_ABIS;
                        // The array is turned into a List so the channel codec can send it as a
                        // list.
                        result.success(ArraysKt.toList(abis));
                        return;
                    }
                    case "isTelevision": {
                        Object systemService = mainActivity.getSystemService("uimode");
                        int currentModeType = ((UiModeManager) systemService).getCurrentModeType();
                        boolean television = false;
                        // The leanback feature also counts, so either signal is enough.
                        if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || mainActivity.getPackageManager().hasSystemFeature("android.software.leanback")) {
                            television = true;
                        }
                        result.success(television);
                        return;
                    }
                    case "enqueueMediaDownload": {
                        // The arguments are passed on unchecked; MainActivity does the parsing and
                        // receives result.
                        mainActivity.enqueueMediaDownload(arguments, result);
                        return;
                    }
                    case "openUrl": {
                        String url = arguments instanceof String ? (String) arguments : null;
                        Uri parsed = url != null ? Uri.parse(url) : null;
                        // Both the https scheme and the exact host must match. Because the scheme
                        // test is null-safe, parsed.getHost() is only reached when parsed is
                        // non-null.
                        if (!Intrinsics.areEqual(parsed != null ? parsed.getScheme() : null, "https") || !Intrinsics.areEqual(parsed.getHost(), "github.com")) {
                            result.error("invalid_url", "Geçersiz adres", null);
                            return;
                        } else {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", parsed));
                            result.success(null);
                            return;
                        }
                    }
                    default:
                        break;
                }
                // Reached for any method name not listed in the switch above.
                result.notImplemented();
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                // Any exception thrown in this branch, including one from the MainActivity calls,
                // becomes a single capture_failed error.
                try {
                    String method = call.method;
                    // Switches on the string hash and then confirms the name with equals, so a
                    // name that only shares a hash falls out of the switch to notImplemented.
                    switch (method.hashCode()) {
                        case -1382508500:
                            if (method.equals("nativeRecordingStatus")) {
                                boolean recording = false;
                                // Recording counts as active only when there is a session id, no
                                // stored error, and an output file that already has bytes; a
                                // started session whose file is still 0 bytes long reports false.
                                if (MainActivity.recordingSessionId != null && MainActivity.recordingError == null) {
                                    File recordingFile = MainActivity.recordingFile;
                                    recording = (recordingFile != null ? recordingFile.length() : 0L) > 0;
                                }
                                result.success(recording);
                                return;
                            }
                            break;
                        case -1038492968:
                            if (method.equals("startNativeRecording")) {
                                mainActivity.startNativeRecording(call.arguments, result);
                                return;
                            }
                            break;
                        case -371851840:
                            if (method.equals("cancelNativeRecording")) {
                                Long activeSession = MainActivity.recordingSessionId;
                                if (activeSession != null) {
                                    // Cancel is sent only when a session exists, but the error is
                                    // stored and the service is stopped in every case.
                                    FFmpegKitConfig.nativeFFmpegCancel(activeSession);
                                }
                                // The stored error makes nativeRecordingStatus report false, and
                                // it is the message stopNativeRecording sends once
                                // recordingSessionId is null.
                                MainActivity.recordingError = "Kayıt akışı başlatılamadı";
                                mainActivity.stopService(new Intent(mainActivity.getApplicationContext(), RecordingService.class));
                                result.success(null);
                                return;
                            }
                            break;
                        case -328632932:
                            if (method.equals("remuxAndPublishRecording")) {
                                mainActivity.remuxAndPublishRecording(call.arguments, result);
                                return;
                            }
                            break;
                        case -235365105:
                            if (method.equals("publish")) {
                                Object arguments = call.arguments;
                                // A non-Map argument makes every lookup below null, which ends in
                                // invalid_capture.
                                Map<Object, ? extends Object> map = arguments instanceof Map ? (Map) arguments : null;
                                Object pathValue = map != null ? map.get("path") : null;
                                String path = pathValue instanceof String ? (String) pathValue : null;
                                Object nameValue = map != null ? map.get("name") : null;
                                String name = nameValue instanceof String ? (String) nameValue : null;
                                // Only Boolean TRUE marks a video; a missing or non-Boolean value
                                // is published as an image.
                                boolean video = Intrinsics.areEqual(map != null ? map.get("video") : null, Boolean.TRUE);
                                Object extensionValue = map != null ? map.get("extension") : null;
                                String extension = extensionValue instanceof String ? (String) extensionValue : null;
                                String lowerExtension = extension != null ? extension.toLowerCase(Locale.ROOT) : null;
                                // Only files from the app's cache folder are published
                                if (path != null && name != null && new File(path).isFile() && new File(path).getCanonicalPath().startsWith(mainActivity.getCacheDir().getCanonicalPath())) {
                                    ContentValues contentValues = new ContentValues();
                                    Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    // For example, a video with extension "TS" lower-cases to "ts"
                                    // and gives .ts with video/mp2t. A missing or unknown
                                    // extension gives .mkv with video/x-matroska, and images
                                    // always use .jpg with image/jpeg.
                                    String suffix = !video ? ".jpg" : Intrinsics.areEqual(lowerExtension, "mp4") ? ".mp4" : Intrinsics.areEqual(lowerExtension, "ts") ? ".ts" : ".mkv";
                                    String mimeType = !video ? "image/jpeg" : Intrinsics.areEqual(lowerExtension, "mp4") ? "video/mp4" : Intrinsics.areEqual(lowerExtension, "ts") ? "video/mp2t" : "video/x-matroska";
                                    String directory = !video ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
                                    contentValues.put("_display_name", name + suffix);
                                    contentValues.put("mime_type", mimeType);
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    // On Android 10 and later the entry goes into a subfolder of
                                    // the standard directory and is marked pending until the copy
                                    // is done.
                                    if (sdkInt >= Build.VERSION_CODES.Q) {
                                        contentValues.put("relative_path", directory + "/Nova Player");
                                        contentValues.put("is_pending", 1);
                                    }
                                    ContentResolver contentResolver = mainActivity.getContentResolver();
                                    Uri entry = contentResolver.insert(collection, contentValues);
                                    if (entry == null) {
                                        // A null insert throws here, and the outer catch turns
                                        // that into capture_failed.
                                        throw new IllegalStateException("Medya kaydı açılamadı");
                                    }
                                    try {
                                        OutputStream output = mainActivity.getContentResolver().openOutputStream(entry);
                                        if (output != null) {
                                            try {
                                                FileInputStream input = new FileInputStream(new File(path));
                                                try {
                                                    // The nested catches close the input and the output
                                                    // even when the copy throws, then rethrow the
                                                    // failure.
                                                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                                } catch (Throwable copyFailure) {
                                                    CloseableKt.closeFinally(input, copyFailure);
                                                    throw copyFailure;
                                                }
                                                input.close();
                                            } catch (Throwable streamFailure) {
                                                CloseableKt.closeFinally(output, streamFailure);
                                                throw streamFailure;
                                            }
                                            output.close();
                                            // is_pending is cleared only after both streams have
                                            // closed, so the entry is marked finished only once
                                            // the whole file is written.
                                            if (sdkInt >= Build.VERSION_CODES.Q) {
                                                ContentResolver pendingResolver = mainActivity.getContentResolver();
                                                ContentValues pendingValues = new ContentValues();
                                                pendingValues.put("is_pending", 0);
                                                pendingResolver.update(entry, pendingValues, null, null);
                                            }
                                            // The caller receives the new entry's content URI as a
                                            // string.
                                            result.success(entry.toString());
                                            return;
                                        } else {
                                            throw new IllegalStateException("Medya yazılamadı");
                                        }
                                    } catch (Exception writeFailure) {
                                        // A failed write deletes the half-made entry and rethrows,
                                        // so the outer catch reports capture_failed.
                                        mainActivity.getContentResolver().delete(entry, null, null);
                                        throw writeFailure;
                                    }
                                }
                                // Reached when path or name is missing, or when the file is not a
                                // regular file inside the cache folder.
                                result.error("invalid_capture", "Kayıt dosyası geçersiz", null);
                                return;
                            }
                            break;
                        case 3417674:
                            if (method.equals("open")) {
                                Object arguments = call.arguments;
                                Map<Object, ? extends Object> map = arguments instanceof Map ? (Map) arguments : null;
                                Object uriValue = map != null ? map.get("uri") : null;
                                String uriString = uriValue instanceof String ? (String) uriValue : null;
                                Uri parsed = uriString != null ? Uri.parse(uriString) : null;
                                // Only content URIs with the media authority are opened, which is
                                // the kind MediaStore hands out.
                                if (!Intrinsics.areEqual(parsed != null ? parsed.getScheme() : null, "content") || !Intrinsics.areEqual(parsed.getAuthority(), "media")) {
                                    result.error("invalid_uri", "Medya bağlantısı geçersiz", null);
                                    return;
                                }
                                Intent intent = new Intent("android.intent.action.VIEW");
                                String type = mainActivity.getContentResolver().getType(parsed);
                                String mimeType = "image/jpeg";
                                if (type != null) {
                                    mimeType = type;
                                } else if (Intrinsics.areEqual(map.get("video"), Boolean.TRUE)) {
                                    mimeType = "video/*";
                                }
                                intent.setDataAndType(parsed, mimeType);
                                // Lets the viewing app read the URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mainActivity.startActivity(intent);
                                result.success(null);
                                return;
                            }
                            break;
                        case 88793912:
                            if (method.equals("stopNativeRecording")) {
                                Long activeSession = MainActivity.recordingSessionId;
                                if (activeSession == null) {
                                    String error = MainActivity.recordingError;
                                    // With no session, the stored recordingError explains why if
                                    // there is one; otherwise a generic message is sent.
                                    result.error("not_recording", error == null ? "Etkin kayıt bulunamadı" : error, null);
                                    return;
                                } else if (MainActivity.pendingStopResult != null) {
                                    // A stop that is already waiting keeps its own result, and
                                    // this second call is refused rather than replacing it.
                                    result.error("stop_pending", "Kayıt zaten durduruluyor", null);
                                    return;
                                } else {
                                    // result is stored before the cancel is sent and is not
                                    // answered here, so the stop is reported later through
                                    // pendingStopResult.
                                    MainActivity.pendingStopResult = result;
                                    FFmpegKitConfig.nativeFFmpegCancel(activeSession);
                                    return;
                                }
                            }
                            break;
                        case 993558001:
                            if (method.equals("recording")) {
                                Intent serviceIntent = new Intent(mainActivity, RecordingService.class);
                                // Only Boolean TRUE starts the service; any other argument,
                                // including null, stops it.
                                if (Intrinsics.areEqual(call.arguments, Boolean.TRUE)) {
                                    // From Android 8 on, the service is started as a foreground
                                    // service.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ContextCompat.startForegroundService(mainActivity, serviceIntent);
                                    } else {
                                        mainActivity.startService(serviceIntent);
                                    }
                                } else {
                                    mainActivity.stopService(serviceIntent);
                                }
                                result.success(null);
                                return;
                            }
                            break;
                    }
                    result.notImplemented();
                    return;
                } catch (Exception e) {
                    // The exception's details are dropped, and the caller gets only the fixed code
                    // and message.
                    result.error("capture_failed", "Medya işlemi tamamlanamadı", null);
                    return;
                }
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                // Only schedule is handled, and its arguments and result go straight to
                // MainActivity.
                if (call.method.equals("schedule")) {
                    mainActivity.schedule(call.arguments, result);
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                if (!call.method.equals("save")) {
                    result.notImplemented();
                    return;
                }
                Object arguments = call.arguments;
                byte[] backup = arguments instanceof byte[] ? (byte[]) arguments : null;
                // The save is refused when the argument is not a byte array, is larger than 16 MiB
                // (16 × 1024 × 1024 = 16777216 bytes), or another save is still held in
                // pendingBackup.
                if (backup == null || backup.length > 16777216 || mainActivity.pendingBackup != null) {
                    result.error("invalid_backup", "Yedek kaydedilemedi.", null);
                    return;
                }
                // The bytes and result are stored in pendingBackup instead of being answered here,
                // and the check above allows only one pending save.
                mainActivity.pendingBackup = new Pair<>(backup, result);
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/octet-stream");
                intent.putExtra("android.intent.extra.TITLE", "Nova-Player.novabackup");
                // The picker's outcome comes back to the activity's onActivityResult with this
                // request code.
                mainActivity.startActivityForResult(intent, 6054);
                return;
            }
            default: {
                MainActivity mainActivity = this.activity;
                Object arguments = call.arguments;
                String method = call.method;
                switch (method.hashCode()) {
                    case -1814865556:
                        if (method.equals("setPlaying")) {
                            Boolean playing = arguments instanceof Boolean ? (Boolean) arguments : null;
                            // A null or non-Boolean argument clears the flag.
                            mainActivity.playing = playing != null ? playing.booleanValue() : false;
                            // The params are rebuilt after the flag changes so that buildPipParams
                            // sees the new state; on devices without PiP support nothing is sent.
                            if (mainActivity.isPipSupported()) {
                                mainActivity.setPictureInPictureParams(mainActivity.buildPipParams());
                            }
                            result.success(null);
                            return;
                        }
                        break;
                    case 58447368:
                        if (method.equals("setActive")) {
                            Boolean active = arguments instanceof Boolean ? (Boolean) arguments : null;
                            mainActivity.pipActive = active != null ? active.booleanValue() : false;
                            if (mainActivity.isPipSupported()) {
                                mainActivity.setPictureInPictureParams(mainActivity.buildPipParams());
                            }
                            // Answers whether PiP is supported, which tells the caller whether the
                            // flag can take effect.
                            result.success(mainActivity.isPipSupported());
                            return;
                        }
                        break;
                    case 96667352:
                        if (method.equals("enter")) {
                            // Because of short-circuit order, enterPictureInPictureMode is only
                            // called when pipActive is set and PiP is supported; otherwise false
                            // is returned without trying.
                            result.success(mainActivity.pipActive && mainActivity.isPipSupported() && mainActivity.enterPictureInPictureMode(mainActivity.buildPipParams()));
                            return;
                        }
                        break;
                    case 1158616740:
                        if (method.equals("isSupported")) {
                            result.success(mainActivity.isPipSupported());
                            return;
                        }
                        break;
                    case 1787709420:
                        if (method.equals("openCastSettings")) {
                            try {
                                // If no activity handles this action, the call throws, and the
                                // caller gets FALSE instead of an error.
                                mainActivity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.success(Boolean.FALSE);
                                return;
                            }
                        }
                        break;
                    case 2061732648:
                        if (method.equals("isInPip")) {
                            result.success(mainActivity.isInPictureInPictureMode());
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            }
        }
    }

    /**
     * type selects the branch in onMethodCall; see the class comment for the mapping.
     */
    public PlayerChannelHandler(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }
}
