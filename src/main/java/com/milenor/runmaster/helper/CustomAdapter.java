/*
 * Binds workout records to rows of a history list, each row showing a month header, date,
 * distance, duration, activity icon, heart marker and a small route map. getView reuses row views
 * through ViewHolder tags. When a record already stores a Base64 map image, that image is shown as
 * a thumbnail. Otherwise a MyMapCallback draws a sampled route polyline on a live MapView. Once
 * that map has both loaded and gone idle, getMapSnapshot captures it, shrinks it to 80×80, stores
 * it in the record and writes the record as JSON through the location database, so later binds of
 * that row use the stored image.
 */
package com.milenor.runmaster.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;


import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.locationobject.LocationObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Keeps its own copy of the records; positions passed to getView and to the map callbacks index
 * into this copy.
 */
public class CustomAdapter extends ArrayAdapter<LocationObject>  {

    private final ArrayList<LocationObject> locationObjects = new ArrayList<>();
    private final Context context;
    private final App mApp;
    /**
     * Selects between the KMH and MPH distance getters and between the "km" and "mi" labels.
     */
    private final boolean flag_iskmh;
    /**
     * Location database that receives the re-encoded records, keyed by each record's end time.
     */
    private final DatabaseHandlerLocation db;
    private final ListView listView;


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final LocationObject dataModel = locationObjects.get(position);

        final ViewHolder viewHolder;

        // A recycled view without a tag is treated like a missing one and inflated again, so every
        // row used below has a ViewHolder.
        if ((convertView == null) || (convertView.getTag() == null)) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_history, parent, false);
            viewHolder.header = convertView.findViewById(R.id.tv_header);
            viewHolder.date = convertView.findViewById(R.id.tv1_listview);
            viewHolder.distance = convertView.findViewById(R.id.tv2_listview);
            viewHolder.disunit = convertView.findViewById(R.id.tv2a_listview);
            viewHolder.time = convertView.findViewById(R.id.tv3_listview);
            viewHolder.image = convertView.findViewById(R.id.ic_activity);
            viewHolder.heartIcon = convertView.findViewById(R.id.ic_heart);
            viewHolder.mapThumbnail = convertView.findViewById(R.id.mapImageView1);
            viewHolder.mapview = convertView.findViewById(R.id.mapImageView);
            // The MapView is created with no saved state and resumed once, when its row is
            // inflated; recycled rows keep using that same MapView.
            viewHolder.mapview.onCreate(null);
            viewHolder.mapview.onResume();
            viewHolder.mapview.setPadding(0,0,0,-90);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }

        String date;
        String timestr;
        String time;
        String distance;
        String unit;
        // This "MMM yyyy" formatter gives the header text and is reused below to compare this
        // row's month with the previous row's.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        date =   formatter.format(dataModel.getStartTime());
        timestr = DateFormat.getDateInstance().format(dataModel.getStartTime());

        String image_name;

        if (flag_iskmh) {
            // Total time is read as milliseconds: 3725000 becomes 3725 s, which getTimeFormat
            // shows as 01:02:05.
            time = getTimeFormat(dataModel.gettotalTime().intValue() / 1000);
            // The stored distance is divided by 1000 and printed with two decimals, so 5234.0
            // gives "5.23".
            distance = String.format(Locale.US,"%.2f",dataModel.getDistanceKMH() / 1000.0);
            image_name = dataModel.getInput_activity_image_name();
            unit = "km";

        } else {

            time = getTimeFormat(dataModel.gettotalTime().intValue() / 1000);
            distance = String.format(Locale.US,"%.2f",dataModel.getDistanceMPH() / 1000.0);
            image_name = dataModel.getInput_activity_image_name();
            unit = "mi";
        }


        // Highest recorded BPM; an empty list yields 0, which hides the heart icon.
        int heart = getMaxvalueInteger(dataModel.getArraylist_BPM());

        if (heart > 0) {
            viewHolder.heartIcon.setVisibility(View.VISIBLE);


        }else{
            viewHolder.heartIcon.setVisibility(View.INVISIBLE);

        }


        //STICKY HEADERS

        // A row shows the month header when its month differs from the previous row's (the list
        // is newest first). Computed per position, so re-binding a row or scrolling back gives
        // the same answer.
        boolean showHeader = position == 0
                || !formatter.format(locationObjects.get(position - 1).getStartTime()).equals(date);
        viewHolder.header.setVisibility(showHeader ? View.VISIBLE : View.GONE);


        viewHolder.header.setText(date);
        viewHolder.date.setText(timestr);
        viewHolder.distance.setText(distance);
        viewHolder.disunit.setText(unit);
        viewHolder.time.setText(time);
        // The activity icon is looked up by name among the drawables of the app's package.
        viewHolder.image.setImageResource(context.getResources().getIdentifier(image_name,
                "drawable", mApp.get_PACKAGE_NAME()));



        final String base64String = dataModel.getMapBitmap();

        // A stored image means the route was already captured, so the live map is hidden.
        // Otherwise a new callback draws the route, and the thumbnail is cleared so a recycled row
        // shows no other record's image.
        if (base64String != null && base64String.length() > 0){

            // Decoding may also shrink an oversized stored image and save it back to the database.
            Bitmap bitmap = getBitmap_from_base64String(base64String, dataModel);
            viewHolder.mapThumbnail.setImageBitmap(bitmap);
            viewHolder.mapview.setVisibility(View.GONE);

        }else {

            OnMapReadyCallback callback = new MyMapCallback(dataModel, position);

            // getMapAsync runs on every bind of such a row, so a recycled MapView is redrawn for
            // the current record.
            viewHolder.mapview.getMapAsync(callback);
            viewHolder.mapThumbnail.setImageDrawable(null);
            viewHolder.mapview.setVisibility(View.VISIBLE);

        }

        return convertView;
    }

    /**
     * Returns the adapter's internal list itself, so changes to it alter what getView and the map
     * callbacks read.
     */
    public ArrayList<LocationObject> getLocationObjectList() {
        return locationObjects;
    }

    /**
     * Builds the route drawing data in its constructor and applies it when the map is ready. pos
     * is kept so that callbacks read the record at that position from locationObjects at the
     * moment they fire.
     */
    public class MyMapCallback implements OnMapReadyCallback {

        private final int pos;
        private PolylineOptions po;
        private CameraUpdate cu;
        /**
         * isloaded and isMoved record whether the map has finished loading and whether the camera
         * has gone idle; a snapshot needs both.
         */
        private boolean isloaded = false;
        private boolean isMoved = false;

         private MyMapCallback(LocationObject locationObject, int pos) {

             MapsInitializer.initialize(context);
            this.pos = pos;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            ArrayList<LatLng> latlnglist = new ArrayList<>();

            ArrayList<Double> arraylist_LAT = locationObject.getArraylist_LAT();
            ArrayList<Double> arraylist_LNG = locationObject.getArraylist_LNG();

            // Long routes are thinned. Up to 60 points, every point is used. Above that, the step
            // is size / 20: 100 points give step 5 (indices 0, 5, … 95, so 20 points), and 61
            // points give step 3 (21 points).
            int size = arraylist_LAT.size();
            int reduce_size = 1;
            if (size > 60) {
                reduce_size = size / 20;
            }

            for (int i = 0; i < size; i += reduce_size) {

                // An index failure, such as a longitude list shorter than the latitude list, stops
                // sampling but keeps the points already gathered.
                try {
                    LatLng latlng = new LatLng(arraylist_LAT.get(i),
                            arraylist_LNG.get(i));
                    latlnglist.add(latlng);
                    builder.include(latlng);

                } catch (Exception e) {

                    e.printStackTrace();

                    break;
                }
            }

            // With no points, po and cu stay null and onMapReady only styles the map.
            if (latlnglist.size() > 0) {

                po = new PolylineOptions().width(10f);

                po.color(context.getColor(R.color.colorAccent)).geodesic(true);
                po.addAll(latlnglist);

                // The route's bounds are widened by expandBounds before the camera update is built
                // with zero padding.
                LatLngBounds bounds = expandBounds(builder.build());

                try {

                    cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);

                } catch (Exception w) {


                    // If the camera update cannot be built, cu stays null and onMapReady draws no
                    // route.
                    w.printStackTrace();
                }
            }

        }


        @Override
        public void onMapReady(final GoogleMap googleMap) {


                // Clearing first removes any polyline left from the record this recycled MapView
                // showed before.
                googleMap.clear();
                googleMap.setMapStyle(MapStyleOptions.
                        loadRawResourceStyle(context, R.raw.map_in_retro));


                // With gestures off the map stays fixed; taps still arrive through the click
                // listener below.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);


                if ((cu != null) && (po != null)) {

                    googleMap.addPolyline(po);
                    googleMap.moveCamera(cu);
                    // Each listener sets its own flag and passes the other's current value, so the
                    // snapshot is taken by whichever of the two events comes second. Camera-idle
                    // events after loading take it again.
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {

                            // Both delayed runnables are posted to the main looper, which is where
                            // getMapSnapshot must run.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isloaded = true;
                                    getMapSnapshot(locationObjects.get(pos), googleMap, isMoved, true);
                                }
                            }, 20);
                        }
                    });

                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isMoved = true;
                                    getMapSnapshot(locationObjects.get(pos), googleMap, true, isloaded);
                                }
                            }, 20);
                        }
                    });


                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {

                            try {

                                // Forwards the tap to the ListView as a click on the row at pos,
                                // then marks that row's visible child as pressed. Failures, such
                                // as a null child when the row is off screen, are caught and
                                // logged.
                                View view = listView.findViewWithTag(listView.getAdapter().getItem(pos));
                                listView.performItemClick(view, pos, listView.getAdapter().getItemId(pos));
                                listView.getChildAt(pos - listView.getFirstVisiblePosition()).setPressed(true);


                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        }
                    });
                }


        }
    }

    /**
     * Compresses to JPEG at quality 80 and returns Base64 with default flags, the same flags
     * getBitmap_from_base64String decodes with.
     */
    private String getBase64String_from_Bitmap(Bitmap bitmap){

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String base64_String = Base64.encodeToString(byteArray, Base64.DEFAULT);

        try {

            byteArrayOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return base64_String;

    }

    /**
     * Decodes the stored image. If both sides exceed 80 px, it is scaled to 80×80, re-encoded into
     * the record, and the record is saved as JSON under its end time, so later decodes skip the
     * scaling.
     */
    private Bitmap getBitmap_from_base64String(String base64_String, LocationObject locationObject) {

        byte[] byteArray1 = Base64.decode(base64_String, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray1, 0, byteArray1.length);

        if ((bitmap.getWidth() > 80) && (bitmap.getHeight() > 80)){

            bitmap = Bitmap.createScaledBitmap(bitmap,80,80, true);
            locationObject.setMapBitmap(getBase64String_from_Bitmap(bitmap));
            String workout = new Gson().toJson(locationObject);

            db.addData(locationObject.getEndTime(), workout);

        }


        return bitmap;
    }

    /**
     * Does nothing until both isMoved and isloaded are true. The snapshot is cropped from its
     * top-left corner to a square as wide as the snapshot, scaled to 80×80, stored on the record,
     * and the record's JSON is saved keyed by its end time.
     */
    private void getMapSnapshot(final LocationObject locationObject, final GoogleMap googleMap, final boolean  isMoved, final boolean isloaded) {

        // GoogleMap may be used on the main thread only; both callers run there.
                if (isMoved && isloaded){

                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {

                        Bitmap croppedBitmap = Bitmap.createBitmap(snapshot, 0, 0,
                                snapshot.getWidth(), snapshot.getWidth());

                        Bitmap bitmap = Bitmap.createScaledBitmap(croppedBitmap,80, 80, true);

                        locationObject.setMapBitmap(getBase64String_from_Bitmap(bitmap));
                        String workout = new Gson().toJson(locationObject);

                        db.addData(locationObject.getEndTime(), workout);
                    }
                });

            }
    }

    /**
     * Returns 0 for an empty list, where Collections.max would throw.
     */
    private int getMaxvalueInteger(ArrayList<Integer> arrayList) {

        if (arrayList.isEmpty()){
            return 0;
        }

        return Collections.max(arrayList);
    }

    /**
     * Splits seconds into hours, minutes and seconds, so 3725 gives 01:02:05. Hours do not wrap,
     * so 90000 gives 25:00:00.
     */
    private String getTimeFormat(int totalSecs) {
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;

        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * New bounds are built from the two SphericalUtil.computeOffset results. The northeast corner is passed 1.65 times
     * d, and the southwest corner d itself.
     */
    private static LatLngBounds expandBounds(LatLngBounds bounds){

        // d is the diagonal of the route's bounds in metres. Heading -180 moves the northeast
        // corner south and heading 0 moves the southwest corner north. With d = 1000 m the corners
        // shift 1650 m and 1000 m, and the result is the smallest box holding both shifted points.
        double d = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);

        double factor = 1.65;
        LatLng newNorthEast = SphericalUtil.computeOffset(bounds.northeast, factor*d, -180);
        LatLng newSouthWest = SphericalUtil.computeOffset(bounds.southwest, d, 0);

        return LatLngBounds.builder().include(newNorthEast).include(newSouthWest).build();
    }

    /**
     * The list goes to ArrayAdapter, which supplies the row count, and is also copied into
     * locationObjects, which getView reads. The database handler comes from the App singleton.
     */
    public CustomAdapter(Context context, final ArrayList<LocationObject> objects, boolean isKMH, ListView listview) {
        super(context, R.layout.list_item_history, objects);
        this.context = context;
        locationObjects.addAll(objects);
        this.flag_iskmh = isKMH;
        this.listView = listview;
        this.mApp = App.getInstance();
        this.db = mApp.getdblocation();

    }

    /**
     * Holds a row's views, found once at inflation and stored as the row's tag.
     */
    public static class ViewHolder {

        public AppCompatTextView header;
        public AppCompatTextView date;
        public AppCompatTextView time;
        public AppCompatImageView image;
        public AppCompatImageView heartIcon;
        public AppCompatImageView mapThumbnail;
        public AppCompatTextView distance;
        public AppCompatTextView disunit;

        public MapView mapview;

        private ViewHolder() {}

    }
}
