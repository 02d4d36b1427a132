/*
 * Posts a one-off workout reminder each time it is started and then stops itself. onStartCommand
 * does all the work in one pass: it ensures the channel, builds one notification, holds the
 * foreground with it, reposts it under a second id, then leaves the foreground and stops.
 */
package com.milenor.runmaster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.activities.StartActivity;

/**
 * Started by AlarmReceiver with the extra "ACTIVITY": posts the workout reminder for that activity
 * and stops. Tapping the reminder opens the app.
 */
public class AlarmService extends Service {

    private static final String CHANNEL_ID = "com.milenor.runmaster.reminder";
    /**
     * Two ids are needed because stopForeground with REMOVE takes down the foreground copy, so the
     * reminder has to sit under a different id to stay visible.
     */
    private static final int NOTI_ID_FOREGROUND = 200280;
    private static final int NOTI_ID_REMINDER = 200281;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra leaves the activity name empty in the reminder text
        // rather than failing.
        String activity = intent != null ? intent.getStringExtra("ACTIVITY") : null;
        if (activity == null) {
            activity = "";
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(this, NOTI_ID_REMINDER,
                new Intent(this, StartActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.reminder_text, activity))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();

        // Started as a foreground service from the alarm: it must go to the foreground first.
        startForeground(NOTI_ID_FOREGROUND, notification);
        manager.notify(NOTI_ID_REMINDER, notification);
        // Removes only the notification with id 200280; the copy posted under NOTI_ID_REMINDER
        // stays in the shade.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // Stops only if no newer start has arrived in the meantime, so an overlapping start still
        // finishes its own pass.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service works only through start commands.
        return null;
    }
}
