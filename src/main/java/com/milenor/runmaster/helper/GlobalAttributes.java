/*
 * Gathers the app's shared constants in one place, so other classes refer to a name instead of
 * repeating literal text or numbers. The groups are key strings for flags, strings and values,
 * their defaults, broadcast action names, location filtering thresholds, request codes,
 * notification channel and id values, service and connection state codes, map tile templates with
 * style strings, and a prebuilt array of intents. Members are read directly through the class, and
 * the one instance field is private, so nothing here needs creating or calling in any order. Other
 * code stores or matches each constant's text or number, not its Java name.
 */
package com.milenor.runmaster.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

// contains all relevant parameters and values
public class GlobalAttributes {

    // all flags
    public static final String FLAG_INAPPBILLING = "flag_inappbilling";
    /**
     * The flag keys here are lowercase strings that mostly mirror their constant names; each text
     * must stay unique, since two flags with the same text could not be told apart by code that
     * matches on it.
     */
    public static final String FLAG_APP_NIGHT = "flag_app_night";
    public static final String FLAG_APP_FIT = "flag_app_fit";
    public static final String FLAG_APP_MAP_NORTH = "flag_app_map_north";
    public static final String FLAG_USER_KAR = "flag_user_kar";
    public static final String FLAG_USER_CUS = "flag_user_cus";
    public static final String FLAG_APP_LONGCLICK = "flag_app_longclick";
    public static final String FLAG_APP_KMH = "flag_app_kmh";
    public static final String FLAG_APP_COUNTDOWN = "flag_app_countdown";
    public static final String FLAG_APP_SCREEN_ON = "flag_app_screen_on";
    public static final String FLAG_APP_AUTOPAUSE = "flag_app_autopause";
    public static final String FLAG_APP_AUTOPAUSE_SEN = "flag_app_autopause_sen";
    public static final String FLAG_APP_AUTOPAUSE_VIB = "flag_app_autopause_vib";
    public static final String FLAG_HAS_INFO_READ = "flag_has_inforead";
    public static final String FLAG_HAS_RATE = "flag_has_rate";
    public static final String FLAG_IS_COUNTDOWNACTIVITY = "flag_is_countdownactivity";
    public static final String FLAG_FGS_ISRUNNING = "flag_fgs_isrunning";
    public static final String FLAG_VOICE_TIME = "flag_voice_time";
    public static final String FLAG_VOICE_SPEED = "flag_voice_speed";
    public static final String FLAG_VOICE_DISTANCE = "flag_voice_distance";
    /**
     * The constant name is missing a t that its text has: the value spells heartrate in full, so
     * code must use the name as spelled here.
     */
    public static final String FLAG_VOICE_HEARRATE = "flag_voice_heartrate";
    public static final String FLAG_VOICE_ENABLE = "flag_voice_enable";
    public static final String FLAG_BT_CONNECTED = "flag_bt_connected";
    public static final String FLAG_MUSIC_REPEAT = "flag_music_repeat";
    public static final String FLAG_MUSIC_SHUFFLE = "flag_music_shuffle";

    // exit Dialog
    public static final String FLAG_EXITDIALOG = "flag_exitdialog";
    public static final String FLAG_SETTINGS_CHANGED = "flag_settings_changed";

    // gpx
    public static final String FLAG_GPX_LEAVE = "flag_gpx_leave";

    // all strings
    public static final String STRING_BT_DEVICE_NAME = "string_bt_device_name";
    public static final String STRING_BT_DEVICE_ADRESS = "string_bt_device_adress";
    /**
     * The text ends in _name although the constant name does not; any code that matches on the
     * text needs the full value.
     */
    public static final String STRING_LAST_ANT_DEVICE = "string_last_ant_device_name";
    public static final String STRING_USER_AGE = "string_user_age";
    public static final String STRING_USER_HEIGHT = "string_user_height";
    /**
     * The text is string_user_weight1, not the constant name in lower case like its neighbours, so
     * anything that matches on the text must use that exact value.
     */
    public static final String STRING_USER_WEIGHT = "string_user_weight1";
    public static final String STRING_USER_GENDER = "string_user_gender";
    public static final String STRING_USER_HFREST = "string_user_hfrest";
    public static final String STRING_USER_HFMAX = "string_user_hfmax";
    public static final String STRING_GPX_FILE = "string_gpx_file";
    public static final String STRING_ACTIVITY_IMAGE_NAME = "string_activity_image_name";
    public static final String STRING_ACTIVITY_TYPE = "string_activity_type";
    public static final String STRING_ACTIVITY_TYPE_NAME = "string_activity_type_name";

    // values
    public static final String VALUE_USER_ZONE1 = "string_user_zone1";
    /**
     * The five zone keys have a string_ prefix in their text despite the VALUE_ prefix on their
     * names, and they differ only in the final digit, 1 through 5.
     */
    public static final String VALUE_USER_ZONE2 = "string_user_zone2";
    public static final String VALUE_USER_ZONE3 = "string_user_zone3";
    public static final String VALUE_USER_ZONE4 = "string_user_zone4";
    public static final String VALUE_USER_ZONE5 = "string_user_zone5";

    /**
     * Large and small padding are two separate keys, so each can be read or changed without
     * affecting the other.
     */
    public static final String VALUE_MAPVIEW_PADDING_LARGE = "value_mapview_padding_large";
    public static final String VALUE_MAPVIEW_PADDING_SMALL = "value_mapview_padding_small";

    /**
     * The text is value_gpx_leave, close to FLAG_GPX_LEAVE's flag_gpx_leave but not equal to it,
     * so the two keys never collide.
     */
    public static final String VALUE_GPX_MAX_DISTANCE = "value_gpx_leave";
    public static final String VALUE_COUNTER_RATE = "value_counter_rate";

    /**
     * The three spinner keys differ only by their digit, one key per spinner.
     */
    public static final String VALUE_SPINNER1_SELECTION = "value_spinner1_selection";
    public static final String VALUE_SPINNER2_SELECTION = "value_spinner2_selection";
    public static final String VALUE_SPINNER3_SELECTION = "value_spinner3_selection";

    public static final String VALUE_MUSIC_VOLUME = "value_music_volume";
    /**
     * There is one NP key for each of the voice flags for time, speed, heart rate and distance
     * declared earlier.
     */
    public static final String VALUE_VOICE_NP_TIME = "value_voice_np_time";
    public static final String VALUE_VOICE_NP_SPEED = "value_voice_np_speed";
    public static final String VALUE_VOICE_NP_HEARTRATE = "value_voice_np_heartrate";
    public static final String VALUE_VOICE_NP_DISTANCE = "value_voice_np_distance";

    public static final String VALUE_MAPS_STYLE = "value_maps_style";


    //defaults
    public static final int STRING_USER_AGE_DEFAULT = 25;
    /**
     * Most defaults are ints even though their names start with STRING_, and each pairs with the
     * key of the same base name; for example the age default 25 belongs to STRING_USER_AGE and
     * this 175 belongs to STRING_USER_HEIGHT.
     */
    public static final int STRING_USER_HEIGHT_DEFAULT = 175;
    public static final int STRING_USER_WEIGHT_DEFAULT = 70;
    public static final int STRING_USER_GENDER_DEFAULT = 0;
    public static final int STRING_USER_HFREST_DEFAULT = 60;
    public static final int STRING_USER_HFMAX_DEFAULT = 191;
    /**
     * This default is an int, while the default for the related type key on the next line is the
     * text running, so a default's type can differ between keys of the same family.
     */
    public static final int STRING_ACTIVITY_TYPE_NAME_DEFAULT = 7;
    public static final String STRING_ACTIVITY_TYPE_DEFAULT = "running";
    public static final String STRING_ACTIVITY_IMAGE_NAME_DEFAULT = "ic_running";
    /**
     * This is an int default for the key VALUE_MUSIC_VOLUME; unlike the defaults above, its name
     * puts VALUE_DEFAULT first.
     */
    public static final int VALUE_DEFAULT_MUSIC_VOLUME = 80;


    // Broadcast from Activity / Service
    public static final String BROADCAST_FROM_ACTIVITY = "com.milenor.runmaster.broadcast.activity";
    /**
     * Each action is the package name, then .broadcast., then a suffix naming the sender, and all
     * nine values differ, so a receiver can tell the sending component apart by the action alone.
     */
    public static final String BROADCAST_FROM_BT_ACTIVITY = "com.milenor.runmaster.broadcast.btactivity";
    public static final String BROADCAST_FROM_ANT_ACTIVITY = "com.milenor.runmaster.broadcast.antactivity";
    public static final String BROADCAST_FROM_MUSIC_SERVICE = "com.milenor.runmaster.broadcast.musicservice";
    public static final String BROADCAST_FROM_BT_SERVICE = "com.milenor.runmaster.broadcast.btservice";
    public static final String BROADCAST_FROM_ANT_SERVICE = "com.milenor.runmaster.broadcast.antservice";
    public static final String BROADCAST_FROM_MUSIC_FRAGMENT = "com.milenor.runmaster.broadcast.musicfragment";
    public static final String BROADCAST_FROM_FRAGMENT = "com.milenor.runmaster.broadcast.fragment";
    public static final String BROADCAST_FROM_LOC_SERVICE = "com.milenor.runmaster.broadcast.locationservice";



    // Playlink Database Strings
    public static final String PLAYLIST_DB_TAG = "playlist_db_tag";
    /**
     * The playlist tags are three distinct texts, so the database, the active playlist and the
     * list entry never share a tag.
     */
    public static final String PLAYLIST_ACTIVE_TAG = "playlist_active_tag";
    public static final String PLAYLIST_LIST_DB_TAG = "playlist_list_db_tag";

    /**
     * Start and stop use different texts, so a handler can tell the two download commands apart by
     * comparing strings.
     */
    public static final String SERVICE_DOWNLOAD_START = "service_download_start";
    public static final String SERVICE_DOWNLOAD_STOP = "service_download_stop";
    public static final String FILES_TO_UPLOAD = "upload";

    // Location
    private final float KAL_GPS_NET_FACTOR = 1.0f; // weighting factor GPS / network for the Kalman filter
    public static final long KAL_ACCURACY_ERROR = 96; // accuracy bad, take more lenient value
    /**
     * Times in this block are in milliseconds, so 1000 is one second and 2000 is two seconds.
     */
    public static final long KAL_GPS_TIME = 1000; // more then 1 second value1
    public static final long KAL_NET_TIME = 2000; // more then 2 seconds value2
    /**
     * 5000 ms is five seconds, the same span as LOCATION_TIMEOUT_NMEA below.
     */
    public static final long KAL_FILTER_TIME = 5000;
    public static final long LOCATION_FASTEST_INTERVAL_TIME = 1000; // one second
    public static final long LOCATION_TIMEOUT_NMEA = 5000; // timeout on no new NMEA data

    public static final float LOCATION_THRESHOLD_ACCU_DISTANCE_CALC = 1.1f; // Factor for determine valid distance between two points in correlation to resulting maximum-distance
    /**
     * The three accuracy limits rise from 12 to 32 to 500, so a fix reporting 20 is within only
     * the second and third limits, and one reporting 600 is within none of them.
     */
    public static final float LOCATION_THRESHOLD_ACCURACY_1 = 12f; // max standard-deviation to calc new distance
    public static final float LOCATION_THRESHOLD_ACCURACY_2 = 32f; // max standard-deviation to calc new distance, less counting
    public static final float LOCATION_THRESHOLD_ACCURACY_3 = 500f; // max standard-deviation to no new distance (until better signal)

    public static final float LOCATION_THRESHOLD_NO_SPEED = 0.3f; // below this speed ist 0 bzw. no new location
    public static final int LOCATION_SMALLEST_DISPLACEMENT = 5; // distance in meter beetween updates in realtime
    /**
     * At 6 m this distance is one meter above the 5 m update spacing on the line before.
     */
    public static final int LOCATION_THRESHOLD_DISTANCE_CALC = 6; // distance passed to calculate new values
    public static final int LOCATION_THRESHOLD_GPX_DISTANCE = 10; // 10 meters deviation

    public static final int LOCATION_THRESHOLD_AUTOPAUSE_LOW = 1; // level 1: sensitive
    public static final int LOCATION_THRESHOLD_AUTOPAUSE_MEDIUM = 3; // level 2: moderate
    public static final int LOCATION_THRESHOLD_AUTOPAUSE_HIGH = 5; // level 3: less sensitive

    /**
     * The L suffix is required because 112233445566 exceeds the int maximum of about 2.1 billion,
     * so the literal would not compile without it.
     */
    public static final long LOCATIONOBJECT_TEMP_ID = 112233445566L; // temp id

    public static final float LOCATIONOBJECT_DISTANCE_THRESHOLD_ELEVATION_CALCULATION = 48; // min 48 meter distance
    public static final float LOCATIONOBJECT_THRESHOLD_ELEVATION_CALCULATION = 1.5f;
    public static final float LOCATIONOBJECT_REDUCTION_ELEVATION_FACTOR = 0.85f;
    /**
     * 30000 ms is 30 seconds; this is an int, not a long like the earlier times, and Java widens
     * it automatically when it is compared with a long timestamp.
     */
    public static final int LOCATIONOBJECT_TIME_THRESHOLD_ELEVATION_CALCULATION = 30000; // in ms: calculate only if last update is not older than...

    public static final int LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR_START = 2; // averaging altitude
    public static final int LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR = 12; // averaging altitude

    public static final String PROCESS_NAME = "locationManagerService"; // background process

    //permits, return constants
    public static final int RC_GOOGLE_FIT_SIGNIN = 77;
    /**
     * The request codes 77, 2, 4, 5 and 11 are all different, so a result handler can tell each
     * request apart by its code alone.
     */
    public static final int RC_RESOLUTION_LOCATION = 2;
    public static final int RC_ENABLE_BT = 4;
    public static final int RC_ENABLE_GPS = 5;
    public static final int RC_OPENFILE_3 = 11;

    /**
     * The broadcast actions above write this prefix out as literal text instead of using this
     * constant, so changing the package name means editing both places.
     */
    public static final String PACKAGE_NAME = "com.milenor.runmaster";
    public static final String APP_NAME =  "runmaster";

    //Notifications
    public static final String NOTI_CHANNEL_ID0 = PACKAGE_NAME+".location";
    /**
     * Channel ids add a suffix to PACKAGE_NAME, so this one is com.milenor.runmaster.download and
     * the location channel above it is com.milenor.runmaster.location.
     */
    public static final String NOTI_CHANNEL_ID1 = PACKAGE_NAME+".download";
    public static final String NOTI_CHANNEL_ID2 = PACKAGE_NAME+".alarm";
    public static final String NOTI_CHANNEL_ID3 = PACKAGE_NAME+".info";
    /**
     * APP_NAME in upper case is RUNMASTER, so this name reads RUNMASTER WORKOUT; because
     * toUpperCase is a method call, the value is worked out once when the class loads, not at
     * compile time.
     */
    public static final String NOTI_CHANNEL_ID0_NAME = APP_NAME.toUpperCase()+" WORKOUT";
    public static final String NOTI_CHANNEL_ID1_NAME = APP_NAME.toUpperCase()+" DOWNLOAD";
    public static final String NOTI_CHANNEL_ID2_NAME = APP_NAME.toUpperCase()+" ALARM";
    public static final String NOTI_CHANNEL_ID3_NAME = APP_NAME.toUpperCase()+" EQUIPMENT INFO";

    /**
     * The two notification ids differ, 200279 and 2002791, so notifications posted under them do
     * not replace each other.
     */
    public static final int NOTI_ID = 200279;
    public static final int NOTI_ID1 = 2002791;

    //service controlling
    public static final int SERVICE_STATE_STOP = 0;
    /**
     * The service states are five consecutive ints from 0 (stop) to 4 (save), and each must stay
     * distinct for comparisons to work.
     */
    public static final int SERVICE_STATE_START = 1;
    public static final int SERVICE_STATE_PAUSE = 2;
    public static final int SERVICE_STATE_EXIT = 3;
    public static final int SERVICE_STATE_SAVE = 4;

    // Bluetooth
    public static final int STATE_ERROR = -1;
    /**
     * The connection states run from -1 for an error, through 0 for disconnected, up to 3 for
     * connected.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_DISCONNECTING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // map style
    public static final String MAP_URL_TERRAIN =  "https://mt1.google.com/vt/lyrs=p&x={x}&y={y}&z={z}&scale=4&apistyle=";
    /**
     * In these templates, {x}, {y} and {z} are placeholders for the tile column, row and zoom that
     * must be filled in before any request; the three templates differ only in the lyrs letter,
     * and each ends with an empty apistyle parameter.
     */
    public static final String MAP_URL_NORMAL = "https://mt1.google.com/vt/lyrs=m&x={x}&y={y}&z={z}&scale=4&apistyle=";
    public static final String MAP_URL_SATELLITE = "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}&scale=4&apistyle=";

    /**
     * These tags are short names for the three tile templates above, in the same order: terrain,
     * normal, satellite.
     */
    public static final String MAP_URL_TERRAIN_TAG = "terrain";
    public static final String MAP_URL_NORMAL_TAG = "normal";
    public static final String MAP_URL_SATELLITE_TAG = "satellite";

    // map open topo
    public static final String OSM_URL_OPENCYCLE_OUTDOOR = "https://{s}.tile.thunderforest.com/outdoors/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY";
    /**
     * In these templates, {s} marks a server subdomain and {z}/{x}/{y} mark the zoom and tile
     * coordinates; all must be replaced before a tile is fetched.
     */
    public static final String OSM_URL_OPENCYCLE_CYCLE = "https://{s}.tile.thunderforest.com/cycle/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_CYCLE_API_KEY";
    public static final String OSM_URL_OPENCYCLE_TRANSPORT_DARK = "https://{s}.tile.thunderforest.com/transport-dark/{z}/{x}/{y}@2x.png?apikey=YOUR_THUNDERFOREST_API_KEY";

    /**
     * Only two of the three templates above have a tag here: outdoor and transport.
     */
    public static final String OSM_URL_OPENCYCLE_OUTDOOR_TAG = "outdoor";
    public static final String OSM_URL_OPENCYCLE_TRANSPORT_DARK_TAG = "transport";

    // map style google
    public static final String MAP_URL_STYLE_BASE = "s.t:2|s.e:l|p.v:off";
    /**
     * Built as one string of comma-joined rules, where each rule is a pipe-separated list of
     * key:value pairs; every piece except the last must end in a comma, or two rules would run
     * together.
     */
    public static final String MAP_URL_STYLE_RETRO = "s.t:1|s.e:l|p.v:off," +
            "s.t:17|s.e:l|p.v:off," +
            "s.t:18|s.e:l|p.v:off," +
            "s.t:19|s.e:l|p.v:off," +
            "s.t:20|s.e:l|p.v:off," +
            "s.t:1|s.e:g.s|p.c:#555555|p.l:20|p.w:1.0," +
            "s.t:5|s.e:g.f|p.c:#c0c0c0," +
            "s.t:5|s.e:l|p.v:off," +
            "s.t:2|s.e:g.f|p.c:#8cd9c9," +
            "s.t:2|s.e:l|p.v:off," +
            "s.t:3|s.e:g.s|p.c:#555555|p.l:17|p.w:1.0," +
            "s.t:3|s.e:g.f|p.c:#e8eaed," +
            "s.t:3|s.e:l|p.v:off," +
            "s.t:4|s.e:g.f|p.c:#e8eaed," +
            "s.t:4|s.e:l.t.f|p.c:#000000," +
            "s.t:6|s.e:g.f|p.c:#660f5e9c," +
            "s.t:6|s.e:l|p.v:off";

    /**
     * This tag goes with the retro style string on the line before.
     */
    public static final String MAP_URL_RETRO_TAG = "retro";


    /**
     * Written in the same rule format as the retro string; since every part is a literal, Java
     * joins them into one compile-time constant.
     */
    public static final String MAP_URL_STYLE_DARK = "s.t:0|s.e:l|p.v:on," +
            "s.t:0|s.e:l.t.f|p.s:36|p.c:#000000|p.l:40," +
            "s.t:0|s.e:l.t.s|p.v:on|p.c:#000000|p.l:16," +
            "s.t:0|s.e:l.i|p.v:off," +
            "s.t:1|s.e:g.f|p.c:#000000|p.l:20," +
            "s.t:1|s.e:g.s|p.c:#000000|p.l:17|p.w:1.2," +
            "s.t:17|s.e:l.t.f|p.c:#e5c163," +
            "s.t:19|s.e:l.t.f|p.c:#c4c4c4," +
            "s.t:20|s.e:l.t.f|p.c:#e5c163," +
            "s.t:5|s.e:g|p.c:#000000|p.l:20," +
            "s.t:2|s.e:g|p.c:#000000|p.l:21|p.v:on," +
            "s.t:33|s.e:g|p.v:off," +
            "s.t:49|s.e:g.f|p.c:#e5c163|p.l:0," +
            "s.t:49|s.e:g.s|p.c:#e5c163|p.v:off," +
            "s.t:49|s.e:l.t.f|p.c:#ffffff," +
            "s.t:49|s.e:l.t.s|p.c:#2c2c2c," +
            "s.t:50|s.e:g|p.c:#000000|p.l:18," +
            "s.t:50|s.e:g.f|p.c:#575757," +
            "s.t:50|s.e:l.t.f|p.c:#ffffff," +
            "s.t:50|s.e:l.t.s|p.c:#2c2c2c," +
            "s.t:51|s.e:g|p.c:#575757|p.l:16," +
            "s.t:51|s.e:l.t.f|p.c:#999999," +
            "s.t:4|s.e:g|p.c:#111111|p.l:19," +
            "s.t:6|s.e:g|p.c:#333333|p.l:17";

    /**
     * This tag goes with the dark style string on the line before.
     */
    public static final String MAP_URL_DARK_TAG = "dark";

    /**
     * Each entry is an explicit intent that targets a component by package and class name, and one
     * of them also carries a data Uri. The array and its Intent objects are created once, when the
     * class loads, and are shared by every caller, so changing one entry changes it for everyone.
     * Starting an entry whose component does not exist on the device throws
     * ActivityNotFoundException, so an entry must be resolved before it is started.
     */
    public static final Intent[] POWERMANAGER_INTENTS = {
        new Intent().setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")),
        new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity")),
        new Intent().setComponent(new ComponentName("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity")).setData(Uri.parse("mobilemanager://function/entry/AutoStart")),
        new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
        new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity")),
        new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")),
        new Intent().setComponent(new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity")),
        new Intent().setComponent(new ComponentName("com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity")),
        new Intent().setComponent(new ComponentName("com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity")),
        new Intent().setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
        new Intent().setComponent(new ComponentName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
        new Intent().setComponent(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
        new Intent().setComponent(new ComponentName("com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity")),
        new Intent().setComponent(new ComponentName("com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity")),
        new Intent().setComponent(new ComponentName("com.htc.pitroad",
                "com.htc.pitroad.landingpage.activity.LandingPageActivity")),
        new Intent().setComponent(new ComponentName("com.asus.mobilemanager",
                "com.asus.mobilemanager.entry.FunctionActivity")),
        new Intent().setComponent(new ComponentName("com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity")),
        new Intent().setComponent(new ComponentName("com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")),
        new Intent().setComponent(new ComponentName("com.meizu.safe",
                "com.meizu.safe.security.SHOW_APPSEC")),
        new Intent().setComponent(new ComponentName("com.transsion.phonemanager",
                "com.itel.autobootmanager.activity.AutoBootMgrActivity"))
    };
}
