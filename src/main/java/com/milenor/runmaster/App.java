/*
 * Android application object that starts the app and acts as a shared hub for the rest of it.
 * onCreate stores itself in a static field, enlarges the SQLite cursor window, gets the five
 * database handler singletons and loads the all-time values from the location handler, all on the
 * main thread. It then starts a background thread for Firebase setup, the messaging token request
 * and the billing helper. Other components reach this object through getInstance and read its
 * fixed keys, codes and thresholds through getters. They also share its database handlers, two
 * change flags that newAlltimeValues sets together and that are cleared one at a time, a countdown
 * flag, and small distance, speed and unit helpers.
 */
package com.milenor.runmaster;

import android.app.Application;
import android.content.res.Resources;
import android.database.CursorWindow;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.AlltimeValues;
import com.milenor.runmaster.iab.IabHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Registered as the process-wide Application, so one instance lives for the whole process and
 * holds state for every activity and service.
 */
public class App extends Application {

    /**
     * Log tag, used by the token callback in getFCMtoken.
     */
    public static final String TAG = App.class.getSimpleName();

    /**
     * Static handle to the single instance, assigned in onCreate; it stays null until the
     * framework has called onCreate.
     */
    private static App instance;

    /**
     * Same object as AlltimeValues.getInstance(), refreshed from the location database by onCreate
     * and newAlltimeValues.
     */
    private AlltimeValues alltimeValues;
    /**
     * Set together with alltimeValuesChanged2 by newAlltimeValues but cleared by its own reset
     * method, so each flag can be consumed independently of the other.
     */
    private boolean alltimeValuesChanged1;
    private boolean alltimeValuesChanged2;
    /**
     * Plain in-memory flag toggled by startCountdownActivity and stopCountdownActivity; it is not
     * persisted and starts false on each process start.
     */
    private boolean activityCountdown;

    /**
     * Returns null if called before onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Database handlers, each assigned once in onCreate from its class's getInstance with the
     * application context and exposed through the getdb getters.
     */
    private DatabaseHandlerAlarm dbalarm;
    private DatabaseHandlerData dbdata;
    private DatabaseHandlerEquipment dbequipment;
    private DatabaseHandlerLocation dblocation;
    private DatabaseHandlerMusic dbmusic;

    /**
     * Fixed names, keys, codes and thresholds follow; they are instance fields rather than static
     * ones, so other code reads them through the getters at the end of the class.
     */
    private final String APP_NAME = "runmaster";

    private final String PACKAGE_NAME = "com.milenor.runmaster";

    private final String NOTI_CHANNEL_ID = "com.milenor.runmaster.channelid";

    /**
     * Tile URL templates; {z}, {x} and {y} are the usual zoom, column and row placeholders that a
     * map tile layer fills in for each tile, and the query string carries an apikey parameter.
     */
    private final String OSM_URL_OPENCYCLE_OUTDOOR = "https://tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.jpg90?" + "apikey=YOUR_THUNDERFOREST_API_KEY";
    private final String OSM_URL_OPENCYCLE_TRANSPORT_DARK = "https://tile.thunderforest.com/transport-dark/{z}/{x}/{y}@2x.jpg90?" + "apikey=YOUR_THUNDERFOREST_API_KEY";

    private final String STRING_GPX_FILE = "string_gpx_file";
    private final int NOTI_ID = 200279;

    private final int VALUE_DEFAULT_MUSIC_VOLUME = 80;
    private final long LOCATIONOBJECT_TEMP = 112233445566L;


    // Request codes
    private final int RC_RESOLUTION_LOCATION = 2;
    /**
     * The ten request codes (2, 4 to 11, and 77) are all different, so a result can be matched
     * back to its request by code alone.
     */
    private final int RC_ENABLE_BT = 4;
    private final int RC_ENABLE_GPS = 5;
    private final int RC_FILESELECTION = 6;
    private final int RC_GOOGLE_SIGNIN = 7;
    private final int RC_GOOGLE_FIT_SIGNIN = 77;
    private final int RC_OPENFILE_1 = 8;
    private final int RC_OPENFILE_2 = 9;
    private final int RC_OPENFILE_3 = 11;
    private final int RC_IMAGE_CAPTURE = 10;


    // Broadcasts
    private final String BROADCAST_FROM_LOC_SERVICE = "com.milenor.runmaster.broadcast.locationservice";
    /**
     * Broadcast action strings, each prefixed with the package name and differing only in the last
     * segment.
     */
    private final String BROADCAST_FROM_BT_SERVICE = "com.milenor.runmaster.broadcast.btservice";
    private final String BROADCAST_FROM_ANT_SERVICE = "com.milenor.runmaster.broadcast.antservice";
    private final String BROADCAST_FROM_MUSIC_SERVICE = "com.milenor.runmaster.broadcast.musicservice";
    private final String BROADCAST_FROM_FRAGMENT = "com.milenor.runmaster.broadcast.fragment";
    private final String BROADCAST_FROM_ACTIVITY = "com.milenor.runmaster.broadcast.activity";
    private final String BROADCAST_FROM_BT_ACTIVITY = "com.milenor.runmaster.broadcast.btactivity";
    private final String BROADCAST_FROM_ANT_ACTIVITY = "com.milenor.runmaster.broadcast.antactivity";
    private final String BROADCAST_FROM_MUSIC_FRAGMENT = "com.milenor.runmaster.broadcast.musicfragment";

    // Keys for saving states
    private final String FLAG_MUSIC_SHUFFLE = "flag_music_shuffle";
    private final String FLAG_MUSIC_REPEAT = "flag_music_repeat";
    private final String VALUE_MUSIC_VOLUME = "value_music_volume";
    private final String PLAYLIST_DB_TAG = "playlist_db_tag";
    private final String FILES_TO_UPLOAD = "upload";
    private final String FLAG_HAS_RATE = "flag_has_rate";
    private final String FLAG_HAS_INFO_READ = "flag_has_inforead";
    private final String FLAG_EXITDIALOG = "flag_exitdialog";
    private final String FLAG_INAPPBILLING = "flag_inappbilling";
    private final String FLAG_BT_CONNECTED = "flag_bt_connected";
    private final String FLAG_GPX_LEAVE = "flag_gpx_leave";
    private final String STRING_BT_DEVICE_NAME = "string_bt_device_name";
    private final String STRING_BT_DEVICE_ADRESS = "string_bt_device_adress";
    private final String STRING_LAST_ANT_DEVICE = "string_last_ant_device_name";
    private final String VALUE_SPINNER1_SELECTION = "value_spinner1_selection";
    private final String VALUE_SPINNER2_SELECTION = "value_spinner2_selection";
    private final String VALUE_SPINNER3_SELECTION = "value_spinner3_selection";
    private final String VALUE_COUNTER_RATE = "value_counter_rate";
    private final String VALUE_MAPS_STYLE = "value_maps_style";
    private final String VALUE_GPX_LEAVE = "value_gpx_leave";
    private final String STRING_ACTIVITY_TYPE = "string_activity_type";
    private final String STRING_ACTIVITY_TYPE_NAME = "string_activity_type_name";
    private final String STRING_ACTIVITY_IMAGE_NAME = "string_activity_image_name";
    private final String STRING_USER_GENDER = "string_user_gender";
    private final String STRING_USER_AGE = "string_user_age";
    private final String STRING_USER_WEIGHT = "string_user_weight";
    private final String STRING_USER_HFREST = "string_user_hfrest";
    private final String STRING_USER_HFMAX = "string_user_hfmax";
    /**
     * The zone keys store under text starting with string_user_zone even though the field names
     * start with VALUE_.
     */
    private final String VALUE_USER_ZONE1 = "string_user_zone1";
    private final String VALUE_USER_ZONE2 = "string_user_zone2";
    private final String VALUE_USER_ZONE3 = "string_user_zone3";
    private final String VALUE_USER_ZONE4 = "string_user_zone4";
    private final String VALUE_USER_ZONE5 = "string_user_zone5";
    private final String FLAG_USER_KAR = "flag_user_kar";
    private final String FLAG_USER_CUS = "flag_user_cus";
    private final String FLAG_APP_FIT = "flag_app_fit";
    private final String FLAG_APP_SCREEN_ON = "flag_app_screen_on";
    private final String FLAG_APP_MAP_NORTH = "flag_app_map_north";
    private final String FLAG_APP_COUNTDOWN = "flag_app_countdown";
    private final String FLAG_APP_LONGCLICK= "flag_app_longclick";
    private final String FLAG_APP_AUTOPAUSE = "flag_app_autopause";
    private final String FLAG_APP_AUTOPAUSE_VIB = "flag_app_autopause_vib";
    private final String FLAG_APP_AUTOPAUSE_SEN = "flag_app_autopause_sen";
    private final String FLAG_APP_KMH = "flag_app_kmh";


    /**
     * Defaults for the user and activity settings; apart from the two String defaults they are
     * ints, whatever the STRING_ prefix in their names suggests.
     */
    private final String STRING_ACTIVITY_TYPE_DEFAULT = "running";
    private final String STRING_ACTIVITY_IMAGE_NAME_DEFAULT = "ic_running";
    private final int STRING_ACTIVITY_TYPE_NAME_DEFAULT = 6;
    private final int STRING_USER_GENDER_DEFAULT = 0;
    private final int STRING_USER_AGE_DEFAULT = 25;
    private final int STRING_USER_WEIGHT_DEFAULT = 70;
    private final int STRING_USER_HFREST_DEFAULT = 60;
    private final int STRING_USER_HFMAX_DEFAULT = 191;



    // Altitude averaging factors
    private final int LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR_START = 4;
    private final int LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR = 10;



    // Location thresholds
    private final float LOCATION_THRESHOLD_SPEED = 0.2f;
    private final float LOCATION_THRESHOLD_ACCURACY_1 = 12f;
    private final float LOCATION_THRESHOLD_ACCURACY_2 = 24f;
    private final int LOCATION_THRESHOLD_AUTOPAUSE_LOW = 1;
    private final int LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM = 3;
    private final int LOCATION_THRESHOLD_AUTOPAUSE_HIGH = 5;
    private final int LOCATION_THRESHOLD_GPX_DISTANCE = 10;
    // NMEA timeout
    private final long LOCATION_TIMEOUT_NMEA = 5000L;



    // Kalman filter values for GPS values
    private final long KAL_GPS_TIME = 1000L;
    // Kalman filter values for NETWORK values
    private final long KAL_NET_TIME = 5000L;
    private final float KAL_GPS_NET_FACTOR = 1f;
    private final long KAL_FILTER_TIME = 5000L;
    private final long KAL_ACCURACY_ERROR = 50L;


    /**
     * Order matters: instance is set first so getInstance works for anything the later steps call,
     * and the database handlers are created before alltimeValues.newValues reads from dblocation.
     */
    public void onCreate() {

        super.onCreate();

        instance = this;

        // Enlarge the cursor window to 100 MB
        try {
            // Reflection writes the private static sCursorWindowSize field of CursorWindow, so
            // cursor windows created afterwards use 100 * 1024 * 1024 = 104857600 bytes and larger
            // rows or result sets fit in one window.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 100 * 1024 * 1024);
        } catch (Exception e) {
            // If the field is missing or not accessible, only the stack trace is printed and
            // startup continues with the platform's default window size.
            e.printStackTrace();
        }


        // The application context is passed so that no activity context is held by the long-lived
        // handler singletons.
        dbdata = DatabaseHandlerData.getInstance(getApplicationContext());
        dblocation = DatabaseHandlerLocation.getInstance(getApplicationContext());
        dbalarm = DatabaseHandlerAlarm.getInstance(getApplicationContext());
        dbmusic = DatabaseHandlerMusic.getInstance(getApplicationContext());
        dbequipment = DatabaseHandlerEquipment.getInstance(getApplicationContext());

        alltimeValues = AlltimeValues.getInstance();
        // Runs synchronously on the main thread, so the all-time values are loaded before onCreate
        // returns and before any activity starts.
        alltimeValues.newValues(dblocation);

        // Firebase, token and billing setup run on a separate thread so they do not delay startup;
        // code that runs right after startup can therefore run before this thread has finished.
        new Thread(new Runnable() {
            public void run() {

                // Initialize Firebase
                FirebaseApp.initializeApp(instance);
                // Turns on Crashlytics crash report collection after the default Firebase app has
                // been initialized on the line above.
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                // Fetch FCM registration token
                getFCMtoken();


                // dbdata was assigned before start() was called, and Thread.start guarantees that
                // writes made before it are visible to the new thread.
                IabHelper iabHelper = new IabHelper(getApplicationContext(), App.this.dbdata);

            }
        }).start();
    }

    /**
     * Asynchronous: returns at once, and the listener runs later when the token request completes.
     * The token is only written to the log, not stored.
     */
    private void getFCMtoken(){

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure a warning with the exception is logged and nothing else
                        // happens; there is no retry.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log it
                         String msg = getString(R.string.msg_token_fmt, token);
                         Log.d(TAG, msg);
                    }
                });
    }

    /**
     * Returns the shared AlltimeValues object itself; callers see the values from the most recent
     * newValues call.
     */
    public AlltimeValues getAlltimeValues() {
        return alltimeValues;
    }


    /**
     * Haversine great-circle distance in metres on a sphere of radius 6.3728E6 m. Altitude is
     * ignored. Example: two points one degree of latitude apart on the same meridian give c =
     * 0.0174533 rad, about 111226 m. The atan2 form stays accurate for the very short steps
     * between fixes. A null from or to location throws.
     */
    public double getDistanceMeter(Location from, Location to) {
        // Return distance in meter

        double lat1 = from.getLatitude();
        double lat2 = to.getLatitude();
        double lon1 = from.getLongitude();
        double lon2 = to.getLongitude();

        // A difference that crosses the 180th meridian still works: from 179 to -179 gives dLon of
        // -358 degrees, and sin(-179 degrees) squared equals sin(1 degree) squared, the same
        // result as a 2 degree step.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                  + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                  * Math.sin(dLon/2) * Math.sin(dLon/2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return c * 6.3728E6;
    }

    /**
     * The five database getters return the handlers assigned in onCreate, or null if called before
     * it.
     */
    public DatabaseHandlerAlarm getdbalarm() {
        return this.dbalarm;
    }

    public DatabaseHandlerData getdbdata() {
        return this.dbdata;
    }

    public DatabaseHandlerEquipment getdbequipment() {
        return this.dbequipment;
    }

    public DatabaseHandlerLocation getdblocation(){
        return this.dblocation;
    }

    public DatabaseHandlerMusic getdbmusic() {
        return this.dbmusic;
    }


    /**
     * Smooths speed by averaging entry index with the one before it. Example: entries 2.0 and 3.0
     * give 2.5. A zero at index returns 0 at once, so a stop is not averaged away. At index 0 the raw
     * value is returned. index must lie in the list, and a null element throws on unboxing.
     */
    public float getspeed(int index, ArrayList<Float> speeds) {

        // The Float is unboxed and compared exactly, so only a stored 0 (or -0) takes this early
        // return; a tiny value such as 0.01 is still averaged.
        if (speeds.get(index) == 0f) {
            return 0f;
        }
        if (index > 0) {
            // A previous entry of zero still counts: entries 0 and 4 give 2.
            return (speeds.get(index) + speeds.get(index-1)) / 2f;
        } else {
            return speeds.get(index);
        }
    }

    /**
     * Reports whether newAlltimeValues has run since the last resetAlltimeValuesChanged1; reading
     * the flag does not clear it.
     */
    public boolean isAlltimeValuesChanged1() {
        return alltimeValuesChanged1;
    }

    public boolean isAlltimeValuesChanged2() {
        return alltimeValuesChanged2;
    }

    public boolean isCountdownActivity() {
        return activityCountdown;
    }

    /**
     * Reloads the all-time values from the location database on the caller's thread, then raises
     * both change flags so that each reader can notice the refresh and clear its own flag.
     */
    public void newAlltimeValues() {
        alltimeValues.newValues(dblocation);
        alltimeValuesChanged1 = true;
        alltimeValuesChanged2 = true;
    }

    /**
     * Uses the device display metrics from the system resources. Divides by densityDpi / 160 and
     * truncates: at 480 dpi the factor is 3, so 300 px gives 100 dp and 301 px also gives 100.
     */
    public int pxToDp(int px) {
        return (int) (px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density
     * 2.625, 3 dp is 7.875, plus 0.5 is 8.375, giving 8.
     */
    public int dpToPx(int dp) {
        try {
            return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        } catch (Exception e) {
            // If the display metrics cannot be read, the dp value is returned unchanged as the
            // pixel count.
            return dp;
        }
    }

    /**
     * Clears only the first flag; the second stays set until resetAlltimeValuesChanged2 is called.
     */
    public void resetAlltimeValuesChanged1() {
        alltimeValuesChanged1 = false;
    }

    public void resetAlltimeValuesChanged2() {
        alltimeValuesChanged2 = false;
    }

    /**
     * Raises the in-memory countdown flag read by isCountdownActivity; it stays set until
     * stopCountdownActivity is called.
     */
    public void startCountdownActivity() {
        activityCountdown = true;
    }

    public void stopCountdownActivity() {
        activityCountdown = false;
    }


    /**
     * The getters from here on return the constants declared above unchanged; they are the only
     * way other classes can read them.
     */
    public String get_APP_NAME() {
        return this.APP_NAME;
    }
    public String get_PACKAGE_NAME() {
        return this.PACKAGE_NAME;
    }
    public String get_NOTI_CHANNEL_ID() {
        return this.NOTI_CHANNEL_ID;
    }
    /**
     * The two tile URL getters return full templates with the placeholders still unfilled, so the
     * caller must substitute zoom and tile numbers itself.
     */
    public String get_OSM_URL_OPENCYCLE_OUTDOOR() {
        return this.OSM_URL_OPENCYCLE_OUTDOOR;
    }
    public String get_OSM_URL_OPENCYCLE_TRANSPORT_DARK() {
        return this.OSM_URL_OPENCYCLE_TRANSPORT_DARK;
    }
    public String get_STRING_GPX_FILE() {
        return this.STRING_GPX_FILE;
    }
    public int get_NOTI_ID() {
        return this.NOTI_ID;
    }
    public int get_VALUE_DEFAULT_MUSIC_VOLUME() {
        return this.VALUE_DEFAULT_MUSIC_VOLUME;
    }
    public long get_LOCATIONOBJECT_TEMP() {
        return this.LOCATIONOBJECT_TEMP;
    }
    public int get_RC_RESOLUTION_LOCATION() {
        return this.RC_RESOLUTION_LOCATION;
    }
    public int get_RC_ENABLE_BT() {
        return this.RC_ENABLE_BT;
    }
    public int get_RC_ENABLE_GPS() {
        return this.RC_ENABLE_GPS;
    }
    public int get_RC_FILESELECTION() {
        return this.RC_FILESELECTION;
    }
    public int get_RC_GOOGLE_SIGNIN() {
        return this.RC_GOOGLE_SIGNIN;
    }
    /**
     * Request code getters; the values they return are the distinct codes listed in the fields
     * above.
     */
    public int get_RC_GOOGLE_FIT_SIGNIN() { return this.RC_GOOGLE_FIT_SIGNIN; }
    public int get_RC_OPENFILE_1() {
        return this.RC_OPENFILE_1;
    }
    public int get_RC_OPENFILE_2() {
        return this.RC_OPENFILE_2;
    }
    public int get_RC_OPENFILE_3() {
        return this.RC_OPENFILE_3;
    }
    public int get_RC_IMAGE_CAPTURE() {
        return this.RC_IMAGE_CAPTURE;
    }
    /**
     * Broadcast action getters, each returning the package-prefixed action string declared in the
     * fields above.
     */
    public String get_BROADCAST_FROM_LOC_SERVICE() {
        return this.BROADCAST_FROM_LOC_SERVICE;
    }
    public String get_BROADCAST_FROM_BT_SERVICE() {
        return this.BROADCAST_FROM_BT_SERVICE;
    }
    public String get_BROADCAST_FROM_ANT_SERVICE() {
        return this.BROADCAST_FROM_ANT_SERVICE;
    }
    public String get_BROADCAST_FROM_MUSIC_SERVICE() {
        return this.BROADCAST_FROM_MUSIC_SERVICE;
    }
    public String get_BROADCAST_FROM_FRAGMENT() {
        return this.BROADCAST_FROM_FRAGMENT;
    }
    public String get_BROADCAST_FROM_ACTIVITY() {
        return this.BROADCAST_FROM_ACTIVITY;
    }
    public String get_BROADCAST_FROM_BT_ACTIVITY() {
        return this.BROADCAST_FROM_BT_ACTIVITY;
    }
    public String get_BROADCAST_FROM_ANT_ACTIVITY() {
        return this.BROADCAST_FROM_ANT_ACTIVITY;
    }
    public String get_BROADCAST_FROM_MUSIC_FRAGMENT() {
        return this.BROADCAST_FROM_MUSIC_FRAGMENT;
    }
    /**
     * Settings key getters; each returns the stored key text, not the value saved under that key.
     */
    public String get_FLAG_MUSIC_SHUFFLE() {
        return this.FLAG_MUSIC_SHUFFLE;
    }
    public String get_FLAG_MUSIC_REPEAT() {
        return this.FLAG_MUSIC_REPEAT;
    }
    public String get_VALUE_MUSIC_VOLUME() {
        return this.VALUE_MUSIC_VOLUME;
    }
    public String get_PLAYLIST_DB_TAG() {
        return this.PLAYLIST_DB_TAG;
    }
    public String get_FILES_TO_UPLOAD() {
        return this.FILES_TO_UPLOAD;
    }
    public String get_FLAG_HAS_RATE() {
        return this.FLAG_HAS_RATE;
    }
    public String get_FLAG_HAS_INFO_READ() {
        return this.FLAG_HAS_INFO_READ;
    }
    public String get_FLAG_EXITDIALOG() {
        return this.FLAG_EXITDIALOG;
    }
    public String get_FLAG_INAPPBILLING() {
        return this.FLAG_INAPPBILLING;
    }
    public String get_FLAG_BT_CONNECTED() {
        return this.FLAG_BT_CONNECTED;
    }
    public String get_FLAG_GPX_LEAVE() {
        return this.FLAG_GPX_LEAVE;
    }
    public String get_STRING_BT_DEVICE_NAME() {
        return this.STRING_BT_DEVICE_NAME;
    }
    public String get_STRING_BT_DEVICE_ADRESS() {
        return this.STRING_BT_DEVICE_ADRESS;
    }
    public String get_STRING_LAST_ANT_DEVICE() {
        return this.STRING_LAST_ANT_DEVICE;
    }
    public String get_VALUE_SPINNER1_SELECTION() {
        return this.VALUE_SPINNER1_SELECTION;
    }
    public String get_VALUE_SPINNER2_SELECTION() {
        return this.VALUE_SPINNER2_SELECTION;
    }
    public String get_VALUE_SPINNER3_SELECTION() {
        return this.VALUE_SPINNER3_SELECTION;
    }
    public String get_VALUE_COUNTER_RATE() {
        return this.VALUE_COUNTER_RATE;
    }
    public String get_VALUE_MAPS_STYLE() {
        return this.VALUE_MAPS_STYLE;
    }
    public String get_VALUE_GPX_LEAVE() {
        return this.VALUE_GPX_LEAVE;
    }
    public String get_STRING_ACTIVITY_TYPE() {
        return this.STRING_ACTIVITY_TYPE;
    }
    public String get_STRING_ACTIVITY_TYPE_NAME() {
        return this.STRING_ACTIVITY_TYPE_NAME;
    }
    public String get_STRING_ACTIVITY_IMAGE_NAME() {
        return this.STRING_ACTIVITY_IMAGE_NAME;
    }
    public String get_STRING_USER_GENDER() {
        return this.STRING_USER_GENDER;
    }
    public String get_STRING_USER_AGE() {
        return this.STRING_USER_AGE;
    }
    public String get_STRING_USER_WEIGHT() {
        return this.STRING_USER_WEIGHT;
    }
    public String get_STRING_USER_HFREST() {
        return this.STRING_USER_HFREST;
    }
    public String get_STRING_USER_HFMAX() {
        return this.STRING_USER_HFMAX;
    }
    /**
     * Returns the key text string_user_zone1, not a zone value.
     */
    public String get_VALUE_USER_ZONE1() {
        return this.VALUE_USER_ZONE1;
    }
    public String get_VALUE_USER_ZONE2() {
        return this.VALUE_USER_ZONE2;
    }
    public String get_VALUE_USER_ZONE3() {
        return this.VALUE_USER_ZONE3;
    }
    public String get_VALUE_USER_ZONE4() {
        return this.VALUE_USER_ZONE4;
    }
    public String get_VALUE_USER_ZONE5() {
        return this.VALUE_USER_ZONE5;
    }
    public String get_FLAG_USER_KAR() {
        return this.FLAG_USER_KAR;
    }
    public String get_FLAG_USER_CUS() {
        return this.FLAG_USER_CUS;
    }
    public String get_FLAG_APP_FIT() {
        return this.FLAG_APP_FIT;
    }
    public String get_FLAG_APP_SCREEN_ON() {
        return this.FLAG_APP_SCREEN_ON;
    }
    public String get_FLAG_APP_MAP_NORTH() {
        return this.FLAG_APP_MAP_NORTH;
    }
    public String get_FLAG_APP_COUNTDOWN() {
        return this.FLAG_APP_COUNTDOWN;
    }
    public String get_FLAG_APP_LONGCLICK() {
        return this.FLAG_APP_LONGCLICK;
    }
    public String get_FLAG_APP_AUTOPAUSE() {
        return this.FLAG_APP_AUTOPAUSE;
    }
    public String get_FLAG_APP_AUTOPAUSE_VIB() {
        return this.FLAG_APP_AUTOPAUSE_VIB;
    }
    public String get_FLAG_APP_AUTOPAUSE_SEN() {
        return this.FLAG_APP_AUTOPAUSE_SEN;
    }
    public String get_FLAG_APP_KMH() { return this.FLAG_APP_KMH;  }
    /**
     * Default value getters, used where a saved setting has no value yet.
     */
    public String get_STRING_ACTIVITY_TYPE_DEFAULT() {
        return this.STRING_ACTIVITY_TYPE_DEFAULT;
    }
    public String get_STRING_ACTIVITY_IMAGE_NAME_DEFAULT() {
        return this.STRING_ACTIVITY_IMAGE_NAME_DEFAULT;
    }
    /**
     * Returns the int 6, not a String, despite the STRING_ prefix.
     */
    public int get_STRING_ACTIVITY_TYPE_NAME_DEFAULT() {
        return this.STRING_ACTIVITY_TYPE_NAME_DEFAULT;
    }
    public int get_STRING_USER_GENDER_DEFAULT() {
        return this.STRING_USER_GENDER_DEFAULT;
    }
    public int get_STRING_USER_AGE_DEFAULT() {
        return this.STRING_USER_AGE_DEFAULT;
    }
    public int get_STRING_USER_WEIGHT_DEFAULT() {
        return this.STRING_USER_WEIGHT_DEFAULT;
    }
    public int get_STRING_USER_HFREST_DEFAULT() {
        return this.STRING_USER_HFREST_DEFAULT;
    }
    public int get_STRING_USER_HFMAX_DEFAULT() {
        return this.STRING_USER_HFMAX_DEFAULT;
    }
    /**
     * The altitude averaging factors are 4 for the start value and 10 for the regular value.
     */
    public int get_LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR_START() { return this.LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR_START; }
    public int get_LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR() { return this.LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR; }
    public float get_LOCATION_THRESHOLD_SPEED() {
        return this.LOCATION_THRESHOLD_SPEED;
    }
    /**
     * Accuracy thresholds of 12 and 24 are returned as floats.
     */
    public float get_LOCATION_THRESHOLD_ACCURACY_1() { return this.LOCATION_THRESHOLD_ACCURACY_1; }
    public float get_LOCATION_THRESHOLD_ACCURACY_2() {
        return this.LOCATION_THRESHOLD_ACCURACY_2;
    }
    /**
     * Autopause thresholds returned here are 1, 3 and 5, in rising order.
     */
    public int get_LOCATION_THRESHOLD_AUTOPAUSE_LOW() { return this.LOCATION_THRESHOLD_AUTOPAUSE_LOW; }
    public int get_LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM() {
        return this.LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM;
    }
    public int get_LOCATION_THRESHOLD_AUTOPAUSE_HIGH() { return this.LOCATION_THRESHOLD_AUTOPAUSE_HIGH; }
    public int get_LOCATION_THRESHOLD_GPX_DISTANCE() { return this.LOCATION_THRESHOLD_GPX_DISTANCE; }
    public long get_LOCATION_TIMEOUT_NMEA() { return this.LOCATION_TIMEOUT_NMEA; }
    /**
     * Filter timing getters: GPS 1000, network 5000 and filter 5000, with a GPS to network factor
     * of 1.
     */
    public long get_KAL_GPS_TIME() { return this.KAL_GPS_TIME; }
    public long get_KAL_NET_TIME() { return this.KAL_NET_TIME; }
    public float get_KAL_GPS_NET_FACTOR() { return this.KAL_GPS_NET_FACTOR; }
    public long get_KAL_FILTER_TIME() { return this.KAL_FILTER_TIME; }
    /**
     * Last getter; it returns the filter accuracy error constant of 50 as a long.
     */
    public long get_KAL_ACCURACY_ERROR() { return this.KAL_ACCURACY_ERROR; }
}
