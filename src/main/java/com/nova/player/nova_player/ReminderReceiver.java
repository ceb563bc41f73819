/*
 * Reads id, title and body from the alarm's intent and posts them under a high-importance channel,
 * with a tap that opens MainActivity. The id is both the notification id and the tap intent's
 * request code. A second reminder with the same id therefore replaces the first notification.
 */
package com.nova.player.nova_player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder that MainActivity.schedule set, once its alarm fires.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra uses 0 as the id.
        int id = intent.getIntExtra("id", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset it, so this can run on every
            // reminder.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Hatırlatıcılar", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_UPDATE_CURRENT reuses and refreshes any earlier PendingIntent with this request
        // code.
        PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(id, builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
