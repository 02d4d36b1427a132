/*
 * Checks that starting MainActivity sets off the chain of three services and that the last one
 * posts its ready notification. Robolectric only records service starts, so the test builds each
 * service itself from the intent its predecessor recorded. It idles the main looper so that
 * service's own start reaches the record, then finds it with started. At the end the
 * notification's sub text and text must show the ready state.
 */
package com.milenor.runmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.milenor.runmaster.App;
import com.milenor.runmaster.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** J2: MainActivity starts MusicPlayerService, which starts BluetoothService, which starts LocationManagerService. */
@RunWith(RobolectricTestRunner.class)
public class ServiceChainTest {

    @Test
    public void mainActivityStartsTheServiceChainAndTheRecorderGoesReady() {
        App app = App.getInstance();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);

        // setup() takes the activity through create, start and resume; the MusicPlayerService
        // start it makes is recorded, not run.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent music = started(shadowApp, MusicPlayerService.class);

        // each service, once created, binds and then starts the next one
        Robolectric.buildService(MusicPlayerService.class, music).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        Intent bt = started(shadowApp, BluetoothService.class);

        Robolectric.buildService(BluetoothService.class, bt).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        Intent loc = started(shadowApp, LocationManagerService.class);

        Robolectric.buildService(LocationManagerService.class, loc).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(app.get_NOTI_ID());
        assertNotNull(n);
        assertEquals("Ready", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        assertEquals("Ready for your workout", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** The newest start of this service class (a bound start may be recorded too). */
    private static Intent started(ShadowApplication shadowApp, Class<?> service) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so the loop drains the record and
        // keeps the last match; starts of other services are dropped with it.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            // Intents without a component cannot name the service and are skipped.
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(service.getSimpleName() + " was not started", found);
        return found;
    }
}
