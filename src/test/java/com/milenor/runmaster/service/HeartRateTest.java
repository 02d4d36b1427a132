/*
 * Exercises the heart-rate screens end to end under Robolectric. On the BLE screen it covers
 * scanning, connecting through BluetoothService and the shadow GATT, showing beats and battery,
 * and passing bpm into a running LocationManagerService workout before disconnecting. The ANT+
 * screen is driven through AntPlusHeartRatePcc's simulation hooks. Other tests cover no adapter,
 * Bluetooth or GPS being off, the chooser, and how measurement bytes are decoded. setUp grants
 * permissions and features, points weather requests at a closed local port, resets the ANT+
 * simulation and creates the BluetoothService whose private GATT later tests read. Each step is
 * followed by idling the main looper.
 */
package com.milenor.runmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.google.gson.Gson;
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.activities.HeartRateANTActivity;
import com.milenor.runmaster.activities.HeartRateActivity;
import com.milenor.runmaster.activities.HeartRateBTActivity;
import com.milenor.runmaster.helper.BluetoothGattAttributes;
import com.milenor.runmaster.locationobject.LocationObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** J17-J19: heart-rate straps (BLE through the Bluetooth shadows, ANT+ through the stand-in) and the chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented, so that System.currentTimeMillis() in the recorder follows Robolectric's clock
@Config(instrumentedPackages = {"com.milenor.runmaster.service", "com.milenor.runmaster.locationobject"})
public class HeartRateTest {
    private static final String ADDRESS = "C0:FF:EE:12:34:56";
    private static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private App app;
    private String pkg;
    private BluetoothService service;
    // Set only by the test that records a workout; tearDown uses null to tell whether a recording
    // has to be ended.
    private ServiceController<LocationManagerService> recorder;

    @Before
    public void setUp() {
        app = App.getInstance();
        pkg = app.get_PACKAGE_NAME();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // weather requests of the recorder go nowhere (refused on this machine)
        OpenWeatherMapHelper.setBaseUrl("http://127.0.0.1:9/");
        AntPlusHeartRatePcc.resetSimulation();
        // Created for every test so a connect request sent by broadcast has a service to reach.
        service = Robolectric.buildService(BluetoothService.class).create().get();
    }

    @After
    public void tearDown() {
        if (recorder != null) {
            // The workout is stopped, left unsaved and dismissed, each step handled before the
            // next, so no recording carries into later tests.
            status("stop");
            status("nosave");
            status("dismiss");
        }
        // Both shared settings go back to their reset state so other tests do not see this class's
        // setup.
        OpenWeatherMapHelper.setBaseUrl(null);
        AntPlusHeartRatePcc.resetSimulation();
    }

    private void status(String status) {
        // Control words reach the recorder as the fragment's broadcast; idling makes sure each is
        // handled before the caller continues.
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_FRAGMENT()).putExtra(pkg + ".status", status));
        ShadowLooper.idleMainLooper();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void confirmDialog() {
        // Takes the latest dialog shown; clicking its positive button and idling lets the
        // confirmed action finish.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A strap's notification: the stack stores the value, then calls the client back. */
    private static void notifyValue(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        // The value is stored on the characteristic first, so code that reads it from the
        // characteristic gets the same bytes as the callback argument.
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        ShadowLooper.idleMainLooper();
    }

    private static BluetoothGattCharacteristic heartRateCharacteristic() {
        BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(BluetoothGattAttributes.HEART_RATE_MEASUREMENT_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The notification set-up needs this configuration descriptor on the characteristic to
        // write to.
        hr.addDescriptor(new BluetoothGattDescriptor(BluetoothGattAttributes.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return hr;
    }

    @Test
    public void bleStrapScansConnectsShowsBpmAndBatteryRecordsAndDisconnects() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        GpsFeed gps = new GpsFeed(app, 47.0, 8.0, 400.0);
        // Autopause is off so every fix of the later run is recorded.
        app.getdbdata().setDBValue(app.get_FLAG_APP_AUTOPAUSE(), 0);
        recorder = Robolectric.buildService(LocationManagerService.class,
                new Intent(app, LocationManagerService.class)).create().startCommand(0, 1);
        // The recorder has 16 fixes before the screen opens.
        gps.run(16, 3, 0);

        ActivityController<HeartRateBTActivity> controller = Robolectric.buildActivity(HeartRateBTActivity.class).setup();
        HeartRateBTActivity screen = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.disconnected), text(screen, R.id.mConnect));

        // scan: permissions held, Bluetooth on, GPS on -> discovery; the system reports the strap
        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice strap = adapter.getRemoteDevice(ADDRESS);
        shadowOf(strap).setName("Polar H10");
        // The system's discovery broadcasts are sent by hand, started then found, which yields one
        // list entry.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, strap));
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // connect: the service opens the GATT; the strap offers battery 0x2A19 and heart rate 0x2A37
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // Tapping an entry ends discovery before the connection is made.
        assertFalse(adapter.isDiscovering());
        BluetoothGatt gatt = ReflectionHelpers.getField(service, "mBluetoothGatt");
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BluetoothGattAttributes.BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{87});
        battery.addCharacteristic(level);
        BluetoothGattService heart = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hr = heartRateCharacteristic();
        heart.addCharacteristic(hr);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(gatt).addDiscoverableService(heart);
        shadowOf(gatt).allowCharacteristicNotification(hr);
        // The services are registered before the connection is reported, so service discovery
        // finds both and the battery read gives 87.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.connected), text(screen, R.id.mConnect));
        assertEquals(app.getString(R.string.battery) + ": 87%", text(screen, R.id.tv_data_batt));
        // The address and the connected flag are stored, so they survive leaving the screen.
        assertEquals(ADDRESS, app.getdbdata().getDBValue(app.get_STRING_BT_DEVICE_ADRESS(), ""));
        assertEquals(1, app.getdbdata().getDBValue(app.get_FLAG_BT_CONNECTED(), 0));

        // A first byte of 0x00 selects an 8-bit value, here 142.
        notifyValue(gatt, hr, new byte[]{0x00, (byte) 142});
        assertEquals("142", text(screen, R.id.mData));

        // after leaving and returning to the screen, updates still arrive
        controller.pause().stop();
        // This beat arrives while the screen is stopped. After the restart only the next beat is
        // checked, so the check proves updates resume, not that missed ones are replayed.
        notifyValue(gatt, hr, new byte[]{0x00, (byte) 150});
        controller.restart().resume(); // restart runs onRestart and onStart
        ShadowLooper.idleMainLooper();
        notifyValue(gatt, hr, new byte[]{0x00, (byte) 151});
        assertEquals("151", text(screen, R.id.mData));
        Screens.save(screen, "heartrate_bt_connected");

        // the bpm is stored with each point of the running workout
        status("start");
        gps.run(20, 3, 0);
        status("refreshlocationobject");
        LocationObject w = new Gson().fromJson(app.getdbdata().getData(app.get_LOCATIONOBJECT_TEMP()), LocationObject.class);
        assertTrue(w.getArraylist_BPM().size() >= 3);
        // 151 is the newest beat sent, so it must be the last one stored.
        assertEquals(151, (int) w.getLastHR());

        // disconnect through the menu and its confirmation
        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        confirmDialog();
        assertEquals(app.getString(R.string.disconnected), text(screen, R.id.mConnect));
        // After the disconnect the shown bpm is reset to 0.
        assertEquals("0", text(screen, R.id.mData));
        assertEquals(0, app.getdbdata().getDBValue(app.get_FLAG_BT_CONNECTED(), 1));
    }

    @Test
    public void antStrapScansConnectsShowsBpmDisconnectsAndIsRemembered() throws Exception {
        AntPlusHeartRatePcc.setAdapterPresent(true);
        // The simulated strap 4242 is found on scan; its number must later appear in the stored
        // last device.
        AntPlusHeartRatePcc.simulateScanResult(4242, "HRM 4242");

        HeartRateANTActivity screen = Robolectric.buildActivity(HeartRateANTActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        // Before a scan, with no strap remembered, the list is empty.
        assertEquals(0, list.getAdapter().getCount());

        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.connected), text(screen, R.id.mConnect));
        assertTrue(app.getdbdata().getDBValue(app.get_STRING_LAST_ANT_DEVICE(), "").contains("4242"));

        AntPlusHeartRatePcc.simulateHeartRate(4242, 131);
        ShadowLooper.idleMainLooper();
        assertEquals("131", text(screen, R.id.mData));
        Screens.save(screen, "heartrate_ant_connected");

        shadowOf(screen).clickMenuItem(R.id.menu_disconnect);
        confirmDialog();
        assertEquals(app.getString(R.string.disconnected), text(screen, R.id.mConnect));
        // A beat sent after the disconnect must not reach the screen, which stays at 0.
        AntPlusHeartRatePcc.simulateHeartRate(4242, 135);
        ShadowLooper.idleMainLooper();
        assertEquals("0", text(screen, R.id.mData));

        // a new visit offers the strap connected last; tapping it connects without a search
        HeartRateANTActivity again = Robolectric.buildActivity(HeartRateANTActivity.class).setup().get();
        ListView list2 = again.findViewById(android.R.id.list);
        assertEquals(1, list2.getAdapter().getCount());
        shadowOf(list2).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.connected), text(again, R.id.mConnect));
    }

    @Test
    public void antScanWithoutAdapterEndsDisconnected() {
        HeartRateANTActivity screen = Robolectric.buildActivity(HeartRateANTActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.disconnected), text(screen, R.id.mConnect));
        assertEquals(app.getString(R.string.ant_adapter_not_detected),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void bleScanAsksToTurnOnBluetoothThenLocation() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both Bluetooth and GPS start off, so the two prompts can be checked one after the other.
        shadowOf(adapter).setEnabled(false);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HeartRateBTActivity screen = Robolectric.buildActivity(HeartRateBTActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        // With Bluetooth off, the first scan only asks to enable it, under RC_ENABLE_BT.
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(app.get_RC_ENABLE_BT(), enable.requestCode);

        // Bluetooth on, GPS off: the location-settings check fails with a resolution, which opens
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        ShadowLooper.idleMainLooper();
        assertFalse(adapter.isDiscovering());
        // The settings resolution is requested under RC_ENABLE_GPS.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(screen).getLastIntentSenderRequest();
        assertEquals(app.get_RC_ENABLE_GPS(), resolution.requestCode);

        // back from the settings with GPS on, the scan starts
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Called directly, as if returning from settings; two seconds of looper time let a delayed
        // scan start.
        screen.onActivityResult(app.get_RC_ENABLE_GPS(), android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bleScreenClosesWithoutBluetooth() {
        // No adapter at all; the screen must finish with the error toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // a saved strap: going on without an adapter would look it up on the missing adapter
        app.getdbdata().setDBValue(app.get_STRING_BT_DEVICE_ADRESS(), ADDRESS);
        HeartRateBTActivity screen = Robolectric.buildActivity(HeartRateBTActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void chooserOpensEachScreen() throws Exception {
        HeartRateActivity chooser = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        Screens.save(chooser, "heartrate_chooser");
        // Each button opens its screen and finishes the chooser.
        chooser.findViewById(R.id.hr_ble).performClick();
        assertEquals(HeartRateBTActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());

        HeartRateActivity chooser2 = Robolectric.buildActivity(HeartRateActivity.class).setup().get();
        chooser2.findViewById(R.id.hr_ant).performClick();
        assertEquals(HeartRateANTActivity.class.getName(),
                shadowOf(chooser2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heartRateMeasurementIsReadAs8Or16BitByFlagBit0() {
        List<Integer> bpm = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // −1 marks a missing value; only the decoded bpm values are collected.
                if (intent.hasExtra(pkg + ".hrdata")) bpm.add(intent.getIntExtra(pkg + ".hrdata", -1));
            }
        }, new IntentFilter(app.get_BROADCAST_FROM_BT_SERVICE()), Context.RECEIVER_NOT_EXPORTED);
        // Connecting makes the service open the GATT whose callback receives the notifications
        // below; the shadow delivers them without a completed connection.
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_BT_ACTIVITY()).putExtra(pkg + ".deviceadress", ADDRESS));
        ShadowLooper.idleMainLooper();
        BluetoothGatt gatt = ReflectionHelpers.getField(service, "mBluetoothGatt");
        BluetoothGattCharacteristic hr = heartRateCharacteristic();

        // Bit 0 of the first byte chooses the width and the value is read unsigned. Worked
        // numbers: 0xC8 is 200, not −56; 0x2C + 0x01 × 256 = 44 + 256 = 300; 0x16 has bit 0 clear,
        // so only 0x48 = 72 is read.
        notifyValue(gatt, hr, new byte[]{0x00, (byte) 0xC8});             // 8 bit: 200 (unsigned)
        notifyValue(gatt, hr, new byte[]{0x01, 0x2C, 0x01});              // 16 bit little endian: 300
        notifyValue(gatt, hr, new byte[]{0x16, 0x48, 0x00, 0x01});        // other flags, 8 bit: 72 (RR data ignored)
        assertEquals(List.of(200, 300, 72), bpm);
    }
}
