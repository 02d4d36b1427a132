/*
 * Loads one workout's JSON by id and draws it once in onCreate into a square bitmap. That bitmap
 * is kept in a field, and the share button, the share menu item and the save menu item each write
 * it out as a PNG through writePng. drawSummary places the text and the stats and hands a box to
 * drawTrack, which scales the coordinates to fit that box. Every way out (up button, back press,
 * load failure) goes through exitActivity, which may reopen the calling screen before finishing.
 * The Intent flags read in onCreate decide both which database is read and where exitActivity
 * returns.
 */
package com.milenor.runmaster.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.locationobject.LocationObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows a summary picture of one workout (activity name, date, distance, duration, pace and the
 * track) and shares it as a PNG through ACTION_SEND.
 * Extras: "locationobject" (long id), "enableSaveMenu" (the save item stores the picture in the
 * app's pictures directory), "fromSaveWorkoutActivity" (the id is the data database's temporary
 * workout; leaving goes back to SaveWorkoutActivity, so the workout still ends saved or
 * discarded there) and "fromHistoryActivity" (the id is a saved workout of the location database;
 * leaving goes back to HistoryActivity).
 */
public class ShareActivity extends AppCompatActivity {

    /**
     * Side in pixels of the square picture; the fixed coordinates in drawSummary (text baselines
     * at 120, 180, 930 and 985, track box 60..1020 by 230..800) assume this size.
     */
    private static final int SIZE = 1080;

    private App mApp;
    private long locationobject_id;
    private boolean enableSaveMenu;
    private boolean fromSaveWorkoutActivity;
    private boolean fromHistoryActivity;
    /**
     * Stays null until onCreate has drawn it, so sharePicture and savePicture return early if
     * reached after a failed load.
     */
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        mApp = App.getInstance();
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.title_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        locationobject_id = intent.getLongExtra("locationobject", 0L);
        enableSaveMenu = intent.getBooleanExtra("enableSaveMenu", false);
        fromSaveWorkoutActivity = intent.getBooleanExtra("fromSaveWorkoutActivity", false);
        fromHistoryActivity = intent.getBooleanExtra("fromHistoryActivity", false);

        // Routes the system back press through exitActivity, so back behaves like the up button
        // and reopens the screen this one came from.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitActivity();
            }
        });

        // Only the SaveWorkoutActivity case reads the data database; the history case and a launch
        // with neither flag both read the location database.
        String json = fromSaveWorkoutActivity
                ? mApp.getdbdata().getData(locationobject_id)
                : mApp.getdblocation().getData(locationobject_id);
        LocationObject locationObject = null;
        try {
            locationObject = new Gson().fromJson(json, LocationObject.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A missing row gives null JSON, which Gson turns into a null object; that case, a parse
        // error caught above and an id of 0 all end here with the error toast and an exit.
        if (locationObject == null || locationobject_id == 0L) {
            new ToastHelper(this).showtoast(getString(R.string.share_error), Toast.LENGTH_LONG);
            exitActivity();
            return;
        }

        // The default of 1 means metric units when the km/h flag has never been stored.
        boolean iskmh = mApp.getdbdata().getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;
        picture = drawSummary(locationObject, iskmh);
        ((AppCompatImageView) findViewById(R.id.iv_share_picture)).setImageBitmap(picture);
        // The button and the share menu item run the same sharePicture, so both share the same
        // bitmap.
        findViewById(R.id.button_share).setOnClickListener(v -> sharePicture());
    }

    /**
     * The summary picture: name and date on top, the track in the middle (scaled to fit, north up,
     * longitudes shrunk by the cosine of the mean latitude), distance, duration and pace below.
     */
    static Bitmap drawSummary(LocationObject lo, boolean iskmh) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x26, 0x32, 0x38));

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextSize(72);
        // A null activity name draws as an empty string rather than failing.
        String name = lo.getInput_activity_name() != null ? lo.getInput_activity_name().toUpperCase(Locale.getDefault()) : "";
        canvas.drawText(name, 60, 120, text);
        text.setTypeface(Typeface.DEFAULT);
        text.setTextSize(40);
        text.setColor(Color.rgb(0xB0, 0xBE, 0xC5));
        canvas.drawText(new SimpleDateFormat("EEEE, dd.MM.yyyy  HH:mm", Locale.getDefault())
                .format(lo.getStartTime()), 60, 180, text);

        // The track gets the box from x 60 to 1020 and y 230 to 800, between the date line and the
        // stats row.
        drawTrack(canvas, lo.getArraylist_LAT(), lo.getArraylist_LNG(), 60, 230, SIZE - 60, 800);

        // The stored distance is divided by 1000 and printed with two decimals, e.g. 5234 gives
        // "5.23".
        double distance = (iskmh ? lo.getDistanceKMH() : lo.getDistanceMPH()) / 1000.0;
        int pace = iskmh ? lo.getPaceKMH() : lo.getPaceMPH();
        // Negative totals are clamped to 0; e.g. 3725 s prints as 01:02:05 and a pace of 325
        // prints as 5:25. Locale.US keeps the decimal point a dot on every device.
        long seconds = Math.max(0L, lo.gettotalTime() / 1000);
        String[] values = {
                String.format(Locale.US, "%.2f", distance),
                String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60),
                String.format(Locale.US, "%d:%02d", pace / 60, pace % 60)};
        String[] units = {iskmh ? "km" : "mi", "h:m:s", iskmh ? "min/km" : "min/mi"};
        Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
        value.setColor(Color.WHITE);
        value.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        value.setTextSize(64);
        value.setTextAlign(Paint.Align.CENTER);
        Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
        unit.setColor(Color.rgb(0xFF, 0x6D, 0x00));
        unit.setTextSize(36);
        unit.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 3; i++) {
            // Centres the three columns at 180, 540 and 900, each a third of the width.
            float x = SIZE / 6f + i * SIZE / 3f;
            canvas.drawText(values[i], x, 930, value);
            canvas.drawText(units[i], x, 985, unit);
        }
        return bitmap;
    }

    private static void drawTrack(Canvas canvas, ArrayList<Double> lat, ArrayList<Double> lng,
                                  float left, float top, float right, float bottom) {
        int n = Math.min(lat.size(), lng.size());
        // With fewer than two points there is no line to draw, so the box is left empty.
        if (n < 2) return;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minLat = Math.min(minLat, lat.get(i));
            maxLat = Math.max(maxLat, lat.get(i));
            minLng = Math.min(minLng, lng.get(i));
            maxLng = Math.max(maxLng, lng.get(i));
        }
        // Longitude degrees shrink with latitude; at a mid-latitude of 60° the cosine is 0.5, so a
        // degree of longitude is drawn half as wide as a degree of latitude.
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The 1e-9 floor keeps a purely north–south or east–west track, or identical points, from
        // dividing by zero below.
        double w = Math.max((maxLng - minLng) * cos, 1e-9);
        double h = Math.max(maxLat - minLat, 1e-9);
        // Taking the smaller scale keeps the aspect ratio. E.g. in the 960 by 570 box with w 0.01
        // and h 0.005, the scale is min(96000, 114000) = 96000, giving a drawn size of 960 by 480.
        // The next two lines centre it, so offY = 230 + (570 − 480) / 2 = 275.
        double scale = Math.min((right - left) / w, (bottom - top) / h);
        float offX = (float) (left + ((right - left) - w * scale) / 2);
        float offY = (float) (top + ((bottom - top) - h * scale) / 2);
        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float x = (float) (offX + (lng.get(i) - minLng) * cos * scale);
            // Latitude is measured down from maxLat because canvas y grows downward, which puts
            // north at the top.
            float y = (float) (offY + (maxLat - lat.get(i)) * scale);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(12);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(Color.rgb(0xFF, 0x6D, 0x00));
        canvas.drawPath(path, line);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        // Start and end dots are drawn after the path so they sit on top of the line.
        canvas.drawCircle((float) (offX + (lng.get(0) - minLng) * cos * scale), (float) (offY + (maxLat - lat.get(0)) * scale), 16, dot);
        dot.setColor(Color.rgb(0xE5, 0x39, 0x35));
        canvas.drawCircle((float) (offX + (lng.get(n - 1) - minLng) * cos * scale), (float) (offY + (maxLat - lat.get(n - 1)) * scale), 16, dot);
    }

    /** Writes the picture as a PNG into the cache and offers it through ACTION_SEND. */
    private void sharePicture() {
        if (picture == null) return;
        // A fixed cache subdirectory, and a file name built only from the id, mean that sharing
        // the same workout again overwrites the same file.
        File dir = new File(getCacheDir(), "share");
        if (!dir.exists() && !dir.mkdirs()) {
            new ToastHelper(this).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            return;
        }
        File file = new File(dir, "workout_" + locationobject_id + ".png");
        if (!writePng(file)) {
            new ToastHelper(this).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            return;
        }
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
        // authority covers the file's directory.
        Uri uri = FileProvider.getUriForFile(this, mApp.get_PACKAGE_NAME() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share_button)));
    }

    /** Stores the picture in the app's own pictures directory (no storage permission needed). */
    private void savePicture() {
        if (picture == null) return;
        // getExternalFilesDir returns null when shared storage is not available, which is reported
        // like a failed mkdirs.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            new ToastHelper(this).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            return;
        }
        // Uses the same name as the shared copy, so saving the same workout again replaces the
        // earlier file.
        File file = new File(dir, "workout_" + locationobject_id + ".png");
        new ToastHelper(this).showtoast(getString(writePng(file)
                ? R.string.share_saved : R.string.info_error_creating_file), Toast.LENGTH_LONG);
    }

    private boolean writePng(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect. The result is compress's
            // own success flag, and try-with-resources closes the stream in both outcomes.
            return picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_workout, menu);
        // enableSaveMenu is already set in onCreate before the menu is built, so the save item
        // shows only when the caller asked for it.
        menu.findItem(R.id.menu_save_picture).setVisible(enableSaveMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitActivity();
            return true;
        } else if (id == R.id.menu_share_picture) {
            sharePicture();
            return true;
        } else if (id == R.id.menu_save_picture) {
            savePicture();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * SaveWorkoutActivity and HistoryActivity finish when they open this screen, so leaving it
     * opens the one it came from again with the same workout. From SaveWorkoutActivity this keeps
     * the recorder's handshake going: the workout is still to be saved or discarded there.
     */
    private void exitActivity() {
        // With neither flag, or an id of 0, nothing is reopened and the screen just finishes.
        if (fromSaveWorkoutActivity && locationobject_id != 0L) {
            startActivity(new Intent(this, SaveWorkoutActivity.class).putExtra("locationobject", locationobject_id));
        } else if (fromHistoryActivity && locationobject_id != 0L) {
            startActivity(new Intent(this, HistoryActivity.class).putExtra("locationobject", locationobject_id));
        }
        finish();
        // Called after finish so the closing screen fades out instead of using the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
