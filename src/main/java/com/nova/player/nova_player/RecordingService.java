/*
 * Keeps the process in the foreground with an ongoing, low-importance notification while
 * MainActivity records. MainActivity starts it with startForegroundService and stops it when the
 * FFmpeg session ends.
 */
package com.nova.player.nova_player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * A foreground service that keeps the app alive while a stream is recorded.
 */
public final class RecordingService extends Service {
    private static final String CHANNEL_ID = "recording";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Kayıt", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("Kayıt sürüyor")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setOngoing(true)
                .build();
        // From API 26, startForeground must follow startForegroundService quickly, so it runs on
        // every start command. START_NOT_STICKY means the system does not recreate the service
        // after killing it.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
