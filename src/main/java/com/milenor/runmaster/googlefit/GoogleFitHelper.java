/*
 * Turns one recorded activity held in a LocationObject into a Google Fit session and uploads it
 * through the Sessions API. putData hands the object to a single-use background thread. That
 * thread builds a SessionInsertRequest holding sampled location, speed and heart-rate points, plus
 * one distance point and one step total that span the whole session. The request is sent with the
 * account obtained for the write scopes from getFitnessOptions. The outcome is posted to the main
 * thread and passed to the GoogleFitCallback set with setListener, so a listener must be set
 * before putData's result arrives.
 */
package com.milenor.runmaster.googlefit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GoogleFitHelper {

    /**
     * Stored at construction and passed through to request building, the account lookup and both
     * callback methods.
     */
    private final Context context;
    /**
     * The notify methods call this directly, so it must be set before the result of a putData call
     * is delivered.
     */
    private GoogleFitCallback mCallback;

    public GoogleFitHelper(Context context){
        this.context = context;
    }

    public void setListener(GoogleFitCallback callback){
        this.mCallback = callback;
    }

    /**
     * Returns at once; the upload runs on a background thread and its result arrives later through
     * the callback.
     */
    public void putData(LocationObject mLocationObject){
        insertAndVerifySessionTask(mLocationObject, context);
    }

    /**
     * Write access to the session and its data types: what the upload needs and what the settings
     * screen asks the user for when Google Fit is turned on.
     */
    public static FitnessOptions getFitnessOptions() {
        // Request write access to the data types
        FitnessOptions.Builder builder = FitnessOptions.builder();
        // Session write access is what insertSession needs; each data type added below matches one
        // of the data sets built in insertFitnessSession.
        builder.accessActivitySessions(FitnessOptions.ACCESS_WRITE);

        builder.addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE);
        builder.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE);
        builder.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE);
        builder.addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE);
        builder.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE);

        return builder.build();
    }

    /**
     * A new single-thread executor is created on every call, so overlapping uploads run on
     * separate threads. Calling shutdown right after execute lets the queued task finish and then
     * ends that thread.
     */
    private void insertAndVerifySessionTask(LocationObject mLocationObject, Context context) {
        // Build and insert the session off the main thread, report the result on the main thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Background work
                final SessionInsertRequest insertRequest = insertFitnessSession(mLocationObject, context);

                if (insertRequest != null) {
                    Log.i(getClass().getSimpleName(), "Inserting the session in the Google Fit Sessions API");

                    FitnessOptions fitnessOptions = getFitnessOptions();

                    // Passing the same options as getFitnessOptions ties the account to the write
                    // scopes the insert request needs.
                    GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
                    Task<Void> insertTask =
                            Fitness.getSessionsClient(context, account).insertSession(insertRequest);

                    // Both listeners already run on the main thread; each still posts through the
                    // handler, so the callback runs in a later main-loop message rather than
                    // inside the Task listener.
                    final Executor mExecutor = TaskExecutors.MAIN_THREAD;
                    Objects.requireNonNull(insertTask);
                    insertTask.addOnSuccessListener(mExecutor, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d("GoogleFitHelper", "Google Fit Session insert was successful!");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyUiFitSyncSuccess(context);
                                }
                            });

                        }
                    });

                    insertTask.addOnFailureListener(mExecutor, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The localized message is passed on as the error text and may be null
                            // when the exception carries no message.
                            Log.d("GoogleFitHelper", "There was a problem inserting Google Fit the session: " +
                                    e.getLocalizedMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyUiFitSyncError(context, e.getLocalizedMessage());
                                }
                            });
                        }
                    });

                }
                else {
                    // Reached when insertFitnessSession caught an exception; the caller gets this
                    // fixed text instead of the exception's own message.
                    Log.d("GoogleFitHelper", "Google Fit insertRequest == null!");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyUiFitSyncError(context, "Google Fit insertRequest == null!");
                        }
                    });
                }

            }
        });
        // The thread ends once the task has run.
        executor.shutdown();

    }

    // [START build_insert_session_request]
    /**
     * Returns a {@link SessionInsertRequest} for a {@link Session} with a {@link DataSet}.
     */
    final SessionInsertRequest insertFitnessSession(LocationObject mLocationObject, Context context) {

        // The lists are read at the same index i, so they must be parallel: each must hold at
        // least as many entries as the altitude list. The heart-rate list must do so too whenever
        // it has a positive reading.
        ArrayList<Double> LAT_ARRAY = mLocationObject.getArraylist_LAT();
        ArrayList<Double> LNG_ARRAY = mLocationObject.getArraylist_LNG();
        ArrayList<Double> ALT_ARRAY = mLocationObject.getArraylist_ALT();
        ArrayList<Float> ACU_ARRAY = mLocationObject.getArraylist_ACU();
        ArrayList<Float> SPD_ARRAY = mLocationObject.getArraylist_SPD();
        ArrayList<Long> TIM_ARRAY = mLocationObject.getArraylist_TIM();

        ArrayList<Integer> BPM_ARRAY = mLocationObject.getArraylist_BPM();


        // Take at most about MAX_TOT_PTS samples, evenly spread across the track
        int ARRAY_SIZE = ALT_ARRAY.size();
        // The step is the latitude count divided by 1000, plus one, so it is never below 1 and the
        // loop always advances. For 2500 samples, 2500 / 1000 = 2 and plus one gives 3, keeping
        // indices 0, 3, ..., 2499, which is 834 points. For 999 samples the step is 1 and every
        // sample is kept; for 1000 it is 2 and 500 are kept.
        int MAX_TOT_PTS = 1000;
        int MAX_SAMPLES = (LAT_ARRAY.size() / MAX_TOT_PTS);
        MAX_SAMPLES = MAX_SAMPLES + 1;

        // Objective: sample from each set at preset rate (every so many)
        int SAMPLE_RATE = MAX_SAMPLES;

        // Highest recorded heart rate, 0 if none
        int max_bpm_recorded = 0;
        // Collections.max throws on an empty list, hence the guard; a maximum of 0 or below leaves
        // heart rate out of the upload entirely.
        if (!BPM_ARRAY.isEmpty()) {
            max_bpm_recorded = Collections.max(BPM_ARRAY);
        }
        // Create a data source
        String packageName = context.getPackageName();

        // Each stream name is the activity name plus a suffix, giving one raw data source per data
        // type under this app's package.
        String STREAM_NAME_LAT = mLocationObject.getInput_activity_name() + " - Location Sample";
        DataSource myDataSourceLat = new DataSource.Builder()
                .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                .setType(DataSource.TYPE_RAW)
                .setAppPackageName(packageName)
                .setStreamName(STREAM_NAME_LAT)
                .build();


        String STREAM_NAME_BPM = mLocationObject.getInput_activity_name() + " - Heartrate";
        DataSource myDataSource_BPM = new DataSource.Builder()
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(DataSource.TYPE_RAW)
                .setAppPackageName(packageName)
                .setStreamName(STREAM_NAME_BPM)
                .build();


        String STREAM_NAME_DISTANCE_DELTA = mLocationObject.getInput_activity_name() + " - Distance";
        DataSource myDataSourceDistanceDeltaTotal = new DataSource.Builder()
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setType(DataSource.TYPE_RAW)
                .setAppPackageName(packageName)
                .setStreamName(STREAM_NAME_DISTANCE_DELTA)
                .build();

        String STREAM_NAME_Speed = mLocationObject.getInput_activity_name() + " - Speed";
        DataSource myDataSourceSpeed = new DataSource.Builder()
                .setDataType(DataType.TYPE_SPEED)
                .setType(DataSource.TYPE_RAW)
                .setAppPackageName(packageName)
                .setStreamName(STREAM_NAME_Speed)
                .build();


        String STREAM_NAME_STEPS = mLocationObject.getInput_activity_name() + " - Steps";
        DataSource myDataSourceSteps = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_RAW)
                .setAppPackageName(packageName)
                .setStreamName(STREAM_NAME_STEPS)
                .build();


        // Create the data sets
        DataSet.Builder myDataSetLatBuilder = DataSet.builder(myDataSourceLat);

        DataSet.Builder myDataSetBpmBuilder = DataSet.builder(myDataSource_BPM);

        DataSet.Builder myDataSet_Dist_DeltaBuilder = DataSet.builder(myDataSourceDistanceDeltaTotal);

        DataSet.Builder myDataSet_Speed_Builder = DataSet.builder(myDataSourceSpeed);

        DataSet.Builder myDataSet_Steps_Builder = DataSet.builder(myDataSourceSteps);


        // These are the session bounds: every per-sample timestamp below is clamped into this
        // range, and the distance and step totals span it whole.
        long startTimeMillis = mLocationObject.getStartTime();
        long endTimeMillis = mLocationObject.getEndTime();

        // With empty lists the loop does not run, so the location and speed sets stay empty and
        // are left out of the request.
        for (int i = 0; i < ARRAY_SIZE; i += SAMPLE_RATE) {

            if ((i) >= ARRAY_SIZE){
                i = ARRAY_SIZE -1;
            }

            // Timestamps are in milliseconds, as the TimeUnit below shows.
            long timestampMillis = TIM_ARRAY.get(i);

            // Keep the timestamp within the session bounds
            if (timestampMillis < startTimeMillis){
                // For example, with a start of 1000 ms, a sample stamped 900 ms is recorded at
                // 1000 ms; the end bound works the same way from above.
                timestampMillis = startTimeMillis;
            }

            if (timestampMillis > endTimeMillis){
                timestampMillis = endTimeMillis;
            }


            DataPoint.Builder locationPointBuilder = DataPoint.builder(myDataSourceLat);

            locationPointBuilder.setTimestamp(timestampMillis, TimeUnit.MILLISECONDS);

            // lat
            float latitude = LAT_ARRAY.get(i).floatValue();

            // long
            float longitude = LNG_ARRAY.get(i).floatValue();

            // altitude
            float altitude = ALT_ARRAY.get(i).floatValue();

            // accuracy
            float accuracy = ACU_ARRAY.get(i);

            // LatLng
            locationPointBuilder.setField( Field.FIELD_LATITUDE, latitude);
            locationPointBuilder.setField( Field.FIELD_LONGITUDE, longitude);
            locationPointBuilder.setField( Field.FIELD_ALTITUDE, altitude);
            locationPointBuilder.setField( Field.FIELD_ACCURACY, accuracy);

            DataPoint locationPoint = locationPointBuilder.build();

            // Speed data
            DataPoint.Builder speedPointBuilder = DataPoint.builder(myDataSourceSpeed);
            speedPointBuilder.setTimestamp(timestampMillis, TimeUnit.MILLISECONDS);

            // Speed is taken unscaled from the recorded list at the same index as the location
            // point and shares its clamped timestamp.
            speedPointBuilder.setField( Field.FIELD_SPEED, SPD_ARRAY.get(i));
            DataPoint mSpeedPoint = speedPointBuilder.build();

            myDataSetLatBuilder.add(locationPoint);
            myDataSet_Speed_Builder.add(mSpeedPoint);

            // When any reading is positive, a point is added at every sampled index, including
            // indices whose own reading is 0.
            if (max_bpm_recorded > 0) {

                DataPoint.Builder mDataPointBuilderBPM = DataPoint.builder(myDataSource_BPM);
                mDataPointBuilderBPM.setTimestamp(timestampMillis, TimeUnit.MILLISECONDS);
                mDataPointBuilderBPM.setField( Field.FIELD_BPM, BPM_ARRAY.get(i).floatValue());
                DataPoint bpmPoint = mDataPointBuilderBPM.build();
                myDataSetBpmBuilder.add(bpmPoint);
            }
        }

        // Dist_Delta
        DataPoint.Builder mDataPointBuilder_DistDelta = DataPoint.builder(myDataSourceDistanceDeltaTotal);
        // A single distance point covers the whole session rather than per-sample deltas; the
        // value from getDistanceKMH is written as given, with no unit conversion here.
        mDataPointBuilder_DistDelta.setTimeInterval(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS);
        mDataPointBuilder_DistDelta.setField( Field.FIELD_DISTANCE, mLocationObject.getDistanceKMH().floatValue());
        DataPoint distancePoint = mDataPointBuilder_DistDelta.build();
        myDataSet_Dist_DeltaBuilder.add(distancePoint);

        // Steps
        DataPoint.Builder mStepsDataPointBuilder = DataPoint.builder(myDataSourceSteps);
        // Like distance, the step total is one point spanning the whole session, not a per-sample
        // series.
        mStepsDataPointBuilder.setTimeInterval(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS);
        // The step count is stored as an INT32 field value
        int stepCount = mLocationObject.getSteps();
        mStepsDataPointBuilder.setField(Field.FIELD_STEPS, stepCount);
        DataPoint stepsPoint = mStepsDataPointBuilder.build();
        myDataSet_Steps_Builder.add(stepsPoint);

        // Only session and request building sits inside the try; any exception here is printed and
        // becomes a null return, which the caller reports as an error.
        try {
            Session.Builder sessionBuilder = new Session.Builder();

            // Build a session and add the values provided
            sessionBuilder.setName(mLocationObject.getInput_activity_name().toUpperCase());

            // set a identifier
            sessionBuilder.setIdentifier("ID_" + mLocationObject.getStartTime());

            // The identifier just set depends only on the start time, so two uploads of a run with
            // the same start share it; the activity string from getInput_activity classifies the
            // session in Fit.
            sessionBuilder.setActivity(mLocationObject.getInput_activity());

            sessionBuilder.setStartTime(startTimeMillis, TimeUnit.MILLISECONDS);
            sessionBuilder.setEndTime(endTimeMillis, TimeUnit.MILLISECONDS);
            // Active time is the full span from start to end, so no pauses are subtracted.
            sessionBuilder.setActiveTime(endTimeMillis - startTimeMillis, TimeUnit.MILLISECONDS);


            Session mSession = sessionBuilder.build();

            // Build a session insert request
            SessionInsertRequest.Builder mInsertRequestBuilder =
                    new SessionInsertRequest.Builder();
            mInsertRequestBuilder.setSession(mSession);

            // Add each non-empty data set to the request
            DataSet myDataSetLat = myDataSetLatBuilder.build();
            DataSet myDataSetBpm = myDataSetBpmBuilder.build();
            DataSet myDataSet_Dist_Delta_Total = myDataSet_Dist_DeltaBuilder.build();
            DataSet myDataSet_Speed = myDataSet_Speed_Builder.build();
            DataSet myDataSet_Steps = myDataSet_Steps_Builder.build();

            // Empty sets are skipped: heart rate when no positive reading exists, and location and
            // speed when there are no samples. Distance and steps always hold one point and are
            // always added.
            if (myDataSetBpm.getDataPoints().size() > 0) mInsertRequestBuilder.addDataSet(myDataSetBpm);
            if (myDataSetLat.getDataPoints().size() > 0) mInsertRequestBuilder.addDataSet(myDataSetLat);
            if (myDataSet_Dist_Delta_Total.getDataPoints().size() > 0) mInsertRequestBuilder.addDataSet(myDataSet_Dist_Delta_Total);
            if (myDataSet_Speed.getDataPoints().size() > 0) mInsertRequestBuilder.addDataSet(myDataSet_Speed);
            if (myDataSet_Steps.getDataPoints().size() > 0) mInsertRequestBuilder.addDataSet(myDataSet_Steps);

            // Finally, return to caller to insert in the Google Fit Sessions API send
            return mInsertRequestBuilder.build();

        }
        catch (Exception e_session){
            e_session.printStackTrace();
        }

        return null;
    }
    // [END build_insert_session_request]

    final void notifyUiFitSyncError(final Context context, String error) {
        // Runs on the main thread through the handler posts and passes on the context captured by
        // the upload task, which is the one given to the constructor.
        mCallback.googleSyncError(context, error);
    }

    final void notifyUiFitSyncSuccess(final Context context) {
        // Like the error path, this is reached only through a main-thread post after the insert
        // task succeeds.
        mCallback.googleSyncSuccess(context);
    }

}
