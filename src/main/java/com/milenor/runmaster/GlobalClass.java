/*
 * Acts as the application object. On start it opens five database handlers, applies the saved
 * night-mode setting, starts Firebase, Crashlytics and App Check, and enlarges the cursor window
 * size by reflection, while getters hand the handlers and an AlltimeValues cache to the rest of
 * the app. executeAppIntegrity starts a chain of asynchronous steps on a background thread:
 * prepareIntegrityProvider warms up a token provider, its success listener calls
 * getIntegrityToken, and that success listener calls decodeIntegrityToken, which asks the Play
 * Integrity API on a new thread to decode the token and logs the three verdict checks.
 * executeIABsetup queries in-app purchases and writes the owned-product flag into the data
 * database. newDBValues must run before dataChanged1, dataChanged2 or isTaskisrunning, because
 * only it creates alltimeValues.
 */
package com.milenor.runmaster;

import R3.d_2;
import R3.p;
import R3.r_2;
import R3.v_2;
import R3.x_2;
import R3.y_2;
import R3.z_2;

import W3.t_2;

import Y3.a_2;

import Z3.s_2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.CursorWindow;
import android.util.Base64;
import android.util.Log;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.playintegrity.v1.PlayIntegrity;
import com.google.api.services.playintegrity.v1.PlayIntegrityRequestInitializer;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.AlltimeValues;
import com.milenor.runmaster.iab.IabHelperCallback;
import com.milenor.runmaster.iab.IabHelper_V6;
import com.milenor.runmaster.service.LocationManagerService;

import g.n_2;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import n3.c_2;
import n3.e_2;
import n3.g_2;
import n3.h;
import n3.i;
import n3.o_2;

/**
 * The handler fields are filled in onCreate and set to null in onTerminate, so the getters below
 * return null after termination.
 */
public class GlobalClass extends Application {
    /**
     * Every Log call in this class uses this tag.
     */
    public final String  TAG = GlobalClass.class.getSimpleName();

    /* define global objects & variables */
    private AlltimeValues alltimeValues;
    /**
     * Each handler comes from its class's getInstance with the application context and is closed
     * in onTerminate.
     */
    private DatabaseHandlerData db_data;
    private DatabaseHandlerLocation db_loca;
    private DatabaseHandlerAlarm db_alar;
    private DatabaseHandlerMusic db_musi;
    private DatabaseHandlerEquipment db_equi;


    /**
     * Returns true only when the device recognition verdict list contains MEETS_DEVICE_INTEGRITY.
     * Any exception along the getter chain, such as a NullPointerException from a missing payload
     * part, yields false, so an absent verdict counts as not meeting.
     */
    public boolean checkDeviceIntegrity(DecodeIntegrityTokenResponse response) {
        boolean result;

        try {
            result = response.getTokenPayloadExternal().getDeviceIntegrity().getDeviceRecognitionVerdict().contains("MEETS_DEVICE_INTEGRITY");
        }
        catch(Exception e) {
            return false;
        }

        return result;
    }


    /**
     * True only when the app licensing verdict equals LICENSED, ignoring case; any exception while
     * walking the payload gives false.
     */
    private boolean checkAccountIntegrity(DecodeIntegrityTokenResponse response) {
        boolean result;

        try {
            result = response.getTokenPayloadExternal().getAccountDetails().getAppLicensingVerdict().equalsIgnoreCase("LICENSED");
        }
        catch(Exception e) {
            return false;
        }

        return result;
    }


    /**
     * True only when the app recognition verdict equals PLAY_RECOGNIZED, ignoring case; any
     * exception while walking the payload gives false.
     */
    private boolean checkAppIntegrity(DecodeIntegrityTokenResponse response) {
        boolean result;

        try {
            result = response.getTokenPayloadExternal().getAppIntegrity().getAppRecognitionVerdict().equalsIgnoreCase("PLAY_RECOGNIZED");
        }
        catch(Exception e) {
            return false;
        }

        return result;
    }


    /**
     * Builds the API client on the calling thread, then runs the blocking execute() call on a new
     * thread. The response and the three verdict checks are only logged, and nothing is stored or
     * returned.
     */
    private void decodeIntegrityToken(String token){
        Log.d(TAG,"decodeIntergrityToken");

        try {
            // decode integrity token
            DecodeIntegrityTokenRequest requestObj = new DecodeIntegrityTokenRequest();
            requestObj.setIntegrityToken(token);

            // get service account credentials from JSON file
            ClassLoader classLoader = getClass().getClassLoader();
            // A null class loader throws here, and the outer catch only logs it.
            Objects.requireNonNull(classLoader);
            // Credentials are read from the class-path resource playIntegrityCredentials.json; any
            // failure while loading them ends in the outer catch and is only logged.
            s_2 credentials = s_2.n(classLoader.getResourceAsStream("playIntegrityCredentials.json"));
            a_2 credential = new a_2(credentials);

            NetHttpTransport transport = new NetHttpTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            PlayIntegrityRequestInitializer initializer = new PlayIntegrityRequestInitializer();
            // The same package name string is passed as the application name here and as the
            // package to decode for in the call below.
            PlayIntegrity play = new PlayIntegrity.Builder(transport, jsonFactory, credential)
                    .setApplicationName("com.milenor.runmaster") // app package name in Google Play
                    .setGoogleClientRequestInitializer(initializer)
                    .build();

            Runnable thread = new Runnable() {
                @Override
                public void run() {
                    try {
                        DecodeIntegrityTokenResponse response = play.v1()
                                .decodeIntegrityToken("com.milenor.runmaster", requestObj)
                                .execute();
                        Log.d(TAG, "decodetoken response: " + response);
                        Log.d(TAG, "decodetoken checkAccountIntegrity():" + checkAccountIntegrity(response));
                        Log.d(TAG, "decodetoken checkAppIntegrity():" + checkAppIntegrity(response));
                        Log.d(TAG, "decodetoken checkDeviceIntegrity():" + checkDeviceIntegrity(response));
                    } catch (Exception e) {
                        // Network or API errors from the decode call are caught on the worker
                        // thread and logged, so they never reach the caller.
                        Log.d(TAG, "token decodeIntegrityToken() ERROR: " + e);
                    }
                }
            };
            new Thread(thread).start();
        } catch (Error | Exception e) {
            Log.d(TAG, "decodeIntergrityToken Error: " + e);
        }
    }


    /**
     * The completion listener logs a warning and returns on the failure branch; otherwise it casts
     * the task result to String and logs it through the msg_token_fmt string resource.
     */
    private void getFCMtoken() {
        FirebaseMessaging.getInstance().getToken()
            .c(new c_2() {
                @Override
                public void onComplete(g_2 task) {
                    if (!task.l()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.h());
                        return;
                    }

                    // Get new FCM registration token
                    String token = (String) task.i();

                    // Log
                    String msg = getString(R.string.msg_token_fmt, token);
                    Log.d(TAG, msg);
                }
            });
    }

    /**
     * Receives the result of prepareIntegrityProvider's chained task, sends a token request with a
     * request hash through the provider's service handler, and on success passes the token string
     * to decodeIntegrityToken; failure is only logged.
     */
    private void getIntegrityToken(d_2 tokenRequest){
        Log.d(TAG,"getIntegrityToken");

        // create request hash
        byte[] decoded = Base64.encode(Base64.decode("AIa2VyBIFQ1klpvzF710tZ5teJksasHZvpH45go", Base64.DEFAULT), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The fixed string is base64-decoded, re-encoded URL-safe without wrap or padding, and
        // that text is encoded again with the same flags. For example, 3 bytes become 4 characters
        // after the first encoding and 6 after the second, because 32 bits need six 6-bit
        // characters once padding is dropped.
        String requestHash = Base64.encodeToString(new String(decoded).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // request the integrity token from the prepared provider
        Object[] args = new Object[1];
        // The incoming object is cast to y_2 and its fields are read directly, so any other
        // runtime type throws ClassCastException inside the success listener.
        y_2 provider = (y_2) tokenRequest;
        z_2 providerManager = provider.a;
        long cloudProjectNumber = provider.c;
        // The args array only carries the project number for the %s in the formatted message
        // below.
        args[0] = cloudProjectNumber;
        v_2 service = providerManager.a;
        service.a.b("requestExpressIntegrityToken(%s)", args);
        h taskSource = new h();
        R3.s_2 request = new R3.s_2(service, taskSource, requestHash, provider.b, cloudProjectNumber, taskSource);
        W3.c_2 handlerSource = service.e;
        t_2 postedTask = new t_2(handlerSource, taskSource, taskSource, request);
        handlerSource.a().post(postedTask);

        e_2 successListener = new e_2() {
            @Override
            public void onSuccess(Object result) {
                R3.c_2 integrityTokenResponse = (R3.c_2) result;

                // get string formatted integrity token
                String integrityToken = ((x_2) integrityTokenResponse).a;

                Log.d(TAG,"integrityTokenResponse onSuccess: ");
                decodeIntegrityToken(integrityToken);
            }
        };

        // Listeners are attached to the task held by the same h instance that was handed to the
        // request above.
        o_2 tokenResponse = taskSource.a;
        O2.a_2 executor = i.a;
        tokenResponse.e(executor, successListener);
        tokenResponse.d(executor, new n3.d_2() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"integrityTokenResponse onFailure: " + e);
            }
        });
    }

    /**
     * Creates a shared B1.a_2 component lazily under a lock on R3.o_2.class, so concurrent first
     * calls build it only once. It then posts a warm-up for the project number and chains a
     * continuation whose result is handed to getIntegrityToken.
     */
    private void prepareIntegrityProvider() {
        Log.d(TAG,"prepareIntegrityProvider");

        // prepare integrityTokenProvider
        Context context = getApplicationContext();
        B1.a_2 component;
        synchronized (R3.o_2.class) {
            if (R3.o_2.a == null) {
                Context appContext = context.getApplicationContext();
                // Prefers the application context and falls back to the given context when it is
                // null.
                Context baseContext = appContext != null ? appContext : context;
                R3.o_2.a = new B1.a_2(baseContext);
            }
            component = R3.o_2.a;
        }
        p integrityProvider = (p) ((W3.e_2) component.h).e();
        long cloudProjectNumber = Long.parseLong("000000000000");

        // Prepare integrity token. Can be called once from the onCreate() callback.
        byte setProperties = (byte) ((byte) 2 | 1);
        // Bit 1 stands for cloudProjectNumber and bit 2 for webViewRequestMode, so both set gives
        // 3. Any other value throws and names each missing bit; for example, a value of 2 has 2 &
        // 1 == 0 and reports " cloudProjectNumber".
        if (setProperties != 3) {
            StringBuilder missing = new StringBuilder();
            if ((setProperties & 1) == 0) {
                missing.append(" cloudProjectNumber");
            }
            if ((2 & setProperties) == 0) {
                missing.append(" webViewRequestMode");
            }
            throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
        }
        R3.A_2 preparedIntegrityToken = new R3.A_2(cloudProjectNumber);

        Object[] args = {cloudProjectNumber};
        v_2 service = integrityProvider.a;
        service.a.b("warmUpIntegrityToken(%s)", args);
        h taskSource = new h();
        // The warm-up is posted on the service's handler in the same way as the token request in
        // getIntegrityToken.
        r_2 warmUp = new r_2(service, taskSource, cloudProjectNumber, taskSource);
        W3.c_2 handlerSource = service.e;
        t_2 postedTask = new t_2(handlerSource, taskSource, taskSource, warmUp);
        handlerSource.a().post(postedTask);

        p1.c_2 continuation = new p1.c_2(integrityProvider, preparedIntegrityToken, false);
        // The warm-up task is chained through p1.c_2 with the provider and the prepared token. The
        // chained task's result is what the success listener below casts to d_2.
        o_2 prepareIntegrityTokenRequest = taskSource.a.n(continuation);

        e_2 successListener = new e_2() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG,"prepareIntegrityTokenRequest onSuccess: ");
                getIntegrityToken((d_2) result);
            }
        };

        O2.a_2 executor = i.a;
        prepareIntegrityTokenRequest.e(executor, successListener);
        prepareIntegrityTokenRequest.d(executor, new n3.d_2() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG,"prepareIntegrityTokenRequest failure: " + e);
            }
        });
    }

    /* methods called by an instance of GlobalClass */

    public void checkAndShowTheme(int flag) {
        // Check and show day or night theme
        // ----------------------------------
        // setting 0: night mode off, 1: night mode on, 2: follow system
        switch(flag)
        {
            // Maps setting 0 to 1, 1 to 2 and 2 to -1 when calling n_2.l; any other flag makes no
            // call, so the current mode is kept.
            case 0:
                n_2.l(1);
                break;
            case 1:
                n_2.l(2);
                break;
            case 2:
                n_2.l(-1);
                break;
            default:
                break;
        }

    }

    /**
     * Requires newDBValues to have run first, since alltimeValues is only created there.
     */
    public boolean dataChanged1()
    {
        return alltimeValues.dataChanged1();
    }

    public boolean dataChanged2()
    {
        return alltimeValues.dataChanged2();
    }

    /**
     * Skips all integrity and FCM work while LocationManagerService is running. Shutting the
     * executor down right after submitting still lets the queued task finish, but the executor
     * accepts no new tasks.
     */
    public void executeAppIntegrity(){
        if (isMyServiceRunning(LocationManagerService.class.getName())) return;

        // Execute actions
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                prepareIntegrityProvider();
                getFCMtoken();

            }
        });
        executor.shutdown();
    }

    /**
     * Of the four callbacks, only onIABownedProduct has a body. The others are empty, so init
     * errors and purchase events change nothing here.
     */
    public void executeIABsetup(){
        // check app purchases in another thread and update output accordingly
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // init inapp billing
                IabHelper_V6 mHelper = new IabHelper_V6();
                mHelper.setListener(new IabHelperCallback() {
                    @Override
                    public void onIABinitError() {
                    }

                    @Override
                    public void onIABinitSuccess(List<I1.r_2> purchases, List<I1.r_2> subscr) {
                    }

                    @Override
                    public void onIABpurchase(int flag_inappbilling) {
                    }

                    @Override
                    public void onIABownedProduct(int flag_inappbilling) {

                        Log.d(TAG, "onIABownedProduct(): " + flag_inappbilling);

                        db_data.setDBValue("flag_inappbilling", flag_inappbilling);

                        // When no product is owned, a stored map style above 2 is reset to 0. For
                        // example, flag 0 with style 3 becomes style 0, while flag 1 keeps style
                        // 3.
                        if (flag_inappbilling == 0 && db_data.getDBValue("value_maps_style", 0) > 2) {
                            db_data.setDBValue("value_maps_style",0);
                        }
                    }
                });
                mHelper.init(getApplicationContext());
            }
        });
        executor.shutdown();
    }

    public AlltimeValues getAlltimeValues() {
        return this.alltimeValues;
    }

    public DatabaseHandlerAlarm getdbalarm()
    {
        return db_alar;
    }

    public DatabaseHandlerData getdbdata()
    {
        return db_data;
    }

    public DatabaseHandlerEquipment getdbequipment() {return db_equi;}

    public DatabaseHandlerLocation getdblocation()
    {
        return db_loca;
    }

    public DatabaseHandlerMusic getdbmusic()
    {
        return db_musi;
    }

    public boolean isGooglePlayServicesAvailable(Activity activity) {
        F2.c_2 googleApiAvailability = F2.c_2.d;
        // Status 0 returns true. Statuses 1, 2, 3 and 9 first show an error dialog with request
        // code 2404, and any other non-zero status returns false without a dialog.
        int status = googleApiAvailability.b(activity, F2.d_2.a);
        if (status != 0) {
            // show a dialog for errors the user can resolve
            if (status == 1 || status == 2 || status == 3 || status == 9) {
                Dialog errorDialog = googleApiAvailability.c(activity, status, 2404, null);
                // Throws a NullPointerException if no dialog is produced for one of these
                // statuses.
                Objects.requireNonNull(errorDialog).show();
            }
            return false;
        }
        return true;

    }

    /**
     * Compares the given name with each running service's class name and stops at the first match;
     * with no ActivityManager it returns false. Callers pass Class.getName(), so the fully
     * qualified name is expected.
     */
    public boolean isMyServiceRunning(String serviceClassName) {
        boolean result = false;
        Context context = getApplicationContext();
        Objects.requireNonNull(context);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public boolean isTaskisrunning() {
        // Like dataChanged1, this needs newDBValues to have created alltimeValues first.
        return alltimeValues.taskisrunning();
    }

    public void newDBValues()
    {
        Log.d(TAG,"newAlltimeValues()");

        // alltimeValues is built from db_loca on the first call only. Later calls reuse it, and
        // they skip updateValues while a task is running, so those calls only log.
        if (alltimeValues == null) {
            alltimeValues = new AlltimeValues(db_loca);
        }

        if (alltimeValues.taskisrunning()) return;
        alltimeValues.updateValues();
    }

    @Override
    public void onCreate() {  // on App Start or App Re-Start, at app initialisation
        super.onCreate();
        // The handlers are created before the theme call because it reads flag_app_night from
        // db_data; the default 0 means night mode off.
        Log.d(TAG,"onCreate()");

        // Initialise DatabaseHandler objects
        db_data = DatabaseHandlerData.getInstance(getApplicationContext());
        db_loca = DatabaseHandlerLocation.getInstance(getApplicationContext());
        db_alar = DatabaseHandlerAlarm.getInstance(getApplicationContext());
        db_musi = DatabaseHandlerMusic.getInstance(getApplicationContext());
        db_equi = DatabaseHandlerEquipment.getInstance(getApplicationContext());

        // Check and show theme
        checkAndShowTheme(db_data.getDBValue("flag_app_night",0));

        // Initialise Firebase App
        FirebaseApp.initializeApp(getApplicationContext());

        // Initialise Firebase Crashlytics
        boolean FIREBASE_CRASHITICS = true;
        // The flag is a constant true, so Crashlytics collection is always enabled.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(FIREBASE_CRASHITICS);

        // Start Firebase App Check
        FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
        PlayIntegrityAppCheckProviderFactory factory = PlayIntegrityAppCheckProviderFactory.getInstance();
        firebaseAppCheck.installAppCheckProviderFactory(factory);

        // Enlarge database rows up to 10MB
        try {
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // Sets the private static sCursorWindowSize to 10 * 1024 * 1024 = 10,485,760 bytes. If
            // the field is absent or not accessible, the exception is only logged and the platform
            // default stays.
            field.set(null, 10 * 1024 * 1024);
        } catch (Exception e) {
            Log.d(TAG,e.toString());
        }
    }

    @Override
    public void onTerminate() { // On App Closing triggered in Debug Mode and in Emulator

        super.onTerminate();

        // Close databases
        db_data.close();
        // All five handlers are closed before their references are cleared below.
        db_loca.close();
        db_alar.close();
        db_musi.close();
        db_equi.close();

        // Release the references right after closing them
        db_data = null;
        db_loca = null;
        db_alar = null;
        db_musi = null;
        db_equi = null;
    }

    public void resetdataChanged1()
    {
        // Does nothing until newDBValues has created alltimeValues.
        if (alltimeValues != null)
            alltimeValues.resetdataChanged1();

    }

    public void resetdataChanged2() {
        // Same guard as resetdataChanged1: no call is made before alltimeValues exists.
        if (alltimeValues != null)
            alltimeValues.resetdataChanged2();
    }
}
