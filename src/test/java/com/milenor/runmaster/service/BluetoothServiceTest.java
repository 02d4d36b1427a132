/*
 * Checks how BluetoothService reports a strap's connection state when the Bluetooth adapter
 * changes state. The test collects, in order, every connection-state extra the service broadcasts,
 * sends the service an address on the activity's action to start a connection, and completes it
 * through the shadow GATT. It then broadcasts adapter states: STATE_ON must add no new report, and
 * STATE_TURNING_OFF must end with state 0.
 */
package com.milenor.runmaster.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milenor.runmaster.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A connected heart-rate strap stays connected on adapter changes; it is dropped when the adapter goes. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    @Test
    public void strapIsDisconnectedOnlyWhenTheAdapterBecomesUnavailable() {
        App app = App.getInstance();
        String pkg = app.get_PACKAGE_NAME();
        // The service needs this permission to open the GATT connection.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        List<Integer> states = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(pkg + ".deviceconnectionstate")) {
                    // −9 is only a default for a missing value and cannot be mistaken for any of
                    // the states checked below.
                    states.add(intent.getIntExtra(pkg + ".deviceconnectionstate", -9));
                }
            }
        }, new IntentFilter(app.get_BROADCAST_FROM_BT_SERVICE()), Context.RECEIVER_NOT_EXPORTED);

        // Only create() runs; the connect request then reaches the service as a broadcast.
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_BT_ACTIVITY()).putExtra(pkg + ".deviceadress", ADDRESS));
        ShadowLooper.idleMainLooper();
        // The service keeps its GATT in a private field, so the test reads it by reflection to
        // drive the shadow.
        BluetoothGatt gatt = ReflectionHelpers.getField(service, "mBluetoothGatt");
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        // Three reports are expected before any adapter change.
        assertEquals(Arrays.asList(2, 2, 3), states); // connecting (from connect and its reply), connected

        adapterState(app, BluetoothAdapter.STATE_ON);
        assertEquals(3, (int) states.get(states.size() - 1));
        // The count staying at 3 shows STATE_ON neither reconnected nor dropped the strap.
        assertEquals(3, states.size());

        adapterState(app, BluetoothAdapter.STATE_TURNING_OFF);
        // disconnected (the shadow GATT answers the disconnect at once)
        assertEquals(0, (int) states.get(states.size() - 1));
    }

    /**
     * Broadcasts an adapter state and idles the main looper so the service's receiver has run
     * before the caller asserts.
     */
    private static void adapterState(App app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }
}
