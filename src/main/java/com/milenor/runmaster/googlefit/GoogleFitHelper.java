package com.milenor.runmaster.googlefit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import b.b0.q;

import c.d.a.b.d.j.l;
import c.d.a.b.g.b_2;
import c.d.a.b.g.c_2;
import c.d.a.b.g.h_2;
import c.d.a.b.h.h.l0;
import c.d.a.b.m.d0;
import c.d.a.b.m.d_2;
import c.d.a.b.m.e_2;
import c.d.a.b.m.g_2;
import c.d.a.b.m.i_2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.data.zza;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GoogleFitHelper {

    private final Context context;
    private GoogleFitCallback mCallback;

    public GoogleFitHelper(Context context){
        this.context = context;
    }

    public void setListener(GoogleFitCallback callback){
        this.mCallback = callback;
    }

    /**
     * Returns at once; the result only arrives later through the listener set with setListener.
     */
    public void putData(LocationObject mLocationObject){
        insertAndVerifySessionTask(mLocationObject, context);
    }

    private void insertAndVerifySessionTask(LocationObject mLocationObject, Context context) {
        // Build and insert the session off the main thread, report the result on the main thread
        Executor executor = Executors.newSingleThreadExecutor();
        // Results are posted through this handler so the listener always runs on the main thread,
        // whichever thread the task listeners run on.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Background work
                final SessionInsertRequest insertRequest = insertFitnessSession(mLocationObject, context);

                // A null request means building the session threw, so an error is reported without
                // contacting the fitness API.
                if (insertRequest != null) {
                    Log.i(getClass().getSimpleName(), "Inserting the session in the Google Fit Sessions API");

                    // Request write access to the data types
                    c_2.a_2 builder = c_2.a();
                    builder.a(1);

                    builder.b(DataType.r, 1);
                    builder.b(DataType.p, 1);
                    builder.b(DataType.t, 1);
                    builder.b(DataType.v, 1);
                    builder.b(DataType.g, 1);

                    c_2 fitnessOptions = builder.c();

                    GoogleSignInAccount account = q.M(context, fitnessOptions);
                    int fitnessConstant = b_2.a;
                    h_2 clientOptions = new h_2(context, account);
                    c.d.a.b.d.i.c_2 apiClient = new c.d.a.b.g.d_2(context, clientOptions).h;
                    g_2 task = l.a(apiClient.a(new l0(apiClient, insertRequest)));
                    d0 typedTask_mVoid = (d0)task;

                    final Executor mExecutor = i_2.a;
                    Objects.requireNonNull(typedTask_mVoid);
                    typedTask_mVoid.e(mExecutor, new e_2<Void>() {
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

                    typedTask_mVoid.d(mExecutor, new d_2() {
                        @Override
                        public void onFailure(Exception e) {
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

    }

    // [START build_insert_session_request]
    /**
     * Returns a {@link SessionInsertRequest} for a {@link Session} with a {@link DataSet}.
     */
    final SessionInsertRequest insertFitnessSession(LocationObject mLocationObject, Context context) {

        ArrayList<Double> LAT_ARRAY = mLocationObject.getArraylist_LAT();
        ArrayList<Double> LNG_ARRAY = mLocationObject.getArraylist_LNG();
        ArrayList<Double> ALT_ARRAY = mLocationObject.getArraylist_ALT();
        ArrayList<Float> ACU_ARRAY = mLocationObject.getArraylist_ACU();
        ArrayList<Float> SPD_ARRAY = mLocationObject.getArraylist_SPD();
        ArrayList<Long> TIM_ARRAY = mLocationObject.getArraylist_TIM();

        ArrayList<Integer> BPM_ARRAY = mLocationObject.getArraylist_BPM();


        // Take at most about MAX_TOT_PTS samples, evenly spread across the track
        int ARRAY_SIZE = ALT_ARRAY.size();
        int MAX_TOT_PTS = 1000;
        // Every SAMPLE_RATE-th point is kept. For example, 2500 points give 2500/1000 + 1 = 3, so
        // indices 0, 3, ..., 2499 give 834 points; 999 points give a rate of 1, so every point is
        // kept.
        int MAX_SAMPLES = (LAT_ARRAY.size() / MAX_TOT_PTS);
        MAX_SAMPLES = MAX_SAMPLES + 1;

        // Objective: sample from each set at preset rate (every so many)
        int SAMPLE_RATE = MAX_SAMPLES;

        // Highest recorded heart rate, 0 if none
        int max_bpm_recorded = 0;
        // Collections.max throws on an empty list, hence the guard. A list of all zeros also
        // leaves this at 0.
        if (!BPM_ARRAY.isEmpty()) {
            Integer maxValueInMap = (Collections.max(BPM_ARRAY));
            max_bpm_recorded = maxValueInMap;
        }
        // Create a data source
        String packageName = context.getPackageName();
        // Which device the sources use depends only on whether the package name is
        // com.google.android.gms.
        zza gmsDevice = "com.google.android.gms".equals(packageName) ? zza.d : new zza(packageName);

        DataType myToUseDataTypeLat = DataType.r;
        String STREAM_NAME_LAT = mLocationObject.getInput_activity_name() + " - Location Sample";
        int TYPE_RAW = 0;
        DataSource myDataSourceLat = new DataSource(
                myToUseDataTypeLat,
                TYPE_RAW,
                null,
                gmsDevice,
                STREAM_NAME_LAT);


        DataType myToUseDataTypeBpm = DataType.p;
        String STREAM_NAME_BPM = mLocationObject.getInput_activity_name() + " - Heartrate";
        DataSource myDataSource_BPM = new DataSource(
                myToUseDataTypeBpm,
                TYPE_RAW,
                null,
                gmsDevice,
                STREAM_NAME_BPM);


        DataType myToUseDataTypeDistanceDelta = DataType.t;
        String STREAM_NAME_DISTANCE_DELTA = mLocationObject.getInput_activity_name() + " - Distance";
        DataSource myDataSourceDistanceDeltaTotal = new DataSource(
                myToUseDataTypeDistanceDelta,
                TYPE_RAW,
                null,
                gmsDevice,
                STREAM_NAME_DISTANCE_DELTA);

        DataType myToUseDataTypeSpeed = DataType.v;
        String STREAM_NAME_Speed = mLocationObject.getInput_activity_name() + " - Speed";
        DataSource myDataSourceSpeed = new DataSource(
                myToUseDataTypeSpeed,
                TYPE_RAW,
                null,
                gmsDevice,
                STREAM_NAME_Speed);


        DataType myToUseDataTypeSteps = DataType.g;
        String STREAM_NAME_STEPS = mLocationObject.getInput_activity_name() + " - Steps";
        DataSource myDataSourceSteps = new DataSource(
                myToUseDataTypeSteps,
                TYPE_RAW,
                null,
                gmsDevice,
                STREAM_NAME_STEPS);


        // Create the data sets
        DataSet.a_2 myDataSetLatBuilder = DataSet.x(myDataSourceLat);

        DataSet.a_2 myDataSetBpmBuilder = DataSet.x(myDataSource_BPM);

        DataSet.a_2 myDataSet_Dist_DeltaBuilder = DataSet.x(myDataSourceDistanceDeltaTotal);

        DataSet.a_2 myDataSet_Speed_Builder = DataSet.x(myDataSourceSpeed);

        DataSet.a_2 myDataSet_Steps_Builder = DataSet.x(myDataSourceSteps);


        long startTimeMillis = mLocationObject.getStartTime();
        long endTimeMillis = mLocationObject.getEndTime();

        // The loop is bounded by ALT_ARRAY's size. The TIM, LAT, LNG, ACU and SPD lists must be at
        // least that long, or get(i) throws.
        for (int i = 0; i < ARRAY_SIZE; i += SAMPLE_RATE) {

            if ((i) >= ARRAY_SIZE){
                i = ARRAY_SIZE -1;
            }

            // Timestamps are read as milliseconds, as the TimeUnit below shows, whatever the
            // variable names say.
            Object tmpObjectLat = TIM_ARRAY.get(i);
            Long value_theTime = ((Long) tmpObjectLat).longValue();
            long numberOfSecAlla = value_theTime;
            long numberOfSeconds = numberOfSecAlla;

            // Keep the timestamp within the session bounds
            if (numberOfSeconds < startTimeMillis){
                numberOfSeconds = startTimeMillis;
            }

            if (numberOfSeconds > endTimeMillis){
                numberOfSeconds = endTimeMillis;
            }


            DataPoint.a_2 mDataPoint_lat_Builder = DataPoint.x(myDataSourceLat);

            mDataPoint_lat_Builder.d(numberOfSeconds, TimeUnit.MILLISECONDS);

            // lat
            Object tmpObject_lat = LAT_ARRAY.get(i);
            Double value_lat = ((Double) tmpObject_lat).doubleValue();
            float valL_1 = value_lat.floatValue();

            // long
            Object tmpObjectLng = LNG_ARRAY.get(i);
            Double value_lng = ((Double) tmpObjectLng).doubleValue();
            float valL_2 = value_lng.floatValue();

            // altitude
            Object tmpObjectAlt = ALT_ARRAY.get(i);
            Double value_alt = ((Double) tmpObjectAlt).doubleValue();
            float valL_3 = value_alt.floatValue();

            // accuracy
            Object tmpObjectAccu = ACU_ARRAY.get(i);
            Float value_accu = ((Float) tmpObjectAccu).floatValue();
            float valL_4 = value_accu;

            // LatLng
            mDataPoint_lat_Builder.b( Field.m, valL_1);
            mDataPoint_lat_Builder.b( Field.n, valL_2);
            mDataPoint_lat_Builder.b( Field.p, valL_3);
            mDataPoint_lat_Builder.b( Field.o, valL_4);

            DataPoint mDataPoint_TMP_THIS_lat = mDataPoint_lat_Builder.a();

            // Speed data
            DataPoint.a_2 mSpeedDataPoint_Lat_Builder = DataPoint.x(myDataSourceSpeed);
            mSpeedDataPoint_Lat_Builder.d(numberOfSeconds, TimeUnit.MILLISECONDS);

            Object tmpObjectSpeed = SPD_ARRAY.get(i);
            Float value_speed_float = ((Float) tmpObjectSpeed).floatValue();
            mSpeedDataPoint_Lat_Builder.b( Field.u, value_speed_float);
            DataPoint mSpeedPoint = mSpeedDataPoint_Lat_Builder.a();

            myDataSetLatBuilder.a(mDataPoint_TMP_THIS_lat);
            myDataSet_Speed_Builder.a(mSpeedPoint);

            // Heart-rate points are added only if some value is above zero. In that case BPM_ARRAY
            // must also be at least as long as ALT_ARRAY.
            if (max_bpm_recorded > 0) {

                DataPoint.a_2 mDataPointBuilderBPM = DataPoint.x(myDataSource_BPM);
                mDataPointBuilderBPM.d(numberOfSeconds, TimeUnit.MILLISECONDS);
                mDataPointBuilderBPM.b( Field.k, BPM_ARRAY.get(i).floatValue());
                DataPoint mDataPoint_TMP = mDataPointBuilderBPM.a();
                myDataSetBpmBuilder.a(mDataPoint_TMP);
            }
        }

        // Dist_Delta
        DataPoint.a_2 mDataPointBuilder_DistDelta = DataPoint.x(myDataSourceDistanceDeltaTotal);
        // Distance is one point spanning the whole session, not one point per sample.
        mDataPointBuilder_DistDelta.c(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS);
        mDataPointBuilder_DistDelta.b( Field.q_2, mLocationObject.getDistanceKMH().floatValue());
        DataPoint mDataPoint_THIS_DistDelta = mDataPointBuilder_DistDelta.a();
        myDataSet_Dist_DeltaBuilder.a(mDataPoint_THIS_DistDelta);

        // Steps
        DataPoint.a_2 mStepsDataPointBuilder = DataPoint.x(myDataSourceSteps);
        mStepsDataPointBuilder.c(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS);
        // The step count is stored as an INT32 field value
        int stepCount = mLocationObject.getSteps();
        // The value is set by hand instead of through a float setter, so the field's INT32 format
        // is checked first.
        q.q(!mStepsDataPointBuilder.b_4, "Builder should not be mutated after calling #build.");
        Value stepsValue = mStepsDataPointBuilder.a.C(Field.h);
        q.q(stepsValue.c == 1,
                "Attempting to set an int value to a field that is not in INT32 format.  Please check the data type definition and use the right format.");
        stepsValue.d = true;
        // Float.intBitsToFloat keeps the int's bits unchanged in a float slot. For example, 1
        // becomes the smallest subnormal float, not 1.0f, so readers must convert the bits back
        // rather than read it as a float.
        stepsValue.e = Float.intBitsToFloat(stepCount);
        DataPoint mDataPoint_THIS_STEP_COUNT = mStepsDataPointBuilder.a();
        myDataSet_Steps_Builder.a(mDataPoint_THIS_STEP_COUNT);

        // Any exception from here on is caught and turns into a null return, which the caller
        // reports as an error.
        try {
            Session.a_2 sessionBuilder = new Session.a_2();

            // Build a session and add the values provided
            String chosenActivity = mLocationObject.getInput_activity_name().toUpperCase();
            String activityName = chosenActivity;
            q.g(activityName.length() <= 100, "Session name cannot exceed %d characters", 100);
            sessionBuilder.c_4 = activityName;

            // set a identifier
            String identfier = "ID_" + (mLocationObject.getStartTime());
            q.e(identfier != null && TextUtils.getTrimmedLength(identfier) > 0);
            sessionBuilder.d = identfier;

            int INT_ACTIVITY_TYPE = mLocationObject.getInput_activity();
            sessionBuilder.b(INT_ACTIVITY_TYPE);

            q.q(startTimeMillis > 0L, "Start time should be positive.");
            // toMillis on MILLISECONDS returns its argument unchanged, so these are the raw stored
            // times.
            sessionBuilder.a = TimeUnit.MILLISECONDS.toMillis(startTimeMillis);
            q.q(endTimeMillis >= 0L, "End time should be positive.");
            sessionBuilder.b_4 = TimeUnit.MILLISECONDS.toMillis(endTimeMillis);
            // The duration is end minus start. For example, start 1000 and end 61000 give 60000
            // ms.
            sessionBuilder.f = TimeUnit.MILLISECONDS.toMillis(endTimeMillis - startTimeMillis);


            Session mSession = sessionBuilder.a();

            // Build a session insert request
            SessionInsertRequest.a_2 mInsertRequestBuilder =
                    new SessionInsertRequest.a_2();
            mInsertRequestBuilder.a = mSession;

            // Add each non-empty data set to the request
            DataSet myDataSetLat = myDataSetLatBuilder.b();
            DataSet myDataSetBpm = myDataSetBpmBuilder.b();
            DataSet myDataSet_Dist_Delta_Total = myDataSet_Dist_DeltaBuilder.b();
            DataSet myDataSet_Speed = myDataSet_Speed_Builder.b();
            DataSet myDataSet_Steps = myDataSet_Steps_Builder.b();

            // Empty data sets are left out. The BPM set is empty when no heart rate was above
            // zero, while distance and steps always hold exactly one point.
            if (myDataSetBpm.y().size() > 0) mInsertRequestBuilder.a(myDataSetBpm);
            if (myDataSetLat.y().size() > 0) mInsertRequestBuilder.a(myDataSetLat);
            if (myDataSet_Dist_Delta_Total.y().size() > 0) mInsertRequestBuilder.a(myDataSet_Dist_Delta_Total);
            if (myDataSet_Speed.y().size() > 0) mInsertRequestBuilder.a(myDataSet_Speed);
            if (myDataSet_Steps.y().size() > 0) mInsertRequestBuilder.a(myDataSet_Steps);

            // Finally, return to caller to insert in the Google Fit Sessions API send
            return mInsertRequestBuilder.b();

        }
        catch (Exception e_session){
            e_session.printStackTrace();
        }

        return null;
    }
    // [END build_insert_session_request]

    final void notifyUiFitSyncError(final Context context, String error) {
        // Throws if setListener was never called, and on the main thread, since this runs from a
        // posted Runnable.
        mCallback.googleSyncError(context, error);
    }

    final void notifyUiFitSyncSuccess(final Context context) {
        mCallback.googleSyncSuccess(context);
    }

}
