/*
 * Schedules a single RTC_WAKEUP alarm that fires the given PendingIntent at a wall-clock time,
 * even in idle mode, using exact delivery when the platform allows it.
 */
package com.milenor.runmaster.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmHelper {

    public void setAlarm(Context context, long time, PendingIntent pendingIntent){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service nothing is scheduled, and no error is reported.
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                // From Android 12 exact alarms need permission; without it the inexact call is
                // used, so delivery may come later than time.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time,
                            pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                }
            }
        }
    }
}
