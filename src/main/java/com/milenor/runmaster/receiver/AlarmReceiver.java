/*
 * Runs on each alarm broadcast. It starts AlarmService with the ACTIVITY extra, using a foreground
 * start on Android O and later. For a repeating alarm, it then schedules the next occurrence. That
 * next alarm is a broadcast back to this same receiver under the same request code (tag), with the
 * time moved forward by interval days. The tag's database row is replaced with the new time, so
 * the chain continues from one firing to the next.
 */
package com.milenor.runmaster.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.milenor.runmaster.App;
import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.helper.AlarmHelper;
import com.milenor.runmaster.service.AlarmService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmReceiver","onReceive");

        // A missing tag defaults to 0. The tag is both the PendingIntent request code and the
        // database key, so it must stay stable across reschedules.
        int tag = intent.getIntExtra("TAG", 0);
        int interval = intent.getIntExtra("INTERVAL", 0);
        long timeEvent = intent.getLongExtra("TIME",0);
        String icon = intent.getStringExtra("ICON");
        String activity = intent.getStringExtra("ACTIVITY");

        Intent serviceIntent = new Intent(context, AlarmService.class);
        serviceIntent.putExtra("ACTIVITY", activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            context.startService(serviceIntent);
        }else{
            context.startForegroundService(serviceIntent);
        }

        // An interval of 0, or a missing one, means a one-shot alarm: nothing is rescheduled and
        // the database row is left unchanged.
        if (interval>0) {
            setAlarm(context, interval, tag, intent, timeEvent, icon, activity);
        }
    }

    private void cancelAlarmManager(Context context, Intent intent, int tag) {
        // The cancel uses the incoming intent and tag as the request code, so it targets the
        // PendingIntent that just fired.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private void setAlarm(Context context, int interval, int tag, Intent intent, long timeEvent, String icon, String activity) {
        cancelAlarmManager(context, intent, tag);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("TAG", tag);
        alarmIntent.putExtra("INTERVAL", interval);
        // interval is given in days
        timeEvent += (long) interval * 24*60*60*1000;
        // The new time builds on the previous scheduled time, not on now, so delivery delays do
        // not shift the schedule. Example: time 1,000,000 with interval 2 becomes 173,800,000.
        alarmIntent.putExtra("TIME", timeEvent);
        alarmIntent.putExtra("ICON", icon);
        alarmIntent.putExtra("ACTIVITY", activity);

        // FLAG_UPDATE_CURRENT keeps the same PendingIntent for this tag but replaces its extras
        // with the new time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, tag, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        new AlarmHelper().setAlarm(context, timeEvent, pendingIntent);
        DatabaseHandlerAlarm dbalarm = App.getInstance().getdbalarm();
        // Delete then add leaves a single row for the tag. BootReceiver reads this row to restore
        // the alarm after a reboot.
        dbalarm.deleteData(tag);
        dbalarm.addData(tag, interval, timeEvent, icon, activity);
    }
}
