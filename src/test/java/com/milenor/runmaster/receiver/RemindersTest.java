/*
 * Drives the reminder path under Robolectric. A fired alarm intent goes to AlarmReceiver, which
 * starts AlarmService; running that service posts the notification and, for a repeating reminder,
 * schedules the next trigger with AlarmManager and writes the new time to the alarm database. The
 * second test fills that database, sends a boot broadcast to BootReceiver, and reads back which
 * rows were scheduled and when. Both tests share the App instance, its AlarmManager and its alarm
 * database, so rows written by one can show up in the other.
 */
package com.milenor.runmaster.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.milenor.runmaster.App;
import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * One day in milliseconds (86,400,000); every expected trigger time is the stored time plus a
     * whole number of these.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final App app = App.getInstance();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void alarmPostsReminderAndReschedulesRepeatingOne() {
        long time = System.currentTimeMillis();
        // TAG is the row key later read with getTime(3). INTERVAL 2 makes the test expect the next
        // trigger at time + 2 × 86,400,000 = time + 172,800,000 ms.
        Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("TAG", 3).putExtra("INTERVAL", 2)
                .putExtra("TIME", time).putExtra("ICON", "ic_running").putExtra("ACTIVITY", "Running");
        new AlarmReceiver().onReceive(app, alarm);

        // The receiver posts nothing itself; Robolectric only records the service start, so the
        // test runs AlarmService by hand with the captured intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        // The ACTIVITY extra must reach the notification text.
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().contains("Running"));

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(time + 2 * DAY, next.getTriggerAtMs());
        // The database must hold the same moved-on time, so a later boot reschedules from it
        // rather than from the old one.
        DatabaseHandlerAlarm db = app.getdbalarm();
        assertEquals(time + 2 * DAY, db.getTime(3));
    }

    @Test
    public void bootReschedulesFutureAlarmsAndMovesRepeatingOnesOn() {
        long now = System.currentTimeMillis();
        DatabaseHandlerAlarm db = app.getdbalarm();
        // a one-time alarm whose time passed while the device was off is dropped
        db.addData(1, 0, now - DAY, "ic_walking", "Walking");
        // A future weekly alarm keeps its stored time unchanged.
        db.addData(2, 7, now + DAY, "ic_running", "Running");
        // a weekly one that passed a day ago comes next in six days
        db.addData(4, 7, now - DAY, "ic_cycling", "Cycling");

        // Called directly, so the receiver finishes before the scheduled alarms are read.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The handlers are process-wide singletons, so rows of other tests may be scheduled too.
        List<Integer> tags = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The TAG extra of each alarm's saved intent tells the rows apart; a missing extra
            // reads as 0.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            tags.add(fired.getIntExtra("TAG", 0));
            if (fired.getIntExtra("TAG", 0) == 2) {
                assertEquals(now + DAY, alarm.getTriggerAtMs());
                assertEquals("Running", fired.getStringExtra("ACTIVITY"));
            }
            if (fired.getIntExtra("TAG", 0) == 4) {
                // Worked number: passed a day ago is now − 1 day, plus one 7-day interval gives
                // now + 6 days.
                assertEquals(now + 6 * DAY, alarm.getTriggerAtMs());
            }
        }
        assertTrue(tags.contains(2));
        assertTrue(tags.contains(4));
        // The passed one-time row must not be scheduled at all.
        assertFalse(tags.contains(1));
    }
}
