package com.milenor.runmaster.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.activities.MainActivity;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.googlefit.GoogleFitCallback;
import com.milenor.runmaster.googlefit.GoogleFitHelper;
import com.milenor.runmaster.helper.ActivityType;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.kalman.KalmanLocationManager;
import com.milenor.runmaster.locationobject.LocationObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationManagerService extends Service {

	private final static String TAG = "LocationManagerService";

	/**
	 * binder
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * data
	 */
	private DatabaseHandlerData db;
	private DatabaseHandlerLocation dbLocation;
	private App mApp;
	private Context context;

	/**
	 * vars
	 */
	private String activity, title, text, subtext, activity_name, activity_image_name;
	/**
	 * autoPauseThreshold counts consecutive slow fixes; it is not a time.
	 */
	private int autoPauseThreshold, notificationPriority;
	private int beep;
	private int gender, weight;
	/**
	 * Stored values are 0, 1, 2 and 4, set by main_save or main_nosave, main_start, main_pause and
	 * main_stop. onTaskRemoved and the dismiss action tear down only in 0 or 4, and
	 * initNotification keeps the service in the foreground for 1, 2 and 4.
	 */
	private int workoutState = 0;
	/**
	 * Wall-clock milliseconds at which the last pause began, or 0 when no pause is open.
	 * main_start and main_stop pass now minus this value to setPauseTime; e.g. a pause at 10 000
	 * ms closed at 70 000 ms passes 60 000.
	 */
	private long v_pausetime;
	/**
	 * First non-zero value parsed from an NMEA sentence, 0.0 while none has been seen.
	 * locationChanged subtracts it from fix altitudes once hasNMEA is set, and a non-zero value
	 * also lets currentLocation be updated.
	 */
	private double v_altitude_NMEA = 0.0;

	/**
	 * first_start becomes true at the first fix of a workout that passes the accuracy and altitude
	 * checks, and initValues clears it; hasNMEA can only be switched on before that happens.
	 */
	private boolean activityVisible,
			flag_autoPause,
			flag_isFit,
			flag_autoPauseVib,
			first_start;
	private boolean flag_iskmh;
	/**
	 * Set when a workout is running, the NMEA value is already known and no usable fix has been
	 * handled yet; initValues clears it at the next workout.
	 */
	private boolean hasNMEA;
	/**
	 * Set by a delayed runnable when no NMEA value arrived in time, so that currentLocation is
	 * updated without it; it is never cleared.
	 */
	private boolean flag_noNMEA;
	/**
	 * True from main_start until main_stop, including while paused; the timer counts only when
	 * this is set and sw_flag_pause is clear.
	 */
	private boolean sw_flag_start;
	/**
	 * Records that a start was asked for while permission or GPS might still be missing; the
	 * "resolutionlocation" status starts the workout only while this is set.
	 */
	private boolean sw_flag_should_start;
	private boolean sw_flag_pause;
	/**
	 * While paused, lets only the first good-speed fix of that pause be stored; a fix stored while
	 * running clears it again.
	 */
	private boolean sw_flag_pause_active;

	/**
	 * Raised for each slow fix while running and reset by a good-speed one; main_start also clears
	 * it when closing a pause.
	 */
	private int v_pause_counter;
	/**
	 * Active seconds of the current workout, raised by the timer task and formatted by
	 * getTimeString.
	 */
	private int v_time;
	/**
	 * v_init_steps is the first counter reading of the workout (0 means not yet taken),
	 * v_pause_steps counts steps made while paused, and v_steps is the reading minus both, as
	 * computed in mSensorEventListener.
	 */
	private int v_steps, v_init_steps, v_pause_steps;
	/**
	 * Latest heart rate from an "hrdata" extra, stored with each fix; it keeps its last value when
	 * no further extras arrive.
	 */
	private int v_hr;
	/**
	 * currentLocation is the last fix accepted past the NMEA wait; main_start checks it and
	 * sendLocation broadcasts it. lastLocation serves only forceRefreshTempLocation and is never
	 * cleared.
	 */
	private Location currentLocation, lastLocation;
	/** The one-shot listeners of forceRefreshTempLocation, kept so that its retries reuse them. */
	private LocationListener tempGpsListener, tempNetworkListener;
	/**
	 * The first fix of the current run of slow fixes, with its speed set to 0; while the run
	 * lasts, this same object is stored again in place of each new fix.
	 */
	private Location tempLocation;
	/**
	 * Route loaded by the "gpx" status and emptied on exit; an empty list turns
	 * check_leave_gpx_route off. The field is final, so loadGPXlist refills it in place.
	 */
	private final ArrayList<LatLng> arrayListGPX = new ArrayList<>();

	/**
	 * The workout being recorded. It stays null until the first startTimer call and is replaced by
	 * the copy read from the database when a saveWorkout extra arrives.
	 */
	private LocationObject mLocationObject;

	/**
	 * notifications
	 */
	// AndroidX notification stuff
	private NotificationCompat.Builder notibuilder;
	private NotificationManager notificationManager;
	/**
	 * Built once in initNotificationIntents and reused by every initNotification call;
	 * action_dummy fills the slots with no button.
	 */
	private NotificationCompat.Action action_start, action_pause, action_dummy, action_dismiss;
	private PendingIntent pendingIntent_start, pendingIntent_pause, pendingIntent_dismiss,
			pendingIntent_dummy, pendingIntent_activity;

	/**
	 * gps and location
	 */
	private GoogleFitHelper mGoogleFitHelper;
	/**
	 * Non-null exactly while updates are requested; startLocationUpdates treats a non-null value
	 * as already running.
	 */
	private KalmanLocationManager mKalmanLocationManager;

	/**
	 * step sensor
	 */
	private SensorManager mSensorManager;
	/**
	 * Null when the device has no step counter; then no step events arrive and the step values
	 * stay 0.
	 */
	private Sensor stepSensor;

	/**
	 * beep player
	 */
	private SoundPool sp;

	/**
	 * timer
	 */
	private Timer sw_timer;

	/**
	 * broadcast receivers
	 */
	private mBroadcastReceiver serviceReceiver;
	private gpsBroadcastReceiver gpsReceiver;

	/**
	 * Interface for clients: bind
	 * 
	 * Class used for the client Binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Clients in the same process get the service object through LocalBinder.getService and
		// can then call its public members directly.
		Log.i(TAG, "onBind");
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public LocationManagerService getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			return LocationManagerService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * service
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		// context is the service itself; mApp supplies the key names, thresholds and both database
		// handlers used throughout.
		context = this;
		mApp = App.getInstance();
		db = mApp.getdbdata();
		dbLocation = mApp.getdblocation();

		// The channel and the PendingIntents and actions must exist before initNotification hands
		// them to the builder. Passing true as firstcreation makes it call startForeground at once
		// and schedule the six-second check that leaves the foreground if no workout has started.
		initNotiChannels();
		initNotificationIntents();
		initNotification(
				title,
				text,
				subtext,
				action_start,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dismiss,
				true);

		// init user data
		initUserData();

		// init soundpool
		initSoundpool();

		// init nmea listener
		initNMEAListener();

		// init GPS broadcast receiver
		initGPSBroadcastReceiver();

		// init step sensor & event listener
		initStepSensors();

		// init broadcast receiver
		initBroadcastReceiver();

		// init google fit
		initGoogleFit();

		// start location update
		if (hasGPSenabled()) {
			// If GPS is off now, gpsBroadcastReceiver starts the updates once the provider is
			// switched on.
			startLocationUpdates();
		}
	}
	
	@Override
	public void onDestroy() {
		// Listeners, receivers, the NMEA listener and the timer are released in exitservice, not
		// here.
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Removing the task ends the service only in state 0 or 4; with a running or paused
		// workout it is left alone.
		super.onTaskRemoved(rootIntent);
		Log.i(TAG, "onTaskRemoved");
		Log.i(TAG, "STATE ==" + workoutState);

		// exitservice if the user clears
		if (workoutState == 0 || workoutState == 4) {
			exitservice();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand()");

		// A null intent reaches here when the system restarts this START_STICKY service, so the
		// action is read only from a non-null intent and a restart runs no command.
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null) {
			Log.i(TAG, "onStartCommand() action: " + action);
			// Start, pause and dismiss match the actions built by getPendingIntentservice. "start"
			// goes through main_start_temp so that permission and GPS are checked before
			// main_start.
			switch (action) {
				case "com.milenor.runmaster.pause":
					Log.i(TAG, "pause");
					main_pause();
					break;
				case "com.milenor.runmaster.stop":
					Log.i(TAG, "stop");
					main_stop();
					break;
				case "com.milenor.runmaster.start":
					Log.i(TAG, "start");
					main_start_temp();
					break;
				case "com.milenor.runmaster.dismiss":
					Log.i(TAG, "dismiss");
					// This path exits in state 0 or 4, while the "dismiss" status in
					// receiverStatus exits only in state 0.
					if (workoutState == 0 || workoutState == 4) {
						exitservice();
					}
					break;
			}
		}
		// STICKY STARTED SERVICE!
		return Service.START_STICKY;
	}

	/**
	 * helper funct.
	 */

	private void initValues(Location location) {
		// clear temp db entry
		db.deleteDBEntry(mApp.get_LOCATIONOBJECT_TEMP());

		// Runs only from startTimer, which skips it while a timer exists, so counters reset once
		// per workout and not on a resume from pause.
		first_start = false;
		hasNMEA = false;
		sw_flag_pause_active = false;

		v_steps = 0;
		v_init_steps = 0;
		v_pause_steps = 0;
		v_pausetime = 0;
		v_pause_counter = 0;
		v_time = 0;

		// Reloading settings from the database overrides any values that an earlier settings
		// broadcast put into these fields.
		initUserData();
		
		// Creates the new LocationObject and starts its asynchronous weather lookup for this first
		// location.
		initLocationObject(location);

		// sendLocationObject also writes the fresh object as JSON under the temporary key,
		// refilling the entry deleted above.
		sendLocationObject(mLocationObject);

		// send v init to activity
		Intent newStartIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".newstart", "");
		// FLAG_RECEIVER_REPLACE_PENDING lets an undelivered broadcast matching this intent be
		// replaced instead of queued, so receivers get only the latest one.
		newStartIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		sendingBroadcast(newStartIntent);
	}

	/**
	 * Starts recording on the first main_start of a workout. On a resume from pause sw_timer still
	 * exists, so nothing is reset and the old timer keeps counting.
	 */
	private void startTimer(Location location) {
		if (sw_timer != null) {
			return;
		}

		initValues(location);

		if(mLocationObject == null){
			return;
		}
		
		// main_start sets sw_flag_start only after this returns, so on a new workout this call
		// fills in the bearing and broadcasts the location but stores no fix in the object.
		locationChanged(location);

		// create temp db entry
		String strobject = new Gson().toJson(mLocationObject);
		// Writes the JSON snapshot under the temporary key so readers of that key see the new
		// workout at once.
		db.setDBValue(String.valueOf(mApp.get_LOCATIONOBJECT_TEMP()), strobject);

		sw_timer = new Timer();
		// run executes on the Timer's own thread. v_time grows only while running and not paused,
		// and the notification update is handed to the main looper as message 1 to
		// mIncomingHandler.
		TimerTask sw_TimerTask = new TimerTask() {
			@Override
			public void run() {
				if (sw_flag_start && !sw_flag_pause) {
					v_time = v_time + 1;
					mIncomingHandler.sendEmptyMessage(1);
					sendingBroadcast(new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
							mApp.get_PACKAGE_NAME() + ".time", v_time));
				}
			}
		};
		// No initial delay and a 999 ms period; with scheduleAtFixedRate, ticks delayed by a busy
		// thread run in a burst afterwards instead of being dropped.
		sw_timer.scheduleAtFixedRate(sw_TimerTask, 0, 999);
	}
	
	private void initLocationObject(Location location){
		// The field is assigned inside the argument list, so it already holds the new object when
		// getCurrentWeather runs. The weather callback later writes into that same object, whose
		// reference it keeps even if the field is replaced.
		mLocationObject = null;
		
		getCurrentWeather(
				location,
				mLocationObject = new LocationObject(
						activity,
						activity_name,
						activity_image_name,
						weight,
						gender,
						System.currentTimeMillis(),
						context));
	}

	private void initUserData() {
		// Reads settings from the data database with fallbacks from mApp; the default activity
		// name is taken from the string array at the index mApp returns.
		final String[] activities = context.getResources().getStringArray(
				R.array.activities_names_array);

		activity = db.getDBValue(
				mApp.get_STRING_ACTIVITY_TYPE(), 
				mApp.get_STRING_ACTIVITY_TYPE_DEFAULT());
		activity_name = db.getDBValue(
				mApp.get_STRING_ACTIVITY_TYPE_NAME(), 
				activities[mApp.get_STRING_ACTIVITY_TYPE_NAME_DEFAULT()]);
		activity_image_name = db.getDBValue(
				mApp.get_STRING_ACTIVITY_IMAGE_NAME(),
				mApp.get_STRING_ACTIVITY_IMAGE_NAME_DEFAULT());
		weight = db.getDBValue(
				mApp.get_STRING_USER_WEIGHT(), 
				mApp.get_STRING_USER_WEIGHT_DEFAULT());
		gender = db.getDBValue(
				mApp.get_STRING_USER_GENDER(), 
				mApp.get_STRING_USER_GENDER_DEFAULT());
		// The unit flag defaults to 1 (kilometres); the other three flags default to 0 (off).
		flag_iskmh = (db.getDBValue(
				mApp.get_FLAG_APP_KMH(), 1) == 1);
		flag_autoPause = (db.getDBValue(
				mApp.get_FLAG_APP_AUTOPAUSE(), 0) == 1);
		flag_isFit = (db.getDBValue(
				mApp.get_FLAG_APP_FIT(), 0) == 1);
		flag_autoPauseVib = (db.getDBValue(
				mApp.get_FLAG_APP_AUTOPAUSE_VIB(), 0) == 1);

		// Sensitivity 0, 1 and 2 select the low, medium and high slow-fix counts; any other stored
		// value leaves autoPauseThreshold as it was.
		switch (db.getDBValue(
				mApp.get_FLAG_APP_AUTOPAUSE_SEN(), 1)) {
			case 0:
				autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_LOW();
				break;
			case 1:
				autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM();
				break;
			case 2:
				autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_HIGH();
				break;
		}
	}

	/**
	 * Stores one fix with the current step count and heart rate; only locationChanged calls it.
	 * The route check runs first, once for each stored fix.
	 */
	private void addLocationData(Location location, int steps, int hr) {

		// check if gpx route is backed off
		check_leave_gpx_route(location);

		mLocationObject.addData(location, steps, hr);

		// When no activity is visible, the object is updated only in memory; the "refresh" and
		// "refreshlocationobject" statuses push it later.
		if (activityVisible) {
			sendLocationObject(mLocationObject);
		}
	}

	/**
	 * Called from the timer thread as well as the main thread; synchronized makes the calls take
	 * the service's lock one at a time.
	 */
	private synchronized void sendingBroadcast(Intent broadcastintent) {
		context.sendBroadcast(broadcastintent);
	}

	/**
	 * Tears down the whole service. It clears the stored route and removes the notification and,
	 * on API 26+, its channel, which initNotiChannels recreates on the next onCreate. It then
	 * releases the sound pool, helper services, location and NMEA listeners, both receivers, the
	 * step listener and the timer, broadcasts state 3 and stops.
	 */
	private void exitservice() {
		Log.d(TAG, "exitservice()");

		// do not exit while a workout is running
		if (sw_flag_start) {
			return;
		}

		// reset flag
		db.setDBValue(mApp.get_FLAG_BT_CONNECTED(), 0);

		// clear saved gpx list
		try {
			arrayListGPX.clear();
			// The empty list is saved as a JSON array, so the next loadGPXlist reads an empty
			// route instead of the old one.
			String strList = new Gson().toJson(arrayListGPX);
			db.setDBValue(mApp.get_STRING_GPX_FILE(), strList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// delete notis
		if (notificationManager != null) {
			notificationManager.cancel(mApp.get_NOTI_ID());

			// Deleting notification channel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.deleteNotificationChannel(mApp.get_NOTI_CHANNEL_ID());
			}

		}

		// delete soundpool
		if (sp != null) {
			sp.stop(beep);
			sp.unload(beep);
			sp.release();
			sp = null;
		}

		// shutdown extra services
		stopHelperServices();

		// shutdown location
		stopLocationUpdates();

		// shutdown nmea listener
		stopNmeaMessageListener();

		// shutdown broadcast receiver
		resetBroadcastReceiver();
		resetGPSReceiver();

		// shutdown sensor event listener
		resetSensorEventListener();

		// reset timer
		resetTimer();

		// send workout state to lisenters
		Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".state", 3);
		// State 3 is sent only here and is never stored in workoutState.
		sendingBroadcast(intent);

		// shutdown service
		stopSelf();
		// stopForeground(true) also removes the foreground notification.
		stopForeground(true);
	}

	private void sendLocation() {
		// Sends currentLocation, which stays behind the newest fix while the NMEA wait in
		// locationChanged holds it back; the accuracy also goes in its own extra.
		if (currentLocation == null) {
			return;
		}

		Intent locationIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
		locationIntent.putExtra(mApp.get_PACKAGE_NAME() + ".accuracy", currentLocation.getAccuracy());
		locationIntent.putExtra(mApp.get_PACKAGE_NAME() + ".location", currentLocation);
		locationIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		sendingBroadcast(locationIntent);
	}

	/**
	 * Receivers get the database key, not the object; the object travels as JSON written under the
	 * temporary key just before the broadcast. A null object returns before anything is written.
	 */
	private void sendLocationObject(LocationObject locationObject) {
		if (locationObject == null) {
			return;
		}

		String strobject = new Gson().toJson(locationObject);
		db.setDBValue(String.valueOf(mApp.get_LOCATIONOBJECT_TEMP()), strobject);
		Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".locationobject", mApp.get_LOCATIONOBJECT_TEMP());
		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		sendingBroadcast(intent);
	}

	/**
	 * Runs on the main thread. Message 1 comes from the timer task once per counted second, and
	 * the texts are built in locals, leaving the title, text and subtext fields untouched.
	 */
	public Handler mIncomingHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				String subtext = getString(R.string.active_workout);
				String title = getTimeString(v_time);
				String text = getString(R.string.noti_distance) + " " + getDistanceString();
				updateNotification(title, text, subtext);
			}
			return true;
		}
	});

	/**
	 * Hands a stopped workout to the save screen by writing its JSON under the temporary key and
	 * broadcasting that key; main_stop and a "refresh" in state 4 call it.
	 */
	private void sendToSaveWorkoutActivity() {
		if(mLocationObject == null){
			return;
		}
		
		String strobject = new Gson().toJson(mLocationObject);
		db.setDBValue(String.valueOf(mApp.get_LOCATIONOBJECT_TEMP()), strobject);
		Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".saveWorkoutScreen", mApp.get_LOCATIONOBJECT_TEMP());
		sendingBroadcast(intent);
	}

	/**
	 * Persists a finished workout. The saveWorkout extra reaches it through main_save, with the
	 * object read back from the database.
	 */
	private void saveLocationObject(boolean isFit, LocationObject locationObject) {
		// ignore too short and empty workouts
		if (locationObject == null
				|| locationObject.getDistanceKMH() < 0.1
				|| locationObject.getArraylist_LAT().size() < 2) {
			// Nothing is written or broadcast for a rejected workout, e.g. one with a single
			// latitude point.
			return;
		}

		// Stored in dbLocation under the workout's end time. Google Fit gets the object only when isFit
		// is true.
		String strobject = new Gson().toJson(locationObject);
		dbLocation.addData(locationObject.getEndTime(), strobject);

		if (isFit) {
			// The success or failure of putData comes back through the callback set in
			// initGoogleFit, which shows a toast.
			mGoogleFitHelper.putData(locationObject);
		}

		// send onresume broadcast to refresh workouts in list
		Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".valueschanged", "");
		sendingBroadcast(intent);
	}

	/**
	 * notifications
	 */
	private void initNotificationIntents() {
		// PRIORITY_LOW matters below API 26; from API 26 the low channel importance set in
		// initNotiChannels applies.
		notificationPriority = Notification.PRIORITY_LOW;
		subtext = context.getResources().getString(R.string.ready);
		title = context.getResources().getString(R.string.app_name);
		text = context.getResources().getString(R.string.ready_for_workout);

		// 3 buttons intents
		pendingIntent_start = getPendingIntentservice(".start", 20, PendingIntent.FLAG_UPDATE_CURRENT);
		// Start, pause and dismiss each get their own request code and action, and
		// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of creating
		// another.
		pendingIntent_pause = getPendingIntentservice(".pause", 21, PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent_dismiss = getPendingIntentservice(".dismiss", 23, PendingIntent.FLAG_UPDATE_CURRENT);
		// No receiver in this service listens for this broadcast; it backs the blank action_dummy
		// buttons.
		pendingIntent_dummy = PendingIntent.getBroadcast(this, 0, new Intent("DummyIntent"), PendingIntent.FLAG_IMMUTABLE);

		// onclick intent
		pendingIntent_activity = getPendingIntentActivity(PendingIntent.FLAG_UPDATE_CURRENT, 10);

		// define actions, without remote inputs
		String actionTitle = getString(R.string.start).toUpperCase();
		action_start = new NotificationCompat.Action(
				IconCompat.createWithResource(context, R.drawable.ic_baseline_play_arrow_24),
				actionTitle,
				pendingIntent_start);

		actionTitle = getString(R.string.pause).toUpperCase();
		action_pause = new NotificationCompat.Action(
				IconCompat.createWithResource(context, R.drawable.ic_baseline_pause_24),
				actionTitle,
				pendingIntent_pause);

		actionTitle = getString(R.string.dismiss).toUpperCase();
		action_dismiss = new NotificationCompat.Action(
				IconCompat.createWithResource(context, R.drawable.ic_baseline_exit_to_app_24),
				actionTitle,
				pendingIntent_dismiss);

		// An empty title makes the dummy action show no text. initNotification adds five actions
		// on every call, so the dummies pad the unused places.
		actionTitle = "";
		action_dummy = new NotificationCompat.Action(
				IconCompat.createWithResource(context, R.drawable.ic_action_home),
				actionTitle,
				pendingIntent_dummy);
	}

	/**
	 * Opens MainActivity when the notification body is tapped; request code 10 keeps it apart from
	 * the service intents.
	 */
	private PendingIntent getPendingIntentActivity(int flag, int id) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		return PendingIntent.getActivity(context, id, notificationIntent, flag | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The action is the package name plus data. onStartCommand compares it with literal strings,
	 * so this only matches if get_PACKAGE_NAME() returns "com.milenor.runmaster".
	 */
	private PendingIntent getPendingIntentservice(String data, int id, int flag) {
		Intent notificationIntent = new Intent(context, LocationManagerService.class);
		notificationIntent.setAction(mApp.get_PACKAGE_NAME() + data);
		// FLAG_IMMUTABLE is added to whatever flag the caller passes.
		return PendingIntent.getService(context, id, notificationIntent, flag | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void initNotiChannels() {
		Log.i(TAG, "initNotiChannels");
		// Kept in a field because exitservice and updateNotification use it too.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Creating notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channel id and name come from mApp; IMPORTANCE_LOW shows the notification without
			// sound.
			NotificationChannel mNotificationChannel = new NotificationChannel(
					mApp.get_NOTI_CHANNEL_ID(),
					mApp.get_PACKAGE_NAME(),
					NotificationManager.IMPORTANCE_LOW);

			notificationManager.createNotificationChannel(mNotificationChannel);
		}
	}

	/**
	 * Rebuilds the builder from scratch on each call with the given texts and five actions, then
	 * either promotes the service to the foreground or drops it while keeping the notification.
	 * Example: main_nosave sets state 0 and passes false, so the else branch runs; main_pause sets
	 * 2, so startForeground is called again.
	 */
	private void initNotification(
			String textTitle,
			String textContent,
			String textsubtext,
			NotificationCompat.Action b0,
			NotificationCompat.Action b1,
			NotificationCompat.Action b2,
			NotificationCompat.Action b3,
			NotificationCompat.Action b4,
			boolean firstcreation) {
		Log.d(TAG, "createNotification()");

		// destroy notibuilder reference
		notibuilder = null;

		notibuilder = new NotificationCompat.Builder(context, mApp.get_NOTI_CHANNEL_ID());

		// media style, first action shown in compact view
		androidx.media.app.NotificationCompat.MediaStyle notistyle =
				new androidx.media.app.NotificationCompat.MediaStyle();
		// Action index 0 (b0) is the only one in the compact view, so callers put start or pause
		// there.
		notistyle.setShowActionsInCompactView(0);
		
		notibuilder.setStyle(notistyle);
		
		notibuilder.setPriority(notificationPriority);

		notibuilder.setOnlyAlertOnce(true);

		notibuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		notibuilder.setSmallIcon(R.drawable.ic_stat_notification);
		
		notibuilder.setContentIntent(pendingIntent_activity);
		
		// dismissing the notification exits the service
		notibuilder.setDeleteIntent(pendingIntent_dismiss);

		notibuilder.addAction(b0);
		notibuilder.addAction(b1);
		notibuilder.addAction(b2);
		notibuilder.addAction(b3);
		notibuilder.addAction(b4);

		notibuilder.setContentTitle(textTitle);
		notibuilder.setSubText(textsubtext);
		notibuilder.setContentText(textContent);

		// Show the notification
		if (workoutState == 1 || workoutState == 2 || workoutState == 4 || firstcreation) {

			Log.d(TAG, "createNotification() STATE == " + workoutState);
			Log.d(TAG, "createNotification() firstcreation: " + firstcreation);

			// The delayed check reads workoutState when it fires six seconds later; if no workout
			// is running or paused then, the service leaves the foreground but the notification
			// stays.
			if (firstcreation) {
				// leave foreground again if no workout was started in time
				new Handler(Looper.getMainLooper()).postDelayed(
						new Runnable() {
							public void run() {
								if (workoutState != 1 && workoutState != 2) {
									stopForeground(false);
								}
							}
						},
						6000);
			} else {
				// accent color for the workout notification
				notibuilder.setColor(context.getColor(R.color.colorAccent));
				notibuilder.setColorized(true);
			}

			startForeground(mApp.get_NOTI_ID(), notibuilder.build());
		} else {
			// update noti - is called when start/pause btn is pressed and stop is set
			stopForeground(false);
			if (notificationManager != null) {
				notificationManager.notify(mApp.get_NOTI_ID(), notibuilder.build());
			}
		}
	}

	/**
	 * Changes only the three texts on the builder left by the last initNotification call, so
	 * buttons and foreground state stay as they were; it needs onCreate to have built the builder.
	 */
	private void updateNotification(String textTitle, String textContent, String textsubtext) {
		Log.d(TAG, "updateNotification()");

		notibuilder.setContentTitle(textTitle);
		notibuilder.setSubText(textsubtext);
		notibuilder.setContentText(textContent);

		notificationManager.notify(mApp.get_NOTI_ID(), notibuilder.build());
	}

	private void stopHelperServices() {
		// Stops the helper services with plain intents; stopping one that is not running has no
		// effect.
		stopService(new Intent(this, BluetoothService.class));
		stopService(new Intent(this, MusicPlayerService.class));
	}

	/**
	 * Permissions
	 */
	private boolean hasPermissionLocation() {
		// On API 29+ ACTIVITY_RECOGNITION is required as well, which the step counter needs from
		// that level; without it every check here fails and no workout can start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(
							this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(
							this,
							Manifest.permission.ACTIVITY_RECOGNITION)
							== PackageManager.PERMISSION_GRANTED;
		} else {
			return ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(
							this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Checks the GPS provider alone, so a device with only network location counts as disabled.
	 */
	private boolean hasGPSenabled() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		if (lm != null) {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return gps_enabled;
	}

	private void setPermissions() {
		// Asks for the same permissions that hasPermissionLocation checks. Only onGranted is
		// handled, and it re-enters checkPermissionGpsEnabledStart, so a grant from the weather
		// path also leads on towards main_start.
		String[] perms;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			perms = new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACTIVITY_RECOGNITION};
		} else {
			perms = new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION};
		}

		Permissions.check(
				context,
				perms, "", new Permissions.Options().setCreateNewTask(true),
				new PermissionHandler() {
					@Override
					public void onGranted() {
						checkPermissionGpsEnabledStart();
					}
				});
	}

	/**
	 * Enable GPS
	 */
	private void enablingGPS() {

		ArrayList<LocationRequest> mLocationRequests = new ArrayList<>();

		// A default request with waitForAccurateLocation set is what the settings check below
		// tests against.
		LocationRequest mLocationRequest0 = new LocationRequest();
		mLocationRequest0.setWaitForAccurateLocation(true);
		mLocationRequests.add(mLocationRequest0);

		Task<LocationSettingsResponse> mLocationSettingsResponseTask =
				LocationServices.getSettingsClient(this).checkLocationSettings(
						new LocationSettingsRequest.Builder()
								.addAllLocationRequests(mLocationRequests)
								.setAlwaysShow(true)
								.build());

		OnCompleteListener<LocationSettingsResponse> mOnCompleteListener =
				new OnCompleteListener<LocationSettingsResponse>() {
					@Override
					public void onComplete(Task<LocationSettingsResponse> task) {
						try {
							// Returns normally when the settings already satisfy the request, so
							// the cases below run only on failure.
							task.getResult(ApiException.class);
						} catch (ApiException exception) {
							switch (exception.getStatusCode()) {
								case LocationSettingsStatusCodes.SUCCESS:
									Log.d(TAG, "LocationSettingsStatusCodes.SUCCESS");
									break;
								case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
									Log.d(TAG, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
									// hand the resolution over to the activity
									PendingIntent mPendingIntent = ((ResolvableApiException) exception).getResolution();
									// The resolution goes out in a ".resolution" extra; the
									// "resolutionlocation" status handled in receiverStatus is
									// what starts a pending workout once GPS is on.
									Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
									intent.putExtra(mApp.get_PACKAGE_NAME() + ".resolution", mPendingIntent);
									sendingBroadcast(intent);
									break;

								case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
									// All location settings are not satisfied.
									// However, no way to fix the settings so don't show dialog.
									Log.d(TAG, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
									break;
							}
						}
					}
				};

		mLocationSettingsResponseTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, mOnCompleteListener);
	}

	/**
	 * public
	 */
	@SuppressLint("MissingPermission")
	private void forceRefreshTempLocation() {
		// Gets any location for the weather path without touching tracking. A known lastLocation
		// is broadcast at once. Otherwise a GPS one-shot request starts now; at 500 ms the last
		// known GPS fix is tried, or else a network one-shot request starts; at 1000 ms the last
		// known network fix is tried, and if there is still nothing a full retry runs 1000 ms
		// later, repeating until a location turns up.
		Log.d(TAG, "forceRefreshLocation");
		
		if (!hasPermissionLocation()) {
			return;
		}

		if (lastLocation != null) {
			Intent locationIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
			locationIntent.putExtra(mApp.get_PACKAGE_NAME() + ".lastlocation", lastLocation);
			// The accuracy extra is the fixed value 500, not the fix's real accuracy.
			locationIntent.putExtra(mApp.get_PACKAGE_NAME() + ".accuracy", 500.f);
			sendingBroadcast(locationIntent);
			return;
		}

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (lm != null) {
			// request a single gps location
			if (lastLocation == null) {
				// A one-shot GPS request; the listener removes itself after the first fix. A retry
				// asks again with the same listener, which replaces its earlier request.
				if (tempGpsListener == null) tempGpsListener = new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								lastLocation = location;
								// Removing only this listener ends the one-shot request as soon as
								// one fix arrives.
								lm.removeUpdates(this);
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
							}

							@Override
							public void onProviderEnabled(String provider) {
							}

							@Override
							public void onProviderDisabled(String provider) {
							}
						};
				// Zero minimum time and distance ask for fixes as soon as they are available.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, tempGpsListener);
			}

			// Both delayed runnables are posted at the same moment, so they fire about 500 ms
			// apart.
			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							if (lastLocation == null) {
								// trying last known gps location
								lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							}

							if (lastLocation == null) {
								// request a single network location, again with the same listener
								if (tempNetworkListener == null) tempNetworkListener = new LocationListener() {
											@Override
											public void onLocationChanged(Location location) {
												lastLocation = location;
												lm.removeUpdates(this);
											}

											@Override
											public void onStatusChanged(String provider,
																		int status,
																		Bundle extras) {
											}

											@Override
											public void onProviderEnabled(String provider) {
											}

											@Override
											public void onProviderDisabled(String provider) {
											}
										};
								lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, tempNetworkListener);
							}
							
						}
					},
					500);

			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							if (lastLocation == null) {
								// trying last known network location
								lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}

							if (lastLocation != null) {
								Intent locationIntent =
										new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
								locationIntent.putExtra(
										mApp.get_PACKAGE_NAME() + ".lastlocation",
										lastLocation);
								locationIntent.putExtra(
										mApp.get_PACKAGE_NAME() + ".accuracy",
										500.f);
								sendingBroadcast(locationIntent);
							} else {
								// The retry re-runs the whole method and registers the same
								// listeners again; it stops only once some location is found.
								new Handler(Looper.getMainLooper()).postDelayed(
										new Runnable() {
											public void run() {
												forceRefreshTempLocation();
											}
										}, 1000);
							}
						}
					},
					1000);
		}
	}

	private void forceRefreshValues() {
		// Answers the "refresh" status: it resends the location, the object, and one intent
		// holding time, state and an acknowledge extra.
		Log.d(TAG, "forceRefreshValues() state: " + workoutState);
		sendLocation();
		sendLocationObject(mLocationObject);
		Intent refreshIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".time", v_time);

		// send workout state
		refreshIntent.putExtra(mApp.get_PACKAGE_NAME() + ".state", workoutState);
		refreshIntent.putExtra(mApp.get_PACKAGE_NAME() + ".refresh_acknowledge", "");
		refreshIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		sendingBroadcast(refreshIntent);

		// update workout save activity
		if (workoutState == 4) {
			// In state 4 the save screen also gets the object again.
			sendToSaveWorkoutActivity();
		}
	}

	private void checkPermissionGpsEnabledStart() {
		// Gate for starting. Permission comes first (setPermissions calls back here on grant),
		// then GPS (enablingGPS asks for it); main_start runs only when both hold.
		if (hasPermissionLocation()) {
			if (hasGPSenabled()) {
				main_start();
			} else {
				enablingGPS();
			}
		} else {
			setPermissions();
		}
	}

	private void checkPermissionGpsEnabledWeather() {
		// The same gate without starting anything; receiverStatus calls forceRefreshTempLocation
		// right after it whatever the outcome.
		if (hasPermissionLocation()) {
			if (!hasGPSenabled()) {
				enablingGPS();
			}
		} else {
			setPermissions();
		}
	}

	/**
	 * Location
	 */

	public LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged " + provider + "status " + status);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged " + location.getLatitude() + "," + location.getLongitude());
			// Fixes from KalmanLocationManager, which startLocationUpdates registers this listener
			// with, all pass through locationChanged.
			locationChanged(location);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled " + provider);
		}
	};

	/**
	 * events: update noti and send broadcast to activity
	 */
	public void locationChanged(Location location) {

		// Handles every fix. It fills in a missing bearing, stores fixes of a running workout that
		// pass the accuracy and altitude checks, counts slow fixes for auto-pause, holds
		// currentLocation back during the NMEA wait and broadcasts. startTimer also calls it once
		// with the start fix.
		Log.d(TAG, "onLocationResult Location Lat - Lon: "
				+ location.getLatitude() + " " + location.getLongitude());
		Log.d(TAG, "onLocationResult Location Accurcy: " + location.getAccuracy());
		Log.d(TAG, "onLocationResult Location Speed: " + location.getSpeed());
		Log.d(TAG, "onLocationResult Location Altitude: " + location.getAltitude());
		Log.d(TAG, "onLocationResult Location Altitude NMEA: " + v_altitude_NMEA);

		// if first nmea input occurs after first pos: hase NMEA
		if (sw_flag_start && v_altitude_NMEA != 0.0 && !first_start) {
			hasNMEA = true;
		}

		// Thresholds come from mApp: speed at least get_LOCATION_THRESHOLD_SPEED, accuracy
		// strictly below get_LOCATION_THRESHOLD_ACCURACY_2, and altitude present and not exactly
		// 0.0.
		boolean isGoodSpeed =
				location.hasSpeed() && location.getSpeed() >= mApp.get_LOCATION_THRESHOLD_SPEED();
		boolean isGoodAcc =
				location.hasAccuracy() && location.getAccuracy() < mApp.get_LOCATION_THRESHOLD_ACCURACY_2();
		boolean isGoodAlt = location.hasAltitude() && location.getAltitude() != 0.0;

		// Calculate bearing if tracker doesn't provides it
		if (location.getBearing() == 0.0f && currentLocation != null) {
			// A bearing of exactly 0 counts as missing. computeHeading returns degrees in [-180,
			// 180), and negatives are shifted up, e.g. -90 becomes 270.
			LatLng fromLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			LatLng toLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			float bearing = (float) SphericalUtil.computeHeading(fromLatLng, toLatLng);
			if (bearing < 0) {
				bearing = 360 + bearing;
			}
			location.setBearing(bearing);
		}

		if (sw_flag_start) {
			// Fixes failing accuracy or altitude are not stored, but they still count towards
			// auto-pause below.
			if (isGoodAcc && isGoodAlt) {
				// Auto-resume needs a pause, auto-pause on, a good speed and the counter at or
				// past the threshold. The counter is neither raised nor reset while paused, so a
				// manual pause made with the counter below the threshold is not resumed
				// automatically.
				if (sw_flag_pause
						&& flag_autoPause
						&& isGoodSpeed
						&& v_pause_counter >= autoPauseThreshold) {
					main_start(); // reset happens here
					// main_start may still refuse here for lack of a usable currentLocation; when
					// it succeeds, sw_flag_pause is clear, so this same fix is stored below as a
					// running one.
					if (flag_autoPauseVib) {
						vibratepattern(new long[]{0, 200, 50, 200, 50, 20});
					}
				}

				// subtract the NMEA altitude offset
				if (hasNMEA && location.getAltitude() - v_altitude_NMEA > 0.0) {
					// Applied only when the result stays positive: 450 m minus 48 gives 402 m,
					// while 30 m minus 48 keeps 30 m. In the standard GGA and GNS layouts, the
					// fields parseNmeaString reads are the geoid separation.
					location.setAltitude(location.getAltitude() - v_altitude_NMEA);
				}

				if (isGoodSpeed) {
					if(sw_flag_pause && !sw_flag_pause_active){
						// save once return in pause
						addLocationData(location, v_steps, v_hr);
						sw_flag_pause_active = true;
					}
					else if(!sw_flag_pause){
						// save all good
						addLocationData(location, v_steps, v_hr);
						sw_flag_pause_active = false;
					}
					
					// every loc good speed
					tempLocation = null;
					
				} else { // til bad speed

					// first bad speed
					if (tempLocation == null) {
						// Pins the slow run to its first fix: with slow fixes A, B and C while
						// running, fix A with speed 0 is stored three times.
						tempLocation = location;
						// setSpeed changes the stored tempLocation too, since both names refer to
						// the same object.
						location.setSpeed(0.0f);
					}

					// continue with reset speed
					if(!sw_flag_pause){
						addLocationData(tempLocation, v_steps, v_hr);
					}
				}
				
				// a usable location was received
				first_start = true;
			}

			// Counts fixes that failed accuracy as well. With a threshold of 5, the fifth slow fix
			// in a row calls main_pause when auto-pause is on; with it off, the counter keeps
			// rising until a good-speed fix.
			if (!sw_flag_pause && !isGoodSpeed) {
				// pause threshold
				if (++v_pause_counter >= autoPauseThreshold) {
					if (flag_autoPause) {
						main_pause();
						if (flag_autoPauseVib) {
							vibrate(500);
						}
					}
				}
			} else if (!sw_flag_pause) {
				// a good-speed fix ends the run of slow fixes
				v_pause_counter = 0;
			}
		}

		// if no NMEA arrives within the timeout - then proceed with regular GPS in case of Bad Sensor
		if (currentLocation == null
				&& v_altitude_NMEA == 0.0
				&& !flag_noNMEA) {
			// Each fix arriving during this wait posts its own runnable; the first to fire sets
			// the flag, and from then on every fix becomes currentLocation.
			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							flag_noNMEA = true;
						}
					},
					mApp.get_LOCATION_TIMEOUT_NMEA());
		} else if (v_altitude_NMEA != 0.0 || flag_noNMEA) {
			// Until NMEA data or the timeout arrives, currentLocation stays null and main_start
			// refuses to start.
			currentLocation = location;
		}

		// Sends currentLocation, not this fix, so nothing goes out during the wait.
		sendLocation();
	}

	private void receiverStatus(String status) {
		// Dispatches a ".status" string from mBroadcastReceiver; unknown strings are ignored.
		Log.d(TAG, "receiverStatus status: " + status);
		if ("pause".equals(status)) {
			Log.i(TAG, "pause");
			main_pause();
		} else if ("stop".equals(status)) {
			Log.i(TAG, "stop");
			main_stop();
		} else if ("nosave".equals(status)) {
			Log.i(TAG, "nosave");
			main_nosave();
		} else if ("start".equals(status)) {
			Log.i(TAG, "start");
			main_start_temp();
		} else if ("dismiss".equals(status)) {
			Log.i(TAG, "dismiss");
			// safety check
			if (workoutState == 0) {
				exitservice();
			}
		} else if ("refresh".equals(status)) {
			Log.i(TAG, "refresh");
			forceRefreshValues();
		} else if ("resolutionlocation".equals(status)) {
			Log.i(TAG, "resolutionlocation");
			// Starts only a workout that was asked for and is still waiting, and only once GPS is
			// actually on.
			if (sw_flag_should_start && hasGPSenabled()) {
				main_start();
			}
		} else if ("weather".equals(status)) {
			Log.i(TAG, "weather");
			checkPermissionGpsEnabledWeather();
			// The permission and GPS prompts are started, and a location for the weather is
			// fetched whether or not they succeed.
			forceRefreshTempLocation();
		} else if ("refreshlocationobject".equals(status)) {
			Log.i(TAG, "refreshlocationobject");
			sendLocationObject(mLocationObject);
		} else if ("activityInVisible".equals(status)) {
			Log.i(TAG, "activityInVisible");
			// Visibility decides whether addLocationData broadcasts the object after each stored
			// fix.
			activityVisible = false;
		} else if ("activityVisible".equals(status)) {
			Log.i(TAG, "activityVisible");
			activityVisible = true;
		} else if ("gpx".equals(status)) {
			Log.i(TAG, "gpx");
			loadGPXlist();
		}
	}

	private void loadGPXlist() {
		// Replaces the route with the list stored as JSON under get_STRING_GPX_FILE; the TypeToken
		// gives Gson the generic element type, so entries become LatLng.
		Type type =
				new TypeToken<ArrayList<LatLng>>() {
				}.getType();
		ArrayList<LatLng> list =
				new Gson().fromJson(db.getDBValue(mApp.get_STRING_GPX_FILE(), ""), type);
		arrayListGPX.clear();
		arrayListGPX.addAll(list);
	}

	private void playSP() {
		// Full volume on both channels at normal rate; priority 0 is the lowest SoundPool
		// priority.
		final float leftVolume = 1;
		final float rightVolume = 1;
		final int priority = 0;
		final float rate = 1;
		final int loop = 0;
		// a beep and NO loop
		sp.play(beep, leftVolume, rightVolume, priority, loop, rate);
	}

	private void vibrate(long ms) {
		// One vibration of ms milliseconds when the device has a vibrator; auto-pause uses 500.
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			if (v.hasVibrator()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
				} else {
					// Deprecated in API 26
					v.vibrate(ms);
				}
			}
		}
	}
	
	private void vibratepattern(long[] pattern) {
		// The pattern alternates wait and buzz durations in milliseconds, and -1 means no repeat;
		// e.g. {0, 300, 50, 300} buzzes 300 ms, waits 50 ms and buzzes 300 ms.
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			if (v.hasVibrator()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					v.vibrate(VibrationEffect.createWaveform(pattern, -1));
				} else {
					// Deprecated in API 26
					v.vibrate(pattern, -1);
				}
			}
		}
	}

	/**
	 * main process
	 */
	private void main_nosave() {
		// The workout is discarded; nothing is written to dbLocation.
		workoutState = 0;
		// With state 0 set first, initNotification drops the foreground and shows the start and
		// dismiss buttons. mLocationObject stays in place until the next startTimer replaces it.
		initNotification(
				title,
				text,
				subtext,
				action_start,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dismiss,
				false);
	}

	private void main_save(boolean isFit, LocationObject locationObject) {
		// Reached after a saveWorkout extra arrives. State 0 is set before saving, and the
		// notification is rebuilt with the same arguments as in main_nosave.
		workoutState = 0;
		// save in db and if active google fit
		saveLocationObject(isFit, locationObject);

		initNotification(
				title,
				text,
				subtext,
				action_start,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dismiss,
				false);
	}

	/**
	 * Starts a new workout or resumes a paused one. It needs permission and a currentLocation with
	 * accuracy at most get_LOCATION_THRESHOLD_ACCURACY_2 and altitude above 0; otherwise it shows
	 * a toast and changes nothing. The flags are set last, after the state broadcast.
	 */
	@SuppressLint("MissingPermission")
	private void main_start() {
		if (!hasPermissionLocation()) {
			return;
		}

		if (currentLocation == null
				|| currentLocation.getAccuracy() > mApp.get_LOCATION_THRESHOLD_ACCURACY_2()
				|| currentLocation.getAltitude() <= 0.0) {
			new ToastHelper(context).showtoast(getString(R.string.toast_waiting_for_gps), Toast.LENGTH_LONG);
			return;
		}

		// start timer
		startTimer(currentLocation);

		// calculate pause time
		if (v_pausetime > 0) {
			// Closes the open pause: the elapsed time goes to the object and the counter restarts,
			// so auto-pause needs a fresh run of slow fixes.
			mLocationObject.setPauseTime(System.currentTimeMillis() - v_pausetime);
			v_pausetime = 0;
			v_pause_counter = 0;
		}

		// notification texts
		subtext = getString(R.string.active_workout);
		// Only a new workout resets the title to 00:00:00; on resume the title kept from
		// main_pause stays until the next timer tick.
		if (!sw_flag_start) {
			title = getTimeString(0);
		}
		text = getString(R.string.noti_distance) + " " + getDistanceString();

		// State 1 puts pause in the first action slot, the one in the compact view.
		workoutState = 1;
		initNotification(
				title,
				text,
				subtext,
				action_pause,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dummy,
				false);

		Intent stateIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".state", workoutState);
		stateIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		sendingBroadcast(stateIntent);

		// reset pending start request
		sw_flag_should_start = false;

		// flag workout is running
		sw_flag_start = true;
		sw_flag_pause = false;
	}

	private void main_start_temp() {
		// Records the request before the checks, so a start delayed by a GPS settings prompt can
		// complete on "resolutionlocation".
		sw_flag_should_start = true;
		checkPermissionGpsEnabledStart();
	}

	private void main_pause() {
		// Does nothing before a first start; otherwise it opens a pause at the current time. The
		// notification, the broadcast status, auto-pause and the GPS receiver all reach it.
		if(mLocationObject == null){
			return;
		}

		v_pausetime = System.currentTimeMillis();
		// sw_flag_start stays true, so the workout still counts as running for exitservice and the
		// step counter, while the timer stops counting.
		sw_flag_start = true;
		sw_flag_pause = true;

		subtext = getString(R.string.paused_workout);
		title = getTimeString(v_time);
		text = getString(R.string.noti_distance) + " " + getDistanceString();

		// State 2 keeps the foreground and shows start as the resume button.
		workoutState = 2;
		initNotification(
				title,
				text,
				subtext,
				action_start,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dummy,
				false);

		Intent stateIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".state", workoutState);
		sendingBroadcast(stateIntent);
	}

	private void main_stop() {
		// Ends the workout: it closes an open pause, stamps the end time, clears the run flags so
		// that exitservice may proceed, sets state 4, cancels the timer and hands the object to
		// the save screen.
		if(mLocationObject == null){
			return;
		}
		
		// set pause time if needed
		if (v_pausetime > 0) {
			// v_pausetime is not cleared here; initValues does that at the next workout.
			mLocationObject.setPauseTime(System.currentTimeMillis() - v_pausetime);
		}
		long now = System.currentTimeMillis();
		mLocationObject.setEndTime(now);

		sw_flag_should_start = false;
		sw_flag_start = false;
		sw_flag_pause = false;
		subtext = getString(R.string.stopped_workout);
		title = getTimeString(v_time);
		text = getString(R.string.noti_distance) + " " + getDistanceString();

		workoutState = 4;
		initNotification(
				title,
				text,
				subtext,
				action_start,
				action_dummy,
				action_dummy,
				action_dummy,
				action_dummy,
				false);

		Intent stateIntent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
				mApp.get_PACKAGE_NAME() + ".state", workoutState);
		sendingBroadcast(stateIntent);

		resetTimer();

		main_pendingtosave();
	}

	private void main_pendingtosave() {
		// The last step after stopping; saving then waits for a saveWorkout extra.
		sendToSaveWorkoutActivity();
	}

	private String getDistanceString() {
		// Needs mLocationObject to be non-null. The chosen value is divided by 1000 and shown with
		// two decimals in US format, e.g. 5234.0 gives "5.23 km".
		String unit;
		String format;
		double value;
		if (flag_iskmh) {
			value = mLocationObject.getDistanceKMH();
			unit = " km";
			format = "%.2f";
		} else {
			value = mLocationObject.getDistanceMPH();
			unit = " mi";
			format = "%.2f";
		}
		value = value / 1000;
		return String.format(Locale.US, format, value) + unit;
	}

	private String getTimeString(int duration) {
		// Splits seconds into hours, minutes and seconds without wrapping the hours, e.g. 3725
		// gives "01:02:05" and 90000 gives "25:00:00".
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
		String value;
		String format;
		format = "%02d:%02d:%02d";
		value = String.format(Locale.US, format, hours, minutes, seconds);
		return value;
	}

	/**
	 * weather
	 */
	private void getCurrentWeather(final Location l, final LocationObject mLocationObject) {

		// Asks the weather service for current conditions at the fix. Units follow flag_iskmh and
		// the language follows the default locale, and the answer arrives later through the
		// callback.
		final OpenWeatherMapHelper helper = new OpenWeatherMapHelper("YOUR_OPENWEATHERMAP_API_KEY");

		if(flag_iskmh){
			helper.setUnits("metric");
		}
		else {
			helper.setUnits("imperial");
		}

		helper.setLanguage(Locale.getDefault().getLanguage());

		Log.d("getCurrentWeather", "locale: " + Locale.getDefault().getDisplayCountry());
		Log.d("getCurrentWeather", "locale: " + Locale.getDefault().getDisplayLanguage());
		Log.d("getCurrentWeather", "locale: " + Locale.getDefault().getCountry());
		Log.d("getCurrentWeather", "locale: " + Locale.getDefault());

		helper.getCurrentWeatherByGeoCoordinates(
				l.getLatitude(),
				l.getLongitude(),
				new CurrentWeatherCallback() {
					@Override
					public void onSuccess(CurrentWeather currentWeather) {
						Log.v(
								"getCurrentWeather",
								"Coordinates: "
										+ currentWeather.getCoord().getLat()
										+ ", "
										+ currentWeather.getCoord().getLon()
										+ "\n"
										+ "Weather Description size: "
										+ currentWeather.getWeather().size()
										+ "\n"
										+ "Weather Description: "
										+ currentWeather.getWeather().get(0).getDescription()
										+ "\n"
										+ "Temperature: "
										+ currentWeather.getMain().getTempMax()
										+ "\n"
										+ "Wind Speed: "
										+ currentWeather.getWind().getSpeed()
										+ "\n"
										+ "City, Country: "
										+ currentWeather.getName()
										+ ", "
										+ currentWeather.getSys().getCountry());

						// getTempMax is taken as the temperature, in the unit requested above.
						double temperature =
								currentWeather.getMain().getTempMax();

						String weather_description = "a" + currentWeather.getWeather().get(0).getIcon();
						String cityname = currentWeather.getName() + ", " + currentWeather.getSys().getCountry();
						// Both Celsius and Fahrenheit are stored: a metric 20 gives 20 and 68, and
						// an imperial 68 gives about 20.0 and 68.
						if(flag_iskmh){
							mLocationObject.setWeather(
									temperature,
									(1.8*temperature) + 32.00,
									weather_description,
									cityname);
						}
						else {
							mLocationObject.setWeather(
									(temperature - 32.0) * 0.555555555,
									temperature,
									weather_description,
									cityname);
						}
					}

					@Override
					public void onFailure(Throwable throwable) {
						Log.v("getCurrentWeather", String.valueOf(throwable.getMessage()));
						// On failure the object gets zeros and empty strings as its weather.
						mLocationObject.setWeather(0,0,"", "");
					}
				});
	}

	/**
	 * timer utils
	 */
	private void resetTimer() {
		// Nulling the field lets startTimer create a fresh timer at the next workout; a cancelled
		// Timer cannot be scheduled again.
		if (sw_timer != null) {
			sw_timer.cancel();
			sw_timer = null;
		}
	}

	/**
	 * services stuff
	 */

	private void resetSensorEventListener() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
	}

	private void resetBroadcastReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that is caught and logged.
		try {
			context.unregisterReceiver(serviceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetGPSReceiver() {
		try {
			context.unregisterReceiver(gpsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * startup stuff
	 */
	private void initBroadcastReceiver() {

		// Registers only once per instance, while the "startfeedback" broadcast below goes out on
		// each call.
		if (serviceReceiver == null) {
			serviceReceiver = new mBroadcastReceiver();
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(mApp.get_BROADCAST_FROM_FRAGMENT());
			mIntentFilter.addAction(mApp.get_BROADCAST_FROM_ACTIVITY());
			mIntentFilter.addAction(mApp.get_BROADCAST_FROM_BT_SERVICE());
			mIntentFilter.addAction(mApp.get_BROADCAST_FROM_ANT_SERVICE());
			// On API 33+ the receiver is registered as not exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(serviceReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(serviceReceiver, mIntentFilter);
			}
		}

		Intent feedback =
				new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(
						mApp.get_PACKAGE_NAME() + ".startfeedback", "isrunning");
		sendingBroadcast(feedback);
	}

	private void initGPSBroadcastReceiver() {

		// Listens for provider changes; gpsBroadcastReceiver then restarts or stops location
		// updates.
		if (gpsReceiver == null) {
			gpsReceiver = new gpsBroadcastReceiver();
			IntentFilter mIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			mIntentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(gpsReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(gpsReceiver, mIntentFilter);
			}
		}
	}

	private void initSoundpool() {
		AudioAttributes audioAttributes =
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
		// Up to five beeps can overlap. load returns the sound id later passed to play, and the
		// loading itself finishes asynchronously.
		sp =
				new SoundPool.Builder()
						.setMaxStreams(5)
						.setAudioAttributes(audioAttributes)
						.build();
		beep = sp.load(context, R.raw.beep, 1);
	}

	private void initStepSensors() {
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			// TYPE_STEP_COUNTER reports total steps since boot, which mSensorEventListener turns
			// into workout steps.
			stepSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			if (stepSensor != null) {
				mSensorManager.registerListener(
						mSensorEventListener,
						stepSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	private boolean isValidForNmea(String nmea) {
		// Accepts a sentence that starts with '$' and has a '*' followed by a hex checksum equal
		// to the XOR of all bytes between them. Example: "$AB*03" passes, since 'A' (0x41) XOR 'B'
		// (0x42) is 0x03. An empty string makes charAt throw, which is caught and counts as
		// invalid.
		byte[] bytes = nmea.getBytes();
		int asterisk = nmea.indexOf("*");

		boolean valid;
		try {
			valid = nmea.charAt(0) == '$' && asterisk != -1;
		} catch (Exception e) {
			valid = false;
			e.printStackTrace();
		}

		if (valid) {
			// Everything after '*' is parsed as hex once trim has removed surrounding whitespace
			// such as a line ending.
			String reportedChecksumStr = nmea.substring(asterisk + 1).trim();
			int reportedChecksum;
			try {
				reportedChecksum = Integer.parseInt(reportedChecksumStr, 16);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}

			// xor of all characters between '$' and '*'
			byte checksum = 0;
			for (int i = 1; i < asterisk; i++) {
				checksum ^= bytes[i];
			}

			if (reportedChecksum != checksum) {
				valid = false;
			}
		}

		return valid;
	}

	private OnNmeaMessageListener mOnNmeaMessageListener;
	private LocationManager mLocationManager;

	@SuppressLint("MissingPermission")
	private void initNMEAListener() {
		// Registers a listener that passes each valid sentence to parseNmeaString. The null
		// handler delivers callbacks on the calling thread's looper, here the main thread from
		// onCreate. Without permission nothing is registered.
		if (!hasPermissionLocation()) {
			return;
		}

		if (mLocationManager == null) {
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		mOnNmeaMessageListener = new OnNmeaMessageListener() {
			@Override
			public void onNmeaMessage(String message, long timestamp) {
				if(isValidForNmea(message)){
					parseNmeaString(message);
				}
			}
		};
		mLocationManager.addNmeaListener(mOnNmeaMessageListener, null);
	}

	private void parseNmeaString(String message) {
		// Reads the first non-zero value from GGA field 11, or else from GNGNS field 10, and keeps
		// it in v_altitude_NMEA. In the standard layouts these fields are the geoid separation,
		// which locationChanged later subtracts.
		if (message.startsWith("$")) {
			String[] tokens = message.split(",");
			String type = tokens[0];

			// first get altitude from GGA sentence
			double altitude = 0.0;
			if (type.contains("GGA")) {
				if (!tokens[11].isEmpty()) {
					altitude = Double.parseDouble(tokens[11]);

					Log.d(TAG, "NMEA_Altitude GGA: " + altitude);
				}
			}

			// fall back to the GNS sentence if GGA gave no altitude
			if (type.contains("GNGNS") && altitude == 0.0) {
				if (!tokens[10].isEmpty()) {
					altitude = Double.parseDouble(tokens[10]);

					Log.d(TAG, "NMEA_Altitude GNS: " + altitude);
				}
			}

			// keep the first altitude found and stop listening
			if (altitude != 0.0 && v_altitude_NMEA == 0.0) {
				v_altitude_NMEA = altitude;
				stopNmeaMessageListener();
			}
		}
	}
	
	private void stopNmeaMessageListener(){
		// Removes the NMEA listener. It is called once a value is kept and from exitservice, and
		// failures are only logged.
		try {
			if (mLocationManager == null) {
				mLocationManager =
						(LocationManager)
								context.getSystemService(Context.LOCATION_SERVICE);
			}
			if (mLocationManager != null) {
				mLocationManager.removeNmeaListener(mOnNmeaMessageListener);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}
	}

	@SuppressLint("MissingPermission")
	private void startLocationUpdates() {
		// Starts Kalman-filtered updates from GPS and network once per instance. The GPS and
		// network intervals are mApp's times scaled by get_KAL_GPS_NET_FACTOR and cut to int, and
		// fixes go to mLocationListener.
		Log.d(TAG, "startLocationUpdates");
		// return if no permission or location updates are running
		if (!hasPermissionLocation() || mKalmanLocationManager != null) {
			return;
		}

		mKalmanLocationManager = new KalmanLocationManager(this);

		mKalmanLocationManager.requestLocationUpdates(
				KalmanLocationManager.UseProvider.GPS_AND_NET,
				mApp.get_KAL_FILTER_TIME(),
				(int) (mApp.get_KAL_GPS_TIME() * mApp.get_KAL_GPS_NET_FACTOR()),
				(int) (mApp.get_KAL_NET_TIME() * mApp.get_KAL_GPS_NET_FACTOR()),
				mApp.get_KAL_ACCURACY_ERROR(),
				mLocationListener,
				false
		);
		Log.d(TAG, "startLocationUpdates requestLocationUpdates");
	}

	private void stopLocationUpdates() {
		// Nulling the manager lets startLocationUpdates create a new one when GPS comes back.
		if (mKalmanLocationManager != null) {
			mKalmanLocationManager.removeUpdates(mLocationListener);
			mKalmanLocationManager = null;
		}
	}

	public SensorEventListener mSensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Counts steps only while a walk or run workout is started. With a base of 1000, a
			// reading of 1500 while running gives 500 steps; a pause reaching 1600 gives 100 pause
			// steps; a reading of 1700 after resuming gives 1700 - 1000 - 100 = 600.
			if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER && stepSensor != null) {
				if (sw_flag_start && (new ActivityType().isWalkActivity(activity)
						|| new ActivityType().isRunActivity(activity))) {

					// 0 means unset, so the first event after initValues takes its reading as the
					// base.
					if (v_init_steps == 0) {
						v_init_steps = (int) event.values[0];
					}
					if (sw_flag_pause) {
						v_pause_steps =
								(int) (event.values[0] - v_init_steps - v_steps);
					} else {
						v_steps =
								(int) (event.values[0] - v_init_steps - v_pause_steps);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

	private void initGoogleFit() {
		// The helper reports the result of putData through this listener, which shows it as a
		// toast.
		mGoogleFitHelper = new GoogleFitHelper(context);
		mGoogleFitHelper.setListener(
				new GoogleFitCallback() {
					@Override
					public void googleSyncSuccess(final Context context) {
						new ToastHelper(context)
								.showtoast(
										getString(R.string.toast_google_fit_success),
										Toast.LENGTH_LONG);
					}

					@Override
					public void googleSyncError(
							final Context context,
							final String thisMessage) {
						new ToastHelper(context)
								.showtoast(
										getString(R.string.toast_google_fit_error)
												+ "\n"
												+ thisMessage,
										Toast.LENGTH_LONG);
					}
				});
	}

	/**
	 * BROADCAST RECEIVER
	 */

	public class mBroadcastReceiver extends BroadcastReceiver {
		private mBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// One intent may carry several extras; status, saveWorkout, settings and heart rate
			// are handled in that order.
			Log.d(TAG, "serviceReceiver onReceive: ");
			String status;
			if (intent != null) {
				Log.d(
						TAG,
						"serviceReceiver onReceive: "
								+ intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".status"));

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".status")) {
					status = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".status");
					if (status != null) {
						receiverStatus(status);
					}
				}

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".saveWorkout")) {
					// The id names a database entry holding the object as JSON, with the temporary
					// key as default; Google Fit defaults to flag_isFit.
					long id =
							intent.getLongExtra(
									mApp.get_PACKAGE_NAME() + ".saveWorkout",
									mApp.get_LOCATIONOBJECT_TEMP());
					boolean isFit =
							intent.getBooleanExtra(
									mApp.get_PACKAGE_NAME() + ".saveWorkoutToFIt",
									flag_isFit);
					String strobject = db.getData(id);
					// mLocationObject is replaced by the copy read from the database before it is
					// saved.
					mLocationObject =
							new Gson().fromJson(strobject, LocationObject.class);
					main_save(isFit, mLocationObject);
				}

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".activity_image_name")) {
					// Settings come from the intent, each with its own default, e.g. weight 70 and
					// kilometres when missing; they hold until initValues reloads them from the
					// database at the next start.
					activity = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".activity");
					activity_name = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".activity_name");
					activity_image_name = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".activity_image_name");
					weight = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".weight", 70);
					gender = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".gender", 0);
					flag_iskmh = intent.getBooleanExtra(mApp.get_PACKAGE_NAME() + ".iskmh", true);
					flag_autoPause = intent.getBooleanExtra(mApp.get_PACKAGE_NAME() + ".isPause", false);
					flag_isFit = intent.getBooleanExtra(mApp.get_PACKAGE_NAME() + ".isFit", false);
					flag_autoPauseVib = intent.getBooleanExtra(mApp.get_PACKAGE_NAME() + ".isPauseVib", false);
					// Same mapping as in initUserData; an unknown sensitivity leaves the threshold
					// unchanged.
					switch (intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".PauseSen", 1)) {
						case 0:
							autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_LOW();
							break;
						case 1:
							autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM();
							break;
						case 2:
							autoPauseThreshold = mApp.get_LOCATION_THRESHOLD_AUTOPAUSE_HIGH();
							break;
					}
				}

				if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".hrdata")) {
					// A missing value falls back to 0.
					v_hr = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".hrdata", 0);
					Log.d("serviceReceiver", "hrdata: " + v_hr);
				}
			}
		}
	}

	public class gpsBroadcastReceiver extends BroadcastReceiver {

		private gpsBroadcastReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates resume when GPS is back on. When it goes off, updates stop, a running
			// workout is paused and listeners get an accuracy of 500.
			String action = intent.getAction();
			// Intent.ACTION_PROVIDER_CHANGED is in the filter too, but only
			// PROVIDERS_CHANGED_ACTION is acted on.
			if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
				Log.d(TAG, "gpsReceiver onReceive");
				if (hasGPSenabled()){
					startLocationUpdates();
				}
				else{
					stopLocationUpdates();

					if (sw_flag_start && !sw_flag_pause) {
						main_pause();
					}

					Intent broadcast = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
					broadcast.putExtra(mApp.get_PACKAGE_NAME() + ".accuracy", 500.f);
					sendingBroadcast(broadcast);
				}
			}
		}
	}

	private void check_leave_gpx_route(final Location location) {
		// Runs for each stored fix when a route is loaded and the stored leave flag is 1, its
		// default. The tolerance in metres comes from the database, with
		// get_LOCATION_THRESHOLD_GPX_DISTANCE as default. Off the route it vibrates, beeps and
		// sends leavegpx 1; on the route it sends 0.
		if (!(arrayListGPX.size() > 0)) {
			return;
		}
		int gpx_leave_flag =
				db.getDBValue(mApp.get_FLAG_GPX_LEAVE(), 1);
		if (gpx_leave_flag != 1) {
			return;
		}

		int threshold =
				db.getDBValue(
						mApp.get_VALUE_GPX_LEAVE(),
						mApp.get_LOCATION_THRESHOLD_GPX_DISTANCE());
		double maxMeters = threshold;
		LatLng input = new LatLng(location.getLatitude(), location.getLongitude());

		int segmentIndex = getLocationIndexOnPath(input, arrayListGPX, maxMeters);

		// A negative index means no segment lies within the tolerance.
		boolean status = segmentIndex >= 0;
		int leave = 0;
		if (!status) {
			long[] pattern = {0, 300, 50, 300};
			vibratepattern(pattern);
			playSP();
			leave = 1;
		}
		Intent intent = new Intent(mApp.get_BROADCAST_FROM_LOC_SERVICE());
		intent.putExtra(mApp.get_PACKAGE_NAME() + ".leavegpx", leave);
		sendingBroadcast(intent);
	}

	/**
	 * index of the gpx segment (geodesic, open path) within the tolerance of the point, or -1
	 */
	private int getLocationIndexOnPath(LatLng point, List<LatLng> poly, double toleranceMeters) {
		// An empty route means no match. check_leave_gpx_route already returns before calling with
		// an empty list. A one-point route is matched by distance to that point.
		return PolyUtil.locationIndexOnPath(point, poly, true, toleranceMeters);
	}
}
