package com.milenor.runmaster.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.milenor.runmaster.App;
import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.helper.AlarmHelper;

import java.util.Calendar;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Some devices send this action instead of BOOT_COMPLETED on a fast power-on.
     */
    private static final String ACTION_QUICK_BOOT = "android.intent.action.QUICKBOOT_POWERON";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootReceiver","onReceive");

        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ACTION_QUICK_BOOT.equals(action)) {
                DatabaseHandlerAlarm dbalarm = App.getInstance().getdbalarm();
                // AlarmManager alarms do not survive a reboot, so the stored rows are the only
                // record to rebuild them from. An empty table schedules nothing.
                List<Integer> tags = dbalarm.getAllData();

                if (tags.size() > 0) {
                    int tagCount = tags.size();
                    for (int i = 0; i < tagCount; i++) {
                        int tag = tags.get(i);
                        cancelAlarmManager(context, tag);
                        int interval = dbalarm.getRepeat(tag);
                        // This is the next trigger time that AlarmReceiver stored, already
                        // advanced by the interval.
                        long timeEvent = dbalarm.getTime(tag);
                        String icon = dbalarm.getIcon(tag);
                        String activity = dbalarm.getActivity(tag);
                        // A repeating alarm whose time passed while the device was off moves on by
                        // whole intervals (days), as AlarmReceiver does, to its next future time.
                        while (interval > 0 && timeEvent <= Calendar.getInstance().getTimeInMillis())
                            timeEvent += (long) interval * 24*60*60*1000;
                        // only alarms still in the future are rescheduled
                        if (timeEvent > Calendar.getInstance().getTimeInMillis())
                            setAlarm(context, tag, interval, timeEvent, icon, activity);
                    }
                }
            }
        }
    }

    private void cancelAlarmManager(Context context, int tag) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedules timeEvent as is. It neither adds the interval nor writes to the database.
     * The extras use the same keys that AlarmReceiver reads back.
     */
    private void setAlarm(Context context, int tag, int interval, long timeEvent, String icon, String activity) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("TAG", tag);
        alarmIntent.putExtra("INTERVAL", interval);
        alarmIntent.putExtra("TIME", timeEvent);
        alarmIntent.putExtra("ICON", icon);
        alarmIntent.putExtra("ACTIVITY", activity);

        // Uses the same request code and target as AlarmReceiver, so a later reschedule there
        // replaces this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP: wall-clock milliseconds that wake the device, and the alarm also fires in
        // Doze (inexact where exact alarms are not granted).
        new AlarmHelper().setAlarm(context, timeEvent, pendingIntent);
    }
}
