/*
 * Drives PermissionsRationaleActivity under Robolectric against the shared HealthConnectStore. The
 * first launch must ask the permission controller for five permissions and write nothing. A second
 * launch, once those permissions are granted, must write exactly one steps record.
 */
package com.milenor.runmaster.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.health.connect.client.HealthConnectStore;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.records.StepsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRationaleActivityTest {

    @Test
    public void asksForPermissionsThenWritesSteps() {
        // The store is a singleton that outlives a single test, so grants and records are cleared
        // first to start with none held.
        HealthConnectStore.INSTANCE.getGranted().clear();
        HealthConnectStore.INSTANCE.getRecords().clear();

        Activity first = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
        // Runs work posted to the main thread during setup before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(PermissionController.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PermissionController.EXTRA_PERMISSIONS);
        assertEquals(5, asked.length);

        // The Health Connect app grants all five.
        shadowOf(first).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PermissionController.EXTRA_PERMISSIONS, asked));
        // Granting alone does not write anything: the first instance leaves the store empty.
        assertEquals(0, HealthConnectStore.INSTANCE.getRecords().size());

        // Opened again with the permissions held, it writes its steps record.
        Robolectric.buildActivity(PermissionsRationaleActivity.class).setup();
        // Runs the posted work, so the write has happened before the store is counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, HealthConnectStore.INSTANCE.getRecords().size());
        // The single record must be a StepsRecord with a count of 888.
        assertEquals(888, ((StepsRecord) HealthConnectStore.INSTANCE.getRecords().get(0)).getCount());
    }
}
