package com.milenor.runmaster.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.ToastHelper;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The ANT+ counterpart of HeartRateBTActivity. The ANT+ radio is driven by BluetoothService: this
 * screen only sends requests on BROADCAST_FROM_ANT_ACTIVITY (".scandevice", ".connectdevice" with
 * the JSON of a scan result, ".disconnectdevice", ".getconnectionstate") and shows what comes back
 * on BROADCAST_FROM_ANT_SERVICE (".scanresult", ".deviceconnectionstate", ".hrdata"). The last
 * connected strap is kept as JSON under STRING_LAST_ANT_DEVICE in the data DB.
 */
public class HeartRateANTActivity extends AppCompatActivity {

	public static final String TAG = HeartRateANTActivity.class.getSimpleName();

	/**
	 * These values must match the integers the service sends in the ".deviceconnectionstate"
	 * extra.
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
	private boolean ant_scanning;
	private AVLoadingIndicatorView avi;
	private AppCompatTextView tv_connect_ant;
	private AppCompatTextView tv_data_ant;
	private boolean ant_connect;
	private boolean ant_connecting;
	private AsyncScanResultDeviceInfo device;
	/** Set once this screen asked for a search or a connection: only then is an error reported. */
	private boolean ant_requested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartrate_ant);

		context = this;
		this.mApp = App.getInstance();
		this.db = mApp.getdbdata();

		SpannableString s = new SpannableString(getResources().getString(R.string.title_hr_ant));

		s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
		CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", fontBlack);
		s.setSpan(customTypefaceSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Objects.requireNonNull(getSupportActionBar());
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		init_ant_display();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered before the state request goes out, so the service's reply to
		// it cannot arrive while nothing is listening. It lives until onStop.
		initBroadcastReceiver();
		Intent bc_intent = new Intent(mApp.get_BROADCAST_FROM_ANT_ACTIVITY())
				.putExtra(mApp.get_PACKAGE_NAME() + ".getconnectionstate", false);
		sendingBroadcast(bc_intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		int app_Screen_On = db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1);
		if (app_Screen_On == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			context.unregisterReceiver(serviceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.heartrate, menu);
		MenuItem item = menu.findItem(R.id.menu_scan);
		MenuItem item2 = menu.findItem(R.id.menu_disconnect);
		// As on the Bluetooth screen: connected offers only disconnect, otherwise the scan icon
		// shows whether a search is running.
		if (ant_connect) {
			item.setVisible(false);
			item2.setVisible(true);
		} else {
			item2.setVisible(false);
			item.setVisible(true);
			item.setIcon(ant_scanning ? R.drawable.ic_sync_disabled_white_24dp : R.drawable.ic_sync_white_24dp);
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
		if (id == R.id.menu_scan) {
			scanANTdevice();
			return true;
		}
		if (id == R.id.menu_disconnect) {
			if (ant_connect) {
				disconnectDialog();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			exitActivity();
			return true;
		}
		return false;
	}

	private void init_ant_display() {
		tv_connect_ant = findViewById(R.id.mConnect);
		tv_data_ant = findViewById(R.id.mData);
		avi = findViewById(R.id.avi);
		avi.hide();
		displayStatus(getResources().getString(R.string.disconnected));
		displayData_HR(0);

		deviceListAdapter = new DeviceListAdapter();
		ListView mListView = findViewById(android.R.id.list);
		mListView.setAdapter(deviceListAdapter);
		// Taps are ignored while connected. The service connects; the outcome comes back as a
		// state broadcast.
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			if (!ant_connect && !ant_connecting) {
				device = deviceListAdapter.getDevice(position);
				if (device == null) return;
				Intent bc_intent = new Intent(mApp.get_BROADCAST_FROM_ANT_ACTIVITY())
						.putExtra(mApp.get_PACKAGE_NAME() + ".connectdevice", new Gson().toJson(device));
				sendingBroadcast(bc_intent);
				ant_requested = true;
				avi.show();
			}
		});

		discoverLastANTDevice();
	}

	/** Shows the strap connected last, so it can be tapped without a new search. */
	private void discoverLastANTDevice() {
		deviceListAdapter.clear();
		AsyncScanResultDeviceInfo last = lastDevice();
		if (last != null) deviceListAdapter.addDevice(last);
		deviceListAdapter.notifyDataSetChanged();
	}

	private AsyncScanResultDeviceInfo lastDevice() {
		String json = db.getDBValue(mApp.get_STRING_LAST_ANT_DEVICE(), "");
		if (json.length() == 0) return null;
		try {
			return new Gson().fromJson(json, AsyncScanResultDeviceInfo.class);
		} catch (Exception e) {
			Log.w(TAG, "stored ANT+ device unreadable: " + json);
			return null;
		}
	}

	/** The scan menu item starts a search, or ends a running one. */
	private void scanANTdevice() {
		if (ant_connect || ant_connecting) return;
		if (!ant_scanning) {
			ant_scanning = true;
			deviceListAdapter.setDeviceNumber(-1);
			deviceListAdapter.clear();
			deviceListAdapter.notifyDataSetChanged();
			avi.show();
			ant_requested = true;
			sendingBroadcast(new Intent(mApp.get_BROADCAST_FROM_ANT_ACTIVITY())
					.putExtra(mApp.get_PACKAGE_NAME() + ".scandevice", true));
		} else {
			stopScan();
			discoverLastANTDevice();
		}
		invalidateOptionsMenu();
	}

	/** The service closes its scan controller on ".disconnectdevice" (and reports DISCONNECTED). */
	private void stopScan() {
		ant_scanning = false;
		avi.hide();
		sendingBroadcast(new Intent(mApp.get_BROADCAST_FROM_ANT_ACTIVITY())
				.putExtra(mApp.get_PACKAGE_NAME() + ".disconnectdevice", true));
	}

	private void exitActivity() {
		// A search left open would keep the ANT channel busy after the screen is gone.
		if (ant_scanning && !ant_connect && !ant_connecting) {
			stopScan();
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	// Adapter for holding devices found through scanning.
	public class DeviceListAdapter extends BaseAdapter {
		private final ArrayList<AsyncScanResultDeviceInfo> mDevices;
		private final LayoutInflater mInflator;
		/** The device number whose row shows the dot; -1 for none. */
		private int deviceNumber;

		public DeviceListAdapter() {
			super();
			mDevices = new ArrayList<>();
			mInflator = getLayoutInflater();
			deviceNumber = -1;
		}

		public void setDeviceNumber(int number) {
			deviceNumber = number;
		}

		public void addDevice(AsyncScanResultDeviceInfo device) {
			for (AsyncScanResultDeviceInfo d : mDevices) {
				if (d.getAntDeviceNumber() == device.getAntDeviceNumber()) return;
			}
			mDevices.add(device);
		}

		public AsyncScanResultDeviceInfo getDevice(int position) {
			return mDevices.get(position);
		}

		public void clear() {
			mDevices.clear();
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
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

			AsyncScanResultDeviceInfo device = mDevices.get(i);
			String name = device.getDeviceDisplayName();
			viewHolder.deviceName.setText(name != null && name.length() > 0 ? name : getString(R.string.unknown_device));
			viewHolder.deviceAddress.setText(getString(R.string.ant_device_number, device.getAntDeviceNumber()));
			viewHolder.dot.setVisibility(device.getAntDeviceNumber() == deviceNumber ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}

	public static class ViewHolder {
		public AppCompatTextView deviceName;
		public AppCompatTextView deviceAddress;
		public View dot;

		private ViewHolder() {
		}
	}

	// BROADCAST ---------------------------------------------------------------------------------
	private void displayStatus(final String status) {
		if (tv_connect_ant != null) tv_connect_ant.setText(status);
	}

	private void displayData_HR(final int hr) {
		if (hr >= 0 && tv_data_ant != null)
			tv_data_ant.setText(String.valueOf(hr));
	}

	private void sendingBroadcast(Intent i) {
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	private void resultDeviceConnectingState(final int state) {
		Log.d(TAG, "resultDeviceConnectingState state: " + state);
		switch (state) {
			case STATE_DISCONNECTED:
				// Also the answer to ending a search, and to a search without an ANT adapter (the
				// service shows that toast itself).
				avi.hide();
				ant_connect = false;
				ant_connecting = false;
				ant_scanning = false;
				deviceListAdapter.setDeviceNumber(-1);
				deviceListAdapter.notifyDataSetChanged();
				displayStatus(getResources().getString(R.string.disconnected));
				displayData_HR(0);
				invalidateOptionsMenu();
				break;
			case STATE_DISCONNECTING:
				displayStatus(getResources().getString(R.string.disconnecting));
				break;
			case STATE_CONNECTING:
				ant_connecting = true;
				displayStatus(getResources().getString(R.string.connecting));
				break;
			case STATE_CONNECTED:
				avi.hide();
				ant_connect = true;
				ant_connecting = false;
				ant_scanning = false;
				// The device is only set by a row tap; when the screen opens on a running
				// connection the stored device is shown instead.
				if (device != null) {
					db.setDBValue(mApp.get_STRING_LAST_ANT_DEVICE(), new Gson().toJson(device));
				} else {
					device = lastDevice();
				}
				if (device != null) {
					deviceListAdapter.addDevice(device);
					deviceListAdapter.setDeviceNumber(device.getAntDeviceNumber());
				}
				deviceListAdapter.notifyDataSetChanged();
				displayStatus(getResources().getString(R.string.connected));
				invalidateOptionsMenu();
				break;
			case STATE_ERROR:
				avi.hide();
				ant_connect = false;
				ant_connecting = false;
				ant_scanning = false;
				deviceListAdapter.setDeviceNumber(-1);
				deviceListAdapter.notifyDataSetChanged();
				displayStatus(getResources().getString(R.string.disconnected));
				displayData_HR(0);
				invalidateOptionsMenu();
				// The service keeps ERROR until the next request, so the state reply on opening the
				// screen does not toast again.
				if (ant_requested)
					new ToastHelper(context).showtoast(getString(R.string.verbinden_fehler), Toast.LENGTH_LONG);
				break;
			default:
				break;
		}
	}

	final private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String pkg = mApp.get_PACKAGE_NAME();

			if (intent.hasExtra(pkg + ".getMissingDependencyName")) {
				new ToastHelper(HeartRateANTActivity.this).showtoast(getString(R.string.ant_dependency_missing,
						intent.getStringExtra(pkg + ".getMissingDependencyName"),
						intent.getStringExtra(pkg + ".getMissingDependencyPackageName")), Toast.LENGTH_LONG);
			}

			if (intent.hasExtra(pkg + ".deviceconnectionstate")) {
				resultDeviceConnectingState(intent.getIntExtra(pkg + ".deviceconnectionstate", 0));
			}

			if (intent.hasExtra(pkg + ".scanresult")) {
				try {
					AsyncScanResultDeviceInfo found = new Gson().fromJson(
							intent.getStringExtra(pkg + ".scanresult"), AsyncScanResultDeviceInfo.class);
					if (found != null) {
						deviceListAdapter.addDevice(found);
						deviceListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Log.w(TAG, "unreadable scan result", e);
				}
			}

			if (intent.hasExtra(pkg + ".hrdata")) {
				displayData_HR(intent.getIntExtra(pkg + ".hrdata", 0));
			}
		}
	};

	private void initBroadcastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(mApp.get_BROADCAST_FROM_ANT_SERVICE());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(serviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(serviceReceiver, intentFilter);
		}
	}

	// Dialogs-----------------------------------
	private void disconnectDialog() {
		AlertDialog disconnectConfirmation = new AlertDialog.Builder(HeartRateANTActivity.this, R.style.MyDialogTheme).create();
		disconnectConfirmation.setMessage(getString(R.string.cancel_connection));
		disconnectConfirmation.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
			sendingBroadcast(new Intent(mApp.get_BROADCAST_FROM_ANT_ACTIVITY())
					.putExtra(mApp.get_PACKAGE_NAME() + ".disconnectdevice", true));
			dialog.dismiss();
		});
		disconnectConfirmation.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
		disconnectConfirmation.show();
	}
}
