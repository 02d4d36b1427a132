/*
 * Lets the user pick a Bluetooth heart rate strap, run discovery, and watch connection state,
 * heart rate and battery level. Classic discovery through BluetoothAdapter.startDiscovery fills a
 * list, and ScanBroadcastReceiver feeds it. Connect, disconnect and state requests go out as
 * broadcasts restricted to this app's package. Replies come back on another app broadcast action
 * to serviceReceiver, which routes them into resultDeviceConnectingState and the display helpers.
 * The flags ble_connect, ble_scanning and ble_connecting are shared by the receivers, the menu and
 * the list click handler. Starting a scan passes through permission, Bluetooth-enabled and GPS
 * checks, and each detour re-enters scanBLEdevice when it comes back.
 */
package com.milenor.runmaster.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.ToastHelper;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

/**
 * The screen keeps no connection of its own. Every state change it shows is driven by broadcasts
 * it receives, so its flags follow the replies and not its own requests.
 */
public class HeartRateBTActivity extends AppCompatActivity {

	public static final String TAG = HeartRateBTActivity.class.getSimpleName();

	/**
	 * These values must match the int sent in the ".deviceconnectionstate" extra. Any other value
	 * falls to the default branch of resultDeviceConnectingState and changes nothing.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_DISCONNECTING = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private App mApp;
	private DatabaseHandlerData db;
	private Context context;

	private DeviceListAdapter deviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Becomes true only when the ACTION_DISCOVERY_STARTED broadcast arrives, not when
	 * startDiscovery is called. It is cleared on discovery finish, on a list tap, on exit and on
	 * state replies.
	 */
	private boolean ble_scanning;
	private AVLoadingIndicatorView avi;
	private AppCompatTextView tv_connect_ble;
	private AppCompatTextView tv_data_batt;
	private AppCompatTextView tv_data_ble;
	/**
	 * Becomes true only on a STATE_CONNECTED reply. It chooses between the scan and disconnect
	 * menu items and makes list taps do nothing.
	 */
	private boolean ble_connect;
	/**
	 * Set by STATE_CONNECTING and cleared by the connected, disconnected and error replies. While
	 * it is set, scanBLEdevice passes false and so cannot start a new discovery.
	 */
	private boolean ble_connecting;
	/**
	 * Stays null until the first scan. After that it is registered once and kept until onDestroy,
	 * so later scans reuse it.
	 */
	private ScanBroadcastReceiver mReceiver;
	/**
	 * The device last tapped in the list. STATE_CONNECTED reads it to save the name and address.
	 * It is still null when a connection is reported without a tap in this activity instance.
	 */
	private BluetoothDevice device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartrate_bt);

		context = this;
		this.mApp = App.getInstance();
		this.db = mApp.getdbdata();

		SpannableString s = new SpannableString(getResources().getString(R.string.title_12));

		// Scales the title to 80 percent and then applies the condensed font over the same full
		// range.
		s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
		CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", fontBlack);
		s.setSpan(customTypefaceSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Throws if the theme provides no action bar, instead of failing on the setTitle call
		// below.
		Objects.requireNonNull(getSupportActionBar());
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) { // Use this check to determine whether BLE is supported on the device.  Then you can selectively disable BLE-related features.
			new ToastHelper(context).showtoast(getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_LONG);
			exitActivity();
			return;
		}

		init_ble_display();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The service receiver lives from onStart to onStop, so every return to the screen
		// registers it again and asks for the current state. It is registered before the state
		// request goes out, so the service's reply cannot arrive while nothing is listening.
		initBroadcastReceiver();
		// Get current state of connection and display it
		Intent bc_intent = new Intent(mApp.get_BROADCAST_FROM_BT_ACTIVITY())
				.putExtra(mApp.get_PACKAGE_NAME() + ".getconnectionstate", false);
		// The reply, if one comes, is handled by serviceReceiver and resultDeviceConnectingState,
		// which restore the flags, menu and connected-row dot after the screen returns.
		sendingBroadcast(bc_intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume ");

		// With no stored value the default is 1, so the screen is kept on unless the flag was
		// saved as something else.
		int app_Screen_On = db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1);

		if (app_Screen_On == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.heartrate, menu);
		// Exactly one of the two items is visible. The disconnect item shows only when connected.
		// The scan icon shows whether discovery is running, and invalidateOptionsMenu calls
		// elsewhere rebuild this menu whenever the flags change.
		MenuItem item = menu.findItem(R.id.menu_scan);

		MenuItem item2 = menu.findItem(R.id.menu_disconnect);

		if (ble_connect) {
			item.setVisible(false);
			item2.setVisible(true);
		} else {
			item2.setVisible(false);
			item.setVisible(true);
			if (ble_scanning) {
				item.setIcon(R.drawable.ic_sync_disabled_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_sync_white_24dp);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			exitActivity();
			return true;
		}

		// The same item starts and stops discovery. While ble_scanning is true, scanBLEdevice
		// computes enable as true && false && ..., which is false, so scanLeDevice takes its
		// cancel branch.
		if (id == R.id.menu_scan) {
			scanBLEdevice();
			return true;
		}

		if (id == R.id.menu_disconnect) {
			if (ble_connect) {
				disconnectDialog();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes back presses through exitActivity so a running discovery is cancelled and the
		// fade transition is applied. Other keys are reported as unhandled.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			exitActivity();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause ");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop ");
		try {
			// Balances the registration made in onStart. An exception while unregistering is
			// printed and otherwise ignored.
			if (serviceReceiver != null) context.unregisterReceiver(serviceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		reset_bluetooth();
	}

	/**
	 * When no scan ever registered mReceiver, unregisterReceiver throws. The catch absorbs that,
	 * so onDestroy is safe on a screen where nothing was scanned.
	 */
	private void reset_bluetooth() {
		try {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list so it holds only the saved device. The bonded devices are searched first.
	 * If none matches, a device object is built from the saved address. The default address ""
	 * leaves the list empty.
	 */
	private void discoverLastBLEDevice() {

		Log.d(TAG, "discoverLastBLEDevice");

		String DEVICE_ADRESS = db.getDBValue(mApp.get_STRING_BT_DEVICE_ADRESS(), "");
		String DEVICE_NAME = db.getDBValue(mApp.get_STRING_BT_DEVICE_NAME(), getString(R.string.unknown_device));
		// The list is cleared before the permission check, so it is empty even when the method
		// returns early.
		deviceListAdapter.clear();
		deviceListAdapter.notifyDataSetChanged();

		// Bonded devices and device names need the Bluetooth permissions (API 31+), so the saved
		// device is shown only once they are granted; the scan asks for them.
		if (!hasPermissionLocation()) return;

		if (DEVICE_ADRESS.length() > 0) {

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					Log.d(TAG, "discoverLastBLEDevice bonded devices: " + device.getName());
					if (device.getAddress()!=null && device.getAddress().equals(DEVICE_ADRESS)) {
						deviceListAdapter.addDevice(device);
						// The saved name replaces only the adapter's fallback label, which is used
						// when the system reports no name for the device.
						if (device.getName() == null) deviceListAdapter.setDeviceName(DEVICE_NAME);
						// The connected-row dot is marked here only when ble_connect is already
						// true. On a fresh screen it is set later by the STATE_CONNECTED reply.
						if (ble_connect) deviceListAdapter.setDeviceAdress(DEVICE_ADRESS);
						deviceListAdapter.notifyDataSetChanged();
					}
				}
			}

			// Used when the saved device is not among the bonded ones, so the last used strap is
			// still offered for a tap.
			if (deviceListAdapter.getCount() == 0) {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(DEVICE_ADRESS);
				deviceListAdapter.addDevice(device);
				if (device.getName() == null) deviceListAdapter.setDeviceName(DEVICE_NAME);
				deviceListAdapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Puts the views into a disconnected, zero state, then wires up the list. The adapter and
	 * mBluetoothAdapter must both exist before discoverLastBLEDevice runs at the end.
	 */
	private void init_ble_display() {
		tv_connect_ble = findViewById(R.id.mConnect);
		tv_data_ble = findViewById(R.id.mData);
		tv_data_batt = findViewById(R.id.tv_data_batt);
		avi = findViewById(R.id.avi);
		avi.hide();
		displayStatus(getResources().getString(R.string.disconnected));
		displayData_HR(0);
		displayData_BATT(0);

		deviceListAdapter = new DeviceListAdapter();
		ListView mListView = findViewById(android.R.id.list);
		mListView.setAdapter(deviceListAdapter);
		// Taps do nothing while connected. If Bluetooth is off, the tap only asks to enable it and
		// must be repeated afterwards. Otherwise discovery is stopped first, and the tapped
		// address is broadcast as a connect request. The spinner then runs until a state reply
		// hides it.
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			if (!ble_connect) {
				if (!mBluetoothAdapter.isEnabled()) {
					enable_bluetooth();
					return;
				}
				if (mBluetoothAdapter.isEnabled()) {
					if (ble_scanning) {
						mBluetoothAdapter.cancelDiscovery();
						ble_scanning = false;
						invalidateOptionsMenu();
					}
					// Kept in the device field so the STATE_CONNECTED reply can store this
					// device's name and address.
					device = deviceListAdapter.getDevice(position);
					if (device == null) return;
					if (!ble_connect) {
						Intent bc_intent = new Intent(mApp.get_BROADCAST_FROM_BT_ACTIVITY())
								.putExtra(mApp.get_PACKAGE_NAME() + ".deviceadress", device.getAddress());
						sendingBroadcast(bc_intent);
						avi.show();
					}
				}
			}
		});

		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE); // Initializes Bluetooth adapter.
		// The adapter is looked up only while the field is still null.
		if (mBluetoothAdapter == null && mBluetoothManager != null) mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {// Checks if Bluetooth is supported on the device.
			new ToastHelper(context).showtoast(getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_LONG);
			exitActivity();
			return;
		}

		discoverLastBLEDevice();

	}

	private void exitActivity() {
		// Discovery is cancelled before finishing so it does not keep running after the screen
		// closes.
		if (ble_scanning && mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			ble_scanning = false;
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	//Result-------------------------------------------------------------
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Results are handled 1000 ms later on the main looper, while super is called at once. The
		// GPS branches ignore resultCode and check the provider directly, so the settings screen
		// and the resolution dialog are both judged by the real outcome.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (requestCode == mApp.get_RC_ENABLE_BT() && resultCode == RESULT_OK) {
				discoverLastBLEDevice();
			} else if (requestCode == mApp.get_RC_ENABLE_BT() && resultCode == RESULT_CANCELED) {
				new ToastHelper(context).showtoast(getString(R.string.permission_dialog_3), Toast.LENGTH_LONG);
			} else if (requestCode == mApp.get_RC_ENABLE_GPS() && hasGPSenabled()) {
				scanBLEdevice();
			} else if (requestCode == mApp.get_RC_ENABLE_GPS() && !hasGPSenabled()) {
				new ToastHelper(context).showtoast(getString(R.string.permission_dialog_3), Toast.LENGTH_LONG);
			}
		}, 1000);

		super.onActivityResult(requestCode, resultCode, data);

	}


	private void enable_bluetooth() {
		// Displays a dialog requesting user permission to enable Bluetooth.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The user's answer comes back to onActivityResult with the RC_ENABLE_BT request code.
		startActivityForResult(enableBtIntent, mApp.get_RC_ENABLE_BT());
	}

	/**
	 * The set of permissions grows with the API level. The handler overrides only onGranted, so a
	 * grant re-enters scanBLEdevice and a denial starts nothing here.
	 */
	private void setPermissionLocation() {
		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From API 31 discovery needs BLUETOOTH_SCAN, and names and connections BLUETOOTH_CONNECT.
			permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_COARSE_LOCATION};
		}
		String rationale = "";
		Permissions.check(context, permissions, rationale, null, new PermissionHandler() {

			@Override
			public void onGranted() {
				scanBLEdevice();
			}
		});
	}

	/**
	 * Checks the same set per API level that setPermissionLocation requests. If the two lists
	 * differed, a grant would lead back to scanBLEdevice, fail this check, and ask again.
	 */
	private boolean hasPermissionLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
		} else {
			return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
		}
	}


	/**
	 * Asks Play services to check the location settings. The outcome leads either to the system
	 * location screen or to a resolution dialog. Both come back to onActivityResult under the
	 * given request code, and any other status leaves the scan unstarted.
	 */
	private void toggleGPS(final int request) {
		Log.d(TAG, "toggleGPS requestcode:" + request);
		ArrayList<LocationRequest> locationRequestList = new ArrayList<>();
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setWaitForAccurateLocation(true);
		locationRequestList.add(locationRequest);

		// Location settings request: always show, no BLE needed
		Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(
				new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequestList).setAlwaysShow(true).setNeedBle(false).build());

		result.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<LocationSettingsResponse>() {
			@Override
			public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
				try {
					LocationSettingsResponse response = task.getResult(ApiException.class);

					if (response != null) {
						LocationSettingsStates settingsStates = response.getLocationSettingsStates();
						// All location settings are satisfied.
						if (settingsStates != null && settingsStates.isGpsPresent()) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, request);
						}
					}

				} catch (ApiException e) {
					switch (e.getStatusCode()) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							Log.d(TAG, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
							try {
								// Cast to a resolvable exception.
								ResolvableApiException resolvable = (ResolvableApiException) e;
								// Show the dialog and check the result in onActivityResult().
								Status status = resolvable.getStatus();
								if (status.hasResolution()) {
									PendingIntent pendingIntent = status.getResolution();
									Objects.requireNonNull(pendingIntent, "null reference");
									// Shows the system dialog. Its result arrives in
									// onActivityResult with the same request code.
									HeartRateBTActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(), request, null, 0, 0, 0);
								}
							} catch (IntentSender.SendIntentException ex) {
								ex.printStackTrace();
							}
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							Log.d(TAG, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
							// Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
							break;
						case LocationSettingsStatusCodes.SUCCESS:
							Log.d(TAG, "LocationSettingsStatusCodes.SUCCESS");
							break;
						default:
							break;
					}
				}
			}
		});
	}


	private boolean hasGPSfeature() {
		try {
			// A failed feature lookup counts as no GPS.
			return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true only when GPS hardware exists and its provider is enabled. Location from other
	 * providers counts as disabled.
	 */
	private boolean hasGPSenabled() {
		boolean location_enabled = false;
		if (hasGPSfeature()) {
			LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (service != null && service.isProviderEnabled(LocationManager.GPS_PROVIDER))
				location_enabled = true;
		}
		return location_enabled;
	}



	/**
	 * The gates run in this order: permissions, Bluetooth on, GPS on, then scan. Every detour
	 * comes back here. When idle, enable is true and discovery starts. When scanning, connecting
	 * or connected, enable is false, which only cancels a running scan.
	 */
	private void scanBLEdevice() {
		Log.d("BLE---", "scanBLEdevice");
		if (hasPermissionLocation()) {
			if (!mBluetoothAdapter.isEnabled()) {
				enable_bluetooth();
				return;
			}
			if (!hasGPSenabled()) {
				toggleGPS(mApp.get_RC_ENABLE_GPS());
				return;
			}
			scanLeDevice(mBluetoothAdapter.isEnabled() && !ble_scanning && !ble_connect && !ble_connecting);
		} else {
			setPermissionLocation();
		}
	}


	/**
	 * ble_scanning is not set here. It waits for the ACTION_DISCOVERY_STARTED broadcast, so the
	 * flag reflects discovery actually running.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			if (mBluetoothAdapter.isEnabled()) {
				if (mReceiver == null) {
					mReceiver = new ScanBroadcastReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(BluetoothDevice.ACTION_FOUND);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
					registerReceiver(mReceiver, filter);
				}
				// Resets the fallback label, so unnamed devices found by the scan show as unknown
				// and not under the saved device's name.
				deviceListAdapter.setDeviceName(getString(R.string.unknown_device));
				mBluetoothAdapter.startDiscovery();
			}
		} else {
			// The cancel happens only when a scan is flagged, so the call does nothing when idle.
			if (mBluetoothAdapter.isEnabled() && ble_scanning) {
				mBluetoothAdapter.cancelDiscovery();
				ble_scanning = false;
			}
		}
	}

	/**
	 * The three action checks are independent. Each broadcast matches at most one of them and
	 * updates the spinner, the flag or the list.
	 */
	public class ScanBroadcastReceiver extends BroadcastReceiver {
		private ScanBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery has finished
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (avi != null) {
					avi.setVisibility(View.INVISIBLE);
					avi.hide();
				}
				// Clears the flag and redraws the menu so the scan icon returns to its idle form.
				if (mBluetoothAdapter.isEnabled()) {
					if (ble_scanning) {
						mBluetoothAdapter.cancelDiscovery();
						ble_scanning = false;
					}
					invalidateOptionsMenu();
				}
			}

			// When discovery has started
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				ble_scanning = true;
				if (avi != null) avi.show();
				// Starting discovery empties the list, removing the saved device and the connected
				// dot, before any results arrive.
				if (deviceListAdapter != null) {
					deviceListAdapter.setDeviceAdress("");
					deviceListAdapter.clear();
					deviceListAdapter.notifyDataSetChanged();
				}
				invalidateOptionsMenu();
				Log.d("BLE---", "scanLeDevice(true)");
			}

			// get discover result and add to array list
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i("BLE_scandiscover_result", btdevice.toString());
				if (deviceListAdapter != null)
					deviceListAdapter.addDevice(btdevice);
				if (deviceListAdapter != null)
					deviceListAdapter.notifyDataSetChanged();
			}
		}
	}

	// *******************************************************************************
	// *******************************************************************************
	// *******************************************************************************
	// Adapter for holding devices found through scanning.
	public class DeviceListAdapter extends BaseAdapter {
		/**
		 * Holds the rows in insertion order. devicename is the single label used for every unnamed
		 * device, and deviceadress picks the one row that shows the dot.
		 */
		private final ArrayList<BluetoothDevice> mLeDevices;
		private final LayoutInflater mInflator;
		private String devicename, deviceadress;

		public DeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<>();
			mInflator = getLayoutInflater();
			devicename = getString(R.string.unknown_device);
			deviceadress = "";
		}

		public void setDeviceName(String s) {
			devicename = s;
		}

		public void setDeviceAdress(String s) {
			deviceadress = s;
		}

		public void addDevice(BluetoothDevice device) {
			// A linear contains check, so adding is O(n) per device. That is fine for the short
			// lists that discovery produces.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
		}

		public BluetoothDevice getDevice(int position) {
			// Throws for a position outside the list.
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Rows have no stable id, so the position serves as the id.
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.list_item_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = view.findViewById(R.id.device_address);
				viewHolder.deviceName = view.findViewById(R.id.device_name);
				viewHolder.dot = view.findViewById(R.id.view10);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BluetoothDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();
			// A null or empty system name falls back to devicename. Every unnamed row shows that
			// same label.
			if (deviceName != null && deviceName.length() > 0) {
				viewHolder.deviceName.setText(deviceName);
			} else
				viewHolder.deviceName.setText(devicename);

			viewHolder.deviceAddress.setText(device.getAddress());


			// The dot shows only on the row whose address equals deviceadress. The value ""
			// matches no row, so it hides every dot.
			if (deviceadress != null) {
				if (!deviceadress.equals(device.getAddress()))
					viewHolder.dot.setVisibility(View.INVISIBLE);
				else
					viewHolder.dot.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dot.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}


	/**
	 * Caches the three row views for getView. The private constructor allows creation only from
	 * this file.
	 */
	public static class ViewHolder {
		public AppCompatTextView deviceName;
		public AppCompatTextView deviceAddress;
		public View dot;

		private ViewHolder() {
		}
	}


	// *******************************************************************************
	// *******************************************************************************
	// BROADCAST
	// *******************************************************************************
	// *******************************************************************************
	private void displayStatus(final String status) {
		// These helpers guard against null because the views exist only after init_ble_display has
		// run.
		if (tv_connect_ble != null) tv_connect_ble.setText(status);
	}

	private void displayData_HR(final int hr) {
		// Negative values are ignored, so the last heart rate shown stays on screen.
		if (hr >= 0 && tv_data_ble != null)
			tv_data_ble.setText(String.valueOf(hr));
	}

	@SuppressLint("SetTextI18n")
	private void displayData_BATT(final int percent) {
		// The text is the localized label followed by the value, for example 85 gives "<label>:
		// 85%".
		if (tv_data_batt != null)
			tv_data_batt.setText(getString(R.string.battery)+": "+percent + "%");
	}

	private void sendingBroadcast(Intent i) {
		// Restricting the broadcast to this package keeps connect, disconnect and state requests
		// inside the app.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	// *******************************************************************************
	// *******************************************************************************

	private void resultDeviceConnectingState(final int state) {
		// Maps reply codes to the UI. DISCONNECTED and ERROR reset every flag and the stored
		// connected flag, and only ERROR also empties the list and shows a toast. DISCONNECTING
		// and CONNECTING change only the status text, so the spinner keeps running.
		Log.d(TAG, "resultDeviceConnectingState state: " + state);

		switch (state) {
			case STATE_DISCONNECTED:
				avi.setVisibility(View.INVISIBLE);
				avi.hide();
				deviceListAdapter.setDeviceAdress("");
				deviceListAdapter.notifyDataSetChanged();
				// The connected state is stored as 1 or 0 under FLAG_BT_CONNECTED, next to the
				// saved device below.
				db.setDBValue(mApp.get_FLAG_BT_CONNECTED(), 0);
				ble_connect = false;
				ble_scanning = false;
				ble_connecting = false;
				displayStatus(getResources().getString(R.string.disconnected));
				displayData_HR(0);
				displayData_BATT(0);
				invalidateOptionsMenu();
				break;
			case STATE_DISCONNECTING:
				displayStatus(getResources().getString(R.string.disconnecting));
				break;
			case STATE_CONNECTED:
				avi.setVisibility(View.INVISIBLE);
				avi.hide();

				ble_connect = true;
				ble_scanning = false;
				ble_connecting = false;
				db.setDBValue(mApp.get_FLAG_BT_CONNECTED(), 1);
				// When a tap supplied the device, its name and address are saved.
				// discoverLastBLEDevice then offers this device the next time the screen opens.
				if(device!=null && device.getAddress()!=null) {
					String devicename = device.getName() != null ? device.getName() : getString(R.string.unknown_device);
					String deviceadress = device.getAddress();
					db.setDBValue(mApp.get_STRING_BT_DEVICE_NAME(), devicename);
					db.setDBValue(mApp.get_STRING_BT_DEVICE_ADRESS(), deviceadress);
					deviceListAdapter.setDeviceName(devicename);
					deviceListAdapter.setDeviceAdress(deviceadress);
				} else {
					deviceListAdapter.setDeviceName(db.getDBValue(mApp.get_STRING_BT_DEVICE_NAME(), getString(R.string.unknown_device)));
					deviceListAdapter.setDeviceAdress(db.getDBValue(mApp.get_STRING_BT_DEVICE_ADRESS(), ""));
				}


				deviceListAdapter.notifyDataSetChanged();
				displayStatus(getResources().getString(R.string.connected));
				invalidateOptionsMenu();
				break;
			case STATE_CONNECTING:
				// While this is set, scanBLEdevice passes false, so the scan menu cannot start
				// discovery in the middle of a connect.
				ble_connecting = true;
				displayStatus(getResources().getString(R.string.connecting));
				break;
			case STATE_ERROR:
				ble_connect = false;
				ble_scanning = false;
				ble_connecting = false;
				avi.setVisibility(View.INVISIBLE);
				avi.hide();
				db.setDBValue(mApp.get_FLAG_BT_CONNECTED(), 0);
				// Unlike STATE_DISCONNECTED, an error empties the list, so the failed device is no
				// longer offered for a tap.
				deviceListAdapter.clear();
				deviceListAdapter.setDeviceAdress("");
				deviceListAdapter.notifyDataSetChanged();
				displayStatus(getResources().getString(R.string.disconnected));
				displayData_HR(0);
				displayData_BATT(0);
				invalidateOptionsMenu();
				new ToastHelper(context).showtoast(getString(R.string.verbinden_fehler), Toast.LENGTH_LONG);
				break;
			default:
				break;
		}
	}


	// Broadcast-----------------------------------------
	final private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate")) {
					int state = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".deviceconnectionstate", 0);
					resultDeviceConnectingState(state);
					Log.d("serviceReceiver", "onReceive: deviceconnectionstate");
				}

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".hrdata")) {
					int hr = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".hrdata", 0);
					displayData_HR(hr);
					Log.d("serviceReceiver", "onReceive: hrdata");
				}

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".batterydata")) {
					int batt = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".batterydata", 0);
					displayData_BATT(batt);
					Log.d("serviceReceiver", "onReceive: hrdata");
				}
			}
		}
	};

	/**
	 * Called on every onStart and balanced by onStop. From API 33 the not-exported flag keeps
	 * broadcasts from other apps away from this receiver.
	 */
	private void initBroadcastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mApp.get_BROADCAST_FROM_BT_SERVICE());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(serviceReceiver, intentFilter);
		}
	}


	// Dialogs-----------------------------------
	private void disconnectDialog() {
		// Only the OK button sends the disconnect request. Cancel just closes the dialog.
		AlertDialog disconnectConfirmation = new AlertDialog.Builder(HeartRateBTActivity.this, R.style.MyDialogTheme).create();
		disconnectConfirmation.setMessage(getString(R.string.cancel_connection));
		disconnectConfirmation.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {

			disconnectBLEdevice();

			dialog.dismiss();
		});

		disconnectConfirmation.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

		disconnectConfirmation.show();
	}




	/**
	 * Only sends the request. The flags, menu and list change when the STATE_DISCONNECTED or
	 * STATE_ERROR reply arrives at serviceReceiver.
	 */
	private void disconnectBLEdevice() {
		// Disconnect
		Intent bc_intent = new Intent(mApp.get_BROADCAST_FROM_BT_ACTIVITY())
				.putExtra(mApp.get_PACKAGE_NAME() + ".disconnect", true);
		sendingBroadcast(bc_intent);
	}


}
