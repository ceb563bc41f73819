/*
 * Robolectric test of the schedule channel. It sets alarms for ids 7 and 8, then sets id 7 again.
 * It checks that the second id 7 replaced the first, and that the alarm wakes the device and may
 * fire while idle. It also checks that firing posts ReminderReceiver's notification with the
 * reminder's text and a tap intent to MainActivity.
 */
package com.nova.player.nova_player;

import static io.flutter.MethodChannels.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleChannelTest {
    private static final String SCHEDULE = "nova_player/schedule";

    @Test
    public void scheduleSetsOneAlarmPerIdThatNotifies() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sets alarms an hour ahead: id 7 first at time - 1, id 8 at time + 1, then id 7 again at
        // time. After the replacement, the earliest alarm is id 7's at exactly time.
        long time = System.currentTimeMillis() + 3_600_000L;
        assertEquals(null, send(SCHEDULE, "schedule", Map.of("id", 7, "title", "Maç", "body", "Başlıyor", "time", time - 1)).code);
        send(SCHEDULE, "schedule", Map.of("id", 8, "title", "Film", "body", "Yakında", "time", time + 1));
        send(SCHEDULE, "schedule", Map.of("id", 7, "title", "Maç", "body", "Başlıyor", "time", time));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService("alarm"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Three calls leave two alarms, because the same id reuses the same PendingIntent.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(time, first.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertTrue(first.isAllowWhileIdle());

        // fireAlarm sends the broadcast, and Idle.until runs the looper until ReminderReceiver has
        // posted.
        alarms.fireAlarm(first);
        Idle.until(() -> !shadowOf((NotificationManager) activity.getSystemService("notification")).getAllNotifications().isEmpty());
        // The notification id equals the reminder's id.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService("notification")).getNotification(7);
        assertEquals("Maç", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Başlıyor", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A call without a title fails with invalid_schedule.
        assertEquals("invalid_schedule", send(SCHEDULE, "schedule", Map.of("id", 9, "time", time)).code);
    }
}
