/*
 * Finishes a remux-and-publish request on the UI thread. It checks the FFmpeg session's return
 * code and the output file, publishes the file through MainActivity.publishRecording, and answers
 * the result exactly once, either with a map of uri and name or with an error.
 */
package app.platform;

import android.net.Uri;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.nova.player.nova_player.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class RemuxPublishTask implements Runnable {
    public final FFmpegSession session;
    public final MainActivity activity;
    public final File file;
    public final Result result;
    public final File tempFile;
    public final String name;

    public RemuxPublishTask(FFmpegSession session, File file, MainActivity activity, String name, File tempFile, Result result) {
        this.session = session;
        this.file = file;
        this.activity = activity;
        this.name = name;
        this.tempFile = tempFile;
        this.result = result;
    }

    @Override
    public final void run() {
        ReturnCode returnCode = session.getReturnCode();
        // Publish only when the remux succeeded and produced a non-empty file
        if (returnCode != null && returnCode.getValue() == 0 && file.isFile() && file.length() > 0) {
            try {
                Pair[] entries = new Pair[2];
                Uri published = activity.publishRecording(file, name);
                // The temporary file is deleted only after publishRecording returns.
                tempFile.delete();
                String uri = published.toString();
                entries[0] = new Pair("uri", uri);
                // The reported name always ends in .mp4, so a name of clip is sent back as
                // clip.mp4.
                entries[1] = new Pair("name", name + ".mp4");
                result.success(MapsKt.mapOf(entries));
                return;
            } catch (Exception e) {
                result.error("publish_failed", "Kayıt galeriye aktarılamadı", null);
                return;
            }
        }
        // The failed output file is deleted before the error is sent.
        file.delete();
        result.error("remux_failed", "Yayın codec'i MP4 kapsayıcısıyla uyumlu değil", null);
    }
}
