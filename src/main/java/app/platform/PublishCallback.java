/*
 * Receives the FFmpeg completion of a remux and passes the session, output file, name, temporary
 * file and result to RemuxPublishTask on the activity's UI thread, where the result is answered.
 */
package app.platform;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.nova.player.nova_player.MainActivity;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

public final class PublishCallback implements FFmpegSessionCompleteCallback {
    public final MainActivity activity;
    public final File file;
    public final String name;
    public final Result result;
    public final File tempFile;

    public PublishCallback(MainActivity activity, File file, String name, File tempFile, Result result) {
        this.activity = activity;
        this.file = file;
        this.name = name;
        this.tempFile = tempFile;
        this.result = result;
    }

    @Override
    public final void apply(FFmpegSession session) {
        // The arguments are reordered here because the RemuxPublishTask constructor takes the
        // session first and the activity third.
        this.activity.runOnUiThread(new RemuxPublishTask(session, this.file, this.activity, this.name, this.tempFile, this.result));
    }
}
