/*
 * Copies an APK into a PackageInstaller session and commits it, off the UI thread. The commit's
 * status intent targets MainActivity, whose onNewIntent opens the confirm screen when the system
 * asks for user action. The Flutter result is answered once the commit has been sent, before the
 * install's outcome is known.
 */
package installer;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.nova.player.nova_player.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

/**
 * Installs an update package through Android's PackageInstaller; the session's status comes back
 * to MainActivity. Answers on the UI thread.
 */
public final class ApkInstaller implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final Result result;

    public ApkInstaller(MainActivity activity, File file, Result result) {
        this.activity = activity;
        this.file = file;
        this.result = result;
    }

    @Override
    public final void run() {
        PackageInstaller packageInstaller = this.activity.getPackageManager().getPackageInstaller();
        try {
            // MODE_FULL_INSTALL makes the session hold a whole package rather than a split added
            // to an installed app.
            int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                // The declared length is the file's size in bytes; the entry name only labels the
                // data inside the session.
                try (InputStream input = new FileInputStream(this.file); OutputStream output = session.openWrite("update.apk", 0, this.file.length())) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    // fsync flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output);
                }
                // The installer fills in the status, so the PendingIntent must stay mutable
                Intent status = new Intent(this.activity, MainActivity.class);
                // Using sessionId as the request code gives each session its own PendingIntent.
                session.commit(PendingIntent.getActivity(this.activity, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            this.activity.runOnUiThread(() -> this.result.success(null));
        } catch (IOException e) {
            this.activity.runOnUiThread(() -> this.result.error("install_failed", "Güncelleme yüklenemedi", null));
        }
    }
}
