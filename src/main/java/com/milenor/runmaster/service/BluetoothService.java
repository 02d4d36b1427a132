/*
 * Runs as a background service that links the app to a heart rate sensor over Bluetooth LE or ANT+
 * and relays readings to the UI as broadcasts limited to the app's own package. The UI sends
 * commands as broadcasts caught by the inner receiver, which calls connect, disconnect,
 * scanANTDevice, connectANTDevice or reset_ant. Connection states, battery levels, scan results
 * and heart rates go back through sendingBroadcast under the BT or ANT service action. On LE, a
 * connection moves through the GATT callback in a fixed chain: service discovery, a battery level
 * read, then enabling heart rate notifications. Each link keeps its own state field holding one of
 * the STATE_ constants, and onCreate must run first because it sets context and mApp, which every
 * broadcast needs.
 */
package com.milenor.runmaster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.BluetoothGattAttributes;
import com.milenor.runmaster.helper.ToastHelper;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Started as sticky and also bindable through LocalBinder; both roles share one instance, so
 * commands from bound callers and from broadcasts act on the same GATT handle, ANT handles and
 * state fields.
 */
public class BluetoothService extends Service {

    /**
     * UUID_HEART_RATE_MEASUREMENT is matched against characteristics in broadcastDataUpdate and
     * setCharacteristicNotification; the two battery UUIDs are used only by getBatteryinfo to look
     * up the characteristic it reads.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_Battery_Service = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_Battery_Level = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * These values travel to the UI as the int extra ending in .deviceconnectionstate, under the
     * BT or ANT service action depending on which link changed.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_DISCONNECTING = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * The inner receiver reads both fields to answer .getconnectionstate queries, and the GATT and
     * ANT callbacks read them to decide what an incoming event means.
     */
    private int mConnectionStateBLE = STATE_DISCONNECTED;
    private int mConnectionStateANT = STATE_DISCONNECTED;
    private BluetoothAdapter mBluetoothAdapter; // for ble
    private BluetoothManager mBluetoothManager; // for ble
    private BluetoothGatt mBluetoothGatt; // for ble
    private mBroadcastReceiver serviceReceiver; // to communicate with ui
    private App mApp;
    private Context context; // context

    /**
     * onCreate binds to LocationManagerService; once the binding is up the service is started, as
     * a foreground service from API 26, and the binding is released at once, so from then on the
     * location service runs on its start, not on this binding.
     */
    public ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            Intent startIntent = new Intent(context, LocationManagerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startIntent);
            } else {
                startService(startIntent);
            }
            unbindService(mServerConn);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    }; // Code to manage Service lifecycle.
    /**
     * Chain on a new LE link: connected event, discoverServices, onServicesDiscovered, battery
     * read, onCharacteristicRead, then heart rate notifications feeding onCharacteristicChanged.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() { // for ble
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive here only after setCharacteristicNotification enabled them;
            // reads and notifications share broadcastDataUpdate, which decodes by UUID.
            broadcastDataUpdate(characteristic);
            Log.w(TAG, "onCharacteristicChanged");
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads are decoded and broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastDataUpdate(characteristic);
                Log.w(TAG, "onCharacteristicRead");
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            Log.d(TAG, "onConnectionStateChange mConnectionState: " + mConnectionStateBLE);
            Intent intent;
            // A connected event counts only while this service is waiting for it in CONNECTING,
            // the state connect sets before opening the link.
            if (newState == BluetoothProfile.STATE_CONNECTED && mConnectionStateBLE == STATE_CONNECTING) {
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                mBluetoothGatt.discoverServices();
                mConnectionStateBLE = STATE_CONNECTED;
                intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                        .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
                sendingBroadcast(intent);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnectionStateBLE == STATE_DISCONNECTING) {
                Log.i(TAG, "Disconnected from GATT server.");
                mBluetoothGatt.close();
                mConnectionStateBLE = STATE_DISCONNECTED;
                intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                        .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
                sendingBroadcast(intent);
            } else if (mConnectionStateBLE == STATE_CONNECTING || mConnectionStateBLE == STATE_CONNECTED) {
                Log.i(TAG, "Error while connecting GATT server.");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt = null;
                }
                mConnectionStateBLE = STATE_ERROR;
                intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                        .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
                sendingBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Services are walked only on success; the battery pass starts the steps that end with
            // heart rate notifications being enabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getGattServices_BATT(getSupportedGattServices());
                Log.w(TAG, "onServicesDiscovered");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };
    /**
     * hrScanCtrl is the live ANT scan and releaseHandle the pending or granted device access;
     * reset_ant closes and nulls both, and connectANTDevice picks its branch by whether hrScanCtrl
     * exists.
     */
    private AsyncScanController<AntPlusHeartRatePcc> hrScanCtrl; // for ant
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle; // for ant
    private AsyncScanController.AsyncScanResultDeviceInfo lastReportedDevice; // to prevent multiple receiving the same data from ant scan controller

    /**
     * Passed with each ANT access request; a device reported DEAD is torn down through reset_ant,
     * which also broadcasts DISCONNECTED.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver base_IDeviceStateChangeReceiver = // for ant
            newDeviceState -> {
                Log.d(TAG, "base_IDeviceStateChangeReceiver() onDeviceStateChange: " + newDeviceState.toString());
                if (newDeviceState.equals(DeviceState.DEAD)) {
                    reset_ant();
                }
            };
    /**
     * Shared result handler used by both access paths in connectANTDevice and by the
     * onSearchStopped handlers, which pass a null pcc and DEAD. SUCCESS broadcasts CONNECTED then
     * subscribes to heart rate data; ADAPTER_NOT_DETECTED and DEPENDENCY_NOT_INSTALLED end
     * DISCONNECTED; every other code, including ones the switch does not name such as
     * SEARCH_TIMEOUT, reaches default and ends in STATE_ERROR.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> base_IPluginAccessResultReceiver = // for ant
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

                /**
                 * Handle the result, connecting to events on
                 * success or reporting failure to user.
                 */
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    Intent intent;
                    boolean accessFailed = false;
                    switch (resultCode) {
                        case SUCCESS:
                            mConnectionStateANT = STATE_CONNECTED;
                            intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                    .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                            sendingBroadcast(intent);
                            subscribeToHrEvents(result);
                            Log.d(TAG, "base_IPluginAccessResultReceiver() SUCCESS");
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            accessFailed = true;
                            Log.d(TAG, "base_IPluginAccessResultReceiver() CHANNEL_NOT_AVAILABLE");
                            break;
                        case ADAPTER_NOT_DETECTED:
                            // Toasts must be shown on the main thread, so the message is posted to
                            // the main looper instead of being shown from whatever thread delivers
                            // this result.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    new ToastHelper(context).showtoast(getString(R.string.ant_adapter_not_detected), Toast.LENGTH_LONG);
                                }
                            });
                            // A missing adapter or a missing dependency is reported as
                            // DISCONNECTED rather than STATE_ERROR. Only the cases that set
                            // accessFailed end in STATE_ERROR.
                            mConnectionStateANT = STATE_DISCONNECTED;
                            intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                    .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                            sendingBroadcast(intent);
                            Log.d(TAG, "base_IPluginAccessResultReceiver() ADAPTER_NOT_DETECTED");
                            break;
                        case BAD_PARAMS:
                            accessFailed = true;
                            Log.d(TAG, "base_IPluginAccessResultReceiver() BAD_PARAMS");
                            break;
                        case OTHER_FAILURE:
                            accessFailed = true;
                            Log.d(TAG, "base_IPluginAccessResultReceiver() OTHER_FAILURE");
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            // The UI first gets the missing dependency's display name and package
                            // name in one broadcast, then the DISCONNECTED state in a second one.
                            intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE());
                            intent.putExtra(mApp.get_PACKAGE_NAME() + ".getMissingDependencyName", AntPluginPcc.getMissingDependencyName());
                            intent.putExtra(mApp.get_PACKAGE_NAME() + ".getMissingDependencyPackageName", AntPluginPcc.getMissingDependencyPackageName());
                            sendingBroadcast(intent);
                            mConnectionStateANT = STATE_DISCONNECTED;
                            intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                    .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                            sendingBroadcast(intent);
                            Log.d(TAG, "base_IPluginAccessResultReceiver() DEPENDENCY_NOT_INSTALLED");
                            break;
                        case USER_CANCELLED:
                            accessFailed = true;
                            Log.d(TAG, "base_IPluginAccessResultReceiver() USER_CANCELLED");
                            break;
                        case UNRECOGNIZED:
                            accessFailed = true;
                            Log.d(TAG, "base_IPluginAccessResultReceiver() UNRECOGNIZED");
                            break;
                        default:
                            accessFailed = true;
                            break;
                    }
                    // All failure codes share this exit: STATE_ERROR (-1) broadcast under the ANT
                    // service action.
                    if (accessFailed) {
                        mConnectionStateANT = STATE_ERROR;
                        intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                        sendingBroadcast(intent);
                    }
                }
            };
    private final IBinder mBinder = new LocalBinder();

    /**
     * Turns a read or changed characteristic into broadcasts. A battery level value calls
     * getGattServices_HR afterwards, which is how heart rate notifications get enabled after the
     * first read in the connection chain, and again after each refresh read.
     */
    private void broadcastDataUpdate(final BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "broadcastDataUpdate: " + characteristic.toString());
        Intent intent;
        if (BluetoothGattAttributes.BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
            // Battery level is one unsigned byte at offset 0; for example a value byte 0x55
            // broadcasts 85.
            int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                    .putExtra(mApp.get_PACKAGE_NAME() + ".batterydata", batteryLevel);
            sendingBroadcast(intent);
            getGattServices_HR(getSupportedGattServices());
        }
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Example: bytes [0x00, 0x48] give flag 0, so UINT8 at offset 1 reads 72; bytes [0x01,
            // 0x48, 0x00] set bit 0, so UINT16 at offset 1 reads the little-endian pair, also 72.
            int flag = characteristic.getValue()[0];
            int format;
            // First byte holds the flags; bit 0 selects the heart rate value format
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(TAG, "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d(TAG, String.format("Received heart rate: %d", heartRate));
            intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                    .putExtra(mApp.get_PACKAGE_NAME() + ".hrdata", heartRate);
            sendingBroadcast(intent);
        }
    }

    /**
     * Requires a live mBluetoothGatt whose services were already discovered, since getService
     * looks only in the discovered list. A missing Battery Service or level characteristic skips
     * straight to enabling heart rate notifications, so the chain still completes on a device
     * without a battery reading.
     */
    private void getBatteryinfo(boolean refreshOnly) {
        BluetoothGattService batteryService = mBluetoothGatt.getService(UUID_Battery_Service);
        if (batteryService == null) {
            Log.d(TAG, "Battery service not found!");
            getGattServices_HR(getSupportedGattServices());
            return;
        }
        BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(UUID_Battery_Level);
        if (batteryLevel == null) {
            Log.d(TAG, "Battery level not found!");
            getGattServices_HR(getSupportedGattServices());
            return;
        } else {
            boolean status = mBluetoothGatt.readCharacteristic(batteryLevel);
            // When refreshOnly is false and the read could not be started, heart rate is enabled
            // at once, since no read callback will arrive to do it. When it is true the caller is
            // only refreshing the battery level, so a failed read is dropped. A read that does
            // start still enables heart rate again through broadcastDataUpdate.
            if (!status && !refreshOnly) getGattServices_HR(getSupportedGattServices());
        }
    }

    // Reads the battery level of every service that offers it
    private void getGattServices_BATT(List<BluetoothGattService> gattServices) {
        UUID uuid;
        // Loops through available GATT Services
        if (gattServices == null) return;
        // Each battery-level match calls getBatteryinfo(false), which reads the characteristic
        // found through the fixed Battery Service UUID rather than the matched object; a null
        // list, as returned when no GATT handle exists, returns at once.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid();
                if (BluetoothGattAttributes.BATTERY_LEVEL_UUID.equals(uuid)) {
                    Log.d(TAG, "displayGattServices: Bluetooth Battery Level");
                    getBatteryinfo(false);
                }
            }
        }

    }

    // Enables notifications for every heart rate measurement characteristic
    private void getGattServices_HR(List<BluetoothGattService> gattServices) {
        UUID uuid;
        // Loops through available GATT Services
        if (gattServices == null) return;
        // Every heart rate measurement characteristic in any service gets notifications turned on,
        // so a device exposing it twice is subscribed twice.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid();
                if (BluetoothGattAttributes.HEART_RATE_MEASUREMENT_UUID.equals(uuid)) {
                    Log.d(TAG, "displayGattServices: Bluetooth Smart Heartrate");
                    setCharacteristicNotification(gattCharacteristic, true);
                }
            }
        }

    }

    private void initBroadcastReceiver() {
        // The null check keeps the receiver registered once even if this runs again; close()
        // unregisters it. The filter takes the two UI command actions plus adapter on and off
        // changes.
        if (serviceReceiver == null) {
            serviceReceiver = new mBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mApp.get_BROADCAST_FROM_BT_ACTIVITY());
            intentFilter.addAction(mApp.get_BROADCAST_FROM_ANT_ACTIVITY());
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older levels lack
            // that overload and use the plain one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     */
    private void initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        // The adapter is cached here; connect, disconnect and setCharacteristicNotification treat
        // a null adapter as not initialized and return early.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * Closes the device access handle before the scan controller, then broadcasts DISCONNECTED
     * even when nothing was open. close(), the DEAD state receiver, the UI's .disconnectdevice
     * command and a search timeout all end here.
     */
    private void reset_ant() {
        if (releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;
        }
        if (hrScanCtrl != null) {
            hrScanCtrl.closeScanController();
            hrScanCtrl = null;
        }
        mConnectionStateANT = STATE_DISCONNECTED;
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
        sendingBroadcast(intent);
    }

    private void scanANTDevice() {
        // Clearing lastReportedDevice makes the first hit of the new scan always reported; any
        // previous scan controller is closed before a new one is requested.
        lastReportedDevice = null;
        if (hrScanCtrl != null) {
            hrScanCtrl.closeScanController();
            hrScanCtrl = null;
        }
        hrScanCtrl = AntPlusHeartRatePcc.requestAsyncScanController(BluetoothService.this, 0,
                new AsyncScanController.IAsyncScanResultReceiver() {
                    @Override
                    public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
                        Log.d(TAG, "requestAccessToPcc() onSearchResult");
                        // Only repeats of the last reported device are dropped: hits for device
                        // numbers 100, 100, 200, 100 broadcast 100, 200, 100. The device info goes
                        // out as Gson JSON, which the .connectdevice command later turns back into
                        // an object.
                        if (lastReportedDevice == null || lastReportedDevice.getAntDeviceNumber() != deviceFound.getAntDeviceNumber()) {
                            lastReportedDevice = deviceFound;
                            String json = new Gson().toJson(deviceFound);
                            Intent intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                    .putExtra(mApp.get_PACKAGE_NAME() + ".scanresult", json);
                            sendingBroadcast(intent);
                        }
                    }

                    @Override
                    public void onSearchStopped(RequestAccessResult reason) {
                        Log.d(TAG, "requestAccessToPcc() onSearchStopped");
                        // A stopped search goes to the shared result handler with no pcc, so its
                        // reason is broadcast as a state just like an access result.
                        base_IPluginAccessResultReceiver.onResultReceived(null, reason, DeviceState.DEAD);
                    }
                });
    }

    /**
     * Every outgoing message passes through here; setPackage limits delivery to receivers in this
     * app's own package.
     */
    private void sendingBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Each release step sits in its own try, so a failure in one, such as unregistering a
        // receiver that was never registered, does not skip the rest.
        try {
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs last and also broadcasts the ANT DISCONNECTED state.
        reset_ant();
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        Intent intent;
        // CONNECTING is set and broadcast before any check, so the callback's first branch can
        // accept the connected event; on a false return the inner receiver overwrites it with
        // STATE_ERROR and broadcasts again, so the UI sees CONNECTING then -1.
        mConnectionStateBLE = STATE_CONNECTING;
        intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
        sendingBroadcast(intent);
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter - not initialized or unspecified address.");
            return false;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "BluetoothAdapter - not valid address.");
            // The toast is posted to the main looper so it shows whichever thread called connect.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new ToastHelper(context).showtoast("Bluetooth address is not valid!\n" + address, Toast.LENGTH_LONG);
                }
            });
            return false;
        }
        if (mBluetoothAdapter != null) {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // connect to the GATT server on the device
            if (device == null) {
                Log.w(TAG, "BT Device not found. Unable to connect.");
                return false;
            }
            // A previous GATT handle is closed first, so its client slot and link are freed.
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            Log.d(TAG, "Trying to create a new bt connection.");
            return true;
        }
        return true;
    }

    /**
     * Broadcasts CONNECTING, drops any earlier access handle, then either requests access through
     * the running scan or starts a scan to find the device first.
     */
    public void connectANTDevice(AsyncScanController.AsyncScanResultDeviceInfo device) {
        Intent intent;
        mConnectionStateANT = STATE_CONNECTING;
        intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
        sendingBroadcast(intent);
        if (releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;
        }
        if (hrScanCtrl != null) {
            // Note: the deviceInfo here is the object fetched via the scan controller
            releaseHandle = hrScanCtrl.requestDeviceAccess(device,
                    new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

                        @Override
                        public void onResultReceived(AntPlusHeartRatePcc result,
                                                     RequestAccessResult resultCode,
                                                     DeviceState initialDeviceState) {
                            // A timed-out request is torn down with reset_ant, which broadcasts
                            // DISCONNECTED, then STATE_ERROR is broadcast on top, so the UI sees
                            // both in that order.
                            if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                                reset_ant();
                                mConnectionStateANT = STATE_ERROR;
                                Intent intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                        .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                                sendingBroadcast(intent);
                            } else {
                                base_IPluginAccessResultReceiver.onResultReceived(result, resultCode, initialDeviceState);
                            }
                        }
                    },
                    base_IDeviceStateChangeReceiver);
        } else {
            // Without a scan controller, for example when the device came as JSON in a
            // .connectdevice command with no scan running, a scan is started and every hit with
            // the same ANT device number calls this method again. The controller then exists, so
            // that call takes the direct access branch with the freshly found info, and each
            // further match restarts the request.
            hrScanCtrl = AntPlusHeartRatePcc.requestAsyncScanController(BluetoothService.this, 0,
                    new AsyncScanController.IAsyncScanResultReceiver() {
                        @Override
                        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
                            Log.d(TAG, "requestAccessToPcc() onSearchResult");
                            if (device.getAntDeviceNumber() == deviceFound.getAntDeviceNumber()) {
                                connectANTDevice(deviceFound);
                            }
                        }

                        @Override
                        public void onSearchStopped(RequestAccessResult reason) {
                            Log.d(TAG, "requestAccessToPcc() onSearchStopped");
                            base_IPluginAccessResultReceiver.onResultReceived(null, reason, DeviceState.DEAD);
                        }
                    });
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        Intent intent;
        // The BLE link is handled apart from the ANT link, whatever the ANT state.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Only an active or pending link is asked to disconnect; the callback then sees
        // DISCONNECTING and closes the handle. Otherwise the state is just set to DISCONNECTED
        // with no GATT call, and either way the new state is broadcast.
        if (mConnectionStateBLE == STATE_CONNECTED || mConnectionStateBLE == STATE_CONNECTING) {
            mConnectionStateBLE = STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
        } else {
            mConnectionStateBLE = STATE_DISCONNECTED;
        }
        intent = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
        sendingBroadcast(intent);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before any connect call or after an error cleared the handle; both service
        // walkers accept null and return.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // context and mApp are set first because sendingBroadcast and every action and extra name
        // depend on them.
        context = this;
        mApp = App.getInstance();

        // From API 26 the service puts itself in the foreground with a low-importance notification
        // on the app's channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    mApp.get_NOTI_CHANNEL_ID(),
                    mApp.get_PACKAGE_NAME(),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, mApp.get_NOTI_CHANNEL_ID());
            mBuilder.setContentTitle(getString(R.string.app_name));
            mBuilder.setContentText("App running");
            // small icon and low priority
            mBuilder.setSmallIcon(R.drawable.ic_stat_notification);
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            Notification notification = mBuilder.build();
            startForeground(mApp.get_NOTI_ID(), notification);
        }
        // LocationManagerService is enabled as a component before the bind, so the bind can
        // resolve it; DONT_KILL_APP keeps this process running through the change.
        getApplicationContext()
                .getPackageManager()
                .setComponentEnabledSetting(
                        new ComponentName(getApplicationContext(), LocationManagerService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
        Intent intent = new Intent(context, LocationManagerService.class);
        context.bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
        // The adapter is looked up before the receiver is registered, so it is in place before any
        // command can arrive through the receiver.
        initialize();
        initBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // close releases the receiver, the GATT handle and the ANT handles.
        close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may pass a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        // Both the adapter and an open GATT handle are needed; without them nothing is changed.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // This is specific to Heart Rate Measurement.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            try {
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(
                                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on SUCCESS with the granted pcc; each computed heart rate is broadcast under the ANT
     * service action with the same .hrdata extra name the LE path uses, so the UI reads both the
     * same way.
     */
    public void subscribeToHrEvents(AntPlusHeartRatePcc hrPcc) {
        hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {

            @Override
            public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags,
                                           final int computedHeartRate, final long heartBeatCount, final BigDecimal heartBeatEventTime,
                                           final AntPlusHeartRatePcc.DataState dataState) {
                Intent intent = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                        .putExtra(mApp.get_PACKAGE_NAME() + ".hrdata", computedHeartRate);
                sendingBroadcast(intent);
                Log.d(TAG, "ANT HeartRateData: " + computedHeartRate);
            }
        });
    }

    /**
     * onBind hands out this binder, so a bound client calls getService and then uses the public
     * methods on this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Handles the UI's command broadcasts for each link and the adapter's on and off changes.
     */
    public class mBroadcastReceiver extends BroadcastReceiver {
        private mBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("serviceReceiver", "onReceive: ");
            if (intent != null) {
                Intent intentToSend;
                // The three action checks are separate ifs, and within each action every present
                // extra is handled in turn, so one intent can, for example, both connect and ask
                // for the state.
                if (Objects.equals(intent.getAction(), mApp.get_BROADCAST_FROM_BT_ACTIVITY())) {
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".deviceadress")) {
                        String deviceAddress = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".deviceadress");
                        // connect has already broadcast CONNECTING; on failure the state becomes
                        // STATE_ERROR, and the broadcast below sends either that or CONNECTING a
                        // second time.
                        if (!connect(deviceAddress)) {
                            mConnectionStateBLE = STATE_ERROR;
                        }
                        intentToSend = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
                        sendingBroadcast(intentToSend);
                    }
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".disconnect")
                            && intent.getBooleanExtra(mApp.get_PACKAGE_NAME() + ".disconnect", false)) {
                        disconnect();
                    }
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".getconnectionstate")) {
                        intentToSend = new Intent(mApp.get_BROADCAST_FROM_BT_SERVICE())
                                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateBLE);
                        sendingBroadcast(intentToSend);
                        // A state query while connected also refreshes the battery level with
                        // refreshOnly true; the read result passes through broadcastDataUpdate,
                        // which enables heart rate notifications again.
                        if (mConnectionStateBLE == STATE_CONNECTED)
                            getBatteryinfo(true);
                    }
                }
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // A missing EXTRA_STATE gives -1; any state other than STATE_ON, including
                    // turning off, counts as unavailable and disconnects an active or pending
                    // link.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    boolean bluetoothAvailable = (state == BluetoothAdapter.STATE_ON);
                    if (!bluetoothAvailable && (mConnectionStateBLE == STATE_CONNECTING || mConnectionStateBLE == STATE_CONNECTED)) {
                        disconnect();
                    }
                }
                if (Objects.equals(intent.getAction(), mApp.get_BROADCAST_FROM_ANT_ACTIVITY())) {
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".scandevice")) {
                        scanANTDevice();
                    }
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".connectdevice")) {
                        String json = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".connectdevice");
                        AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo;
                        // Rebuilds the device info from the JSON that scanANTDevice broadcast, as
                        // the UI sends it back.
                        asyncScanResultDeviceInfo = new Gson().fromJson(json, AsyncScanController.AsyncScanResultDeviceInfo.class);
                        connectANTDevice(asyncScanResultDeviceInfo);
                    }
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".disconnectdevice")) {
                        reset_ant();
                    }
                    if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".getconnectionstate")) {
                        intentToSend = new Intent(mApp.get_BROADCAST_FROM_ANT_SERVICE())
                                .putExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", mConnectionStateANT);
                        sendingBroadcast(intentToSend);
                    }
                }
            }
        }
    }
}
