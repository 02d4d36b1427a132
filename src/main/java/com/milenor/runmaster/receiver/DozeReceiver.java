/*
 * Keeps the device partly awake in 15‑minute cycles: each broadcast takes a timed partial wake
 * lock and asks AlarmHelper to deliver the next broadcast to this same receiver.
 */
package com.milenor.runmaster.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.milenor.runmaster.helper.AlarmHelper;

public class DozeReceiver extends BroadcastReceiver {
    private void startAlarmManager(Context context) {
        Log.d("DozeReceiver","startAlarmManager");
        // Request code 101 and an explicit intent to DozeReceiver make every cycle target this
        // receiver with the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 101, new Intent(context, DozeReceiver.class),PendingIntent.FLAG_IMMUTABLE);
        new AlarmHelper().setAlarm(context,
                System.currentTimeMillis()+(15*60*1000),
                pendingIntent);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DozeReceiver","onReceive");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioIn");
        // The lock times out after 890 000 ms (15 minutes minus 10 seconds), so it releases itself
        // shortly before the next alarm time, with no explicit release call.
        wakeLock.acquire((15*60*1000)-10000L);
        startAlarmManager(context);
    }
}
