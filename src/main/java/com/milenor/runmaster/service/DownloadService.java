/*
 * Foreground service that downloads map tiles into the app cache for offline use. An ACTION_START
 * intent carries a JSON list of tile coordinates, a URL template and a map style. The list is
 * widened by up to four finer zoom levels and processed by a ten-thread pool, and each tile is
 * fetched only if cacheDir/<style>/x_y_z.png is missing. Progress appears as a percentage in one
 * notification whose Cancel action sends ACTION_CLOSE; that action and the end of the last task
 * both go through exitService.
 */
package com.milenor.runmaster.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.GlobalAttributes;
import com.milenor.runmaster.offlinetiles.TileCoordinatesObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    private final String TAG = DownloadService.class.getSimpleName();
    /**
     * Upper bound for calculateListsfromZoom; the generated levels stop at zoom MAX_ZOOM − 1.
     */
    private final int MAX_ZOOM = 21;
    private final int BUFFER_SIZE_NETWORK = 8192;//8kB
    private static final String ACTION_START = "service_download_start";
    private static final String ACTION_CLOSE = "service_download_stop";
    private NotificationManager notificationManager;
    /**
     * The same ID is used for startForeground and updateNotification, so each progress update
     * replaces the foreground notification instead of adding another.
     */
    private final int NOTI_ID = 2002791;
    private ConnectivityManager connectivityManager;
    private PendingIntent closeIntent;
    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Must run before getNotification, because it creates the channel the builder names and
        // sets closeIntent, which the Cancel action needs.
        initNotiChannels();
        startForeground(NOTI_ID, getNotification("0"));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Intents without an action are ignored; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (action == null) return Service.START_NOT_STICKY;
        switch (action) {
            case ACTION_START:
                Bundle bundle = intent.getExtras();
                String tilelist = bundle.getString("list");
                String urlTemplate = bundle.getString("url");
                String mMapStyle = bundle.getString("tag");

                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // TileCoordinatesObject entries.
                Type listType = new TypeToken<ArrayList<TileCoordinatesObject>>() {
                }.getType();
                ArrayList<TileCoordinatesObject> arrayList = new Gson().fromJson(tilelist, listType);
                updateNotification("0");
                connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                int numThreads = 10;
                executor = Executors.newFixedThreadPool(numThreads);
                ArrayList<TileCoordinatesObject> list = calculateListsfromZoom(arrayList,5);
                for (int i = 0; i < numThreads; i++) {
                    int index = i;
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            loadandsaveTiles(list, urlTemplate, mMapStyle);
                            // the last task stops the service after a short delay
                            if (index == numThreads - 1) {
                                try {
                                    // The pause gives the other tasks five more seconds before
                                    // exitService's shutdownNow interrupts them; an interruption
                                    // during the sleep goes straight to exitService.
                                    Thread.sleep(5 * 1000);
                                    exitService();
                                }catch (InterruptedException e){
                                    Log.d(TAG,e.toString());
                                    exitService();
                                }
                            }
                        }
                    });
                }executor.shutdown();
                break;
            case ACTION_CLOSE:
                exitService();
                break;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns the start tiles followed by each finer level, with levels = min(MAX_ZOOM − start
     * zoom, total), counting the start level itself. The zoom is read from the first entry only,
     * so the entries are expected to share one zoom, and an empty list throws. Example: n tiles at
     * zoom 16 with total 5 give zooms 16 to 20, for n·(1+4+16+64+256) = 341n entries; at zoom 18
     * only zooms 18 to 20 remain, for 21n entries.
     */
    private ArrayList<TileCoordinatesObject> calculateListsfromZoom(ArrayList<TileCoordinatesObject> arrayListStart ,int total) {
        int levelsToMaxZoom = MAX_ZOOM - arrayListStart.get(0).getZ();
        int levels = Math.min(levelsToMaxZoom, total);
        ArrayList<ArrayList<TileCoordinatesObject>> arrayList1 = new ArrayList<>(levels);
        for (int i = 0; i < levels; i++) {
            if (i == 0) arrayList1.add(arrayListStart);
            else {
                ArrayList<TileCoordinatesObject> newone = calculateListx4(arrayList1.get(i - 1));
                arrayList1.add(newone);
            }
        }
        ArrayList<TileCoordinatesObject> fullsizelist = new ArrayList<>();
        for (int i = 0; i < arrayList1.size();i++) {
            fullsizelist.addAll(arrayList1.get(i));
        }
        return fullsizelist;
    }

    /**
     * Replaces each tile by its four children one zoom level deeper; for example, (3, 5, 10)
     * yields (6, 10, 11), (7, 10, 11), (6, 11, 11) and (7, 11, 11).
     */
    private ArrayList<TileCoordinatesObject> calculateListx4(ArrayList<TileCoordinatesObject> arrayListIN) {
        ArrayList<TileCoordinatesObject> arrayListOUT = new ArrayList<>(arrayListIN.size() * 4);
        for (TileCoordinatesObject o : arrayListIN) {
            arrayListOUT.add(new TileCoordinatesObject(o.getX() * 2, o.getY() * 2, o.getZ() + 1));
            arrayListOUT.add(new TileCoordinatesObject(o.getX() * 2 + 1, o.getY() * 2, o.getZ() + 1));
            arrayListOUT.add(new TileCoordinatesObject(o.getX() * 2, o.getY() * 2 + 1, o.getZ() + 1));
            arrayListOUT.add(new TileCoordinatesObject(o.getX() * 2 + 1, o.getY() * 2 + 1, o.getZ() + 1));
        }
        return arrayListOUT;
    }
    private Thread createThread(ArrayList<TileCoordinatesObject> arrayListstart ,String url ,String tag){
        Thread thread = new Thread(){
            @Override
            public void run() {
                Log.d(TAG, "run()");
                ArrayList<TileCoordinatesObject> list = calculateListsfromZoom(arrayListstart,5);
                loadandsaveTiles(list, url, tag);
                exitService();
            }
        };return thread;
    }
    /**
     * Stops the downloads, removes the notification and stops the service; the process (and the
     * app in it) lives on.
     */
    private void exitService() {
        // shutdownNow interrupts the running tasks, and loadandsaveTiles checks for that before
        // each tile.
        if (executor != null) executor.shutdownNow();
        // Android 13 and later use the STOP_FOREGROUND_REMOVE flag; older releases use the boolean
        // form, where true also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else stopForeground(true);
        stopSelf();
    }
    private Notification getNotification(String message) {
        int icon = R.drawable.ic_stat_notification;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.milenor.runmaster.download");
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.notification_downloading) + " " + message + "%");
        notificationBuilder.setSmallIcon(icon);
        // The Cancel button fires closeIntent, which starts this service with ACTION_CLOSE.
        notificationBuilder.addAction(new NotificationCompat.Action.Builder(null, getString(android.R.string.cancel), closeIntent).build());
        return notificationBuilder.build();
    }

    private void initNotiChannels() {
        NotificationChannel notificationChannel = new NotificationChannel("com.milenor.runmaster.download", GlobalAttributes.NOTI_CHANNEL_ID1_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        closeIntent = PendingIntent.getService(this, 1, new Intent(this, DownloadService.class).setAction(ACTION_CLOSE), PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Accepts a cellular, Wi‑Fi or Ethernet transport on the active network; unlike the tile
     * provider's check, a VPN transport alone does not count.
     */
    private boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Walks the list in order, and a tile already on disk is skipped without a network call. Each
     * tile runs inside its own try, so a failed download or write is logged and the loop moves on
     * to the next tile.
     */
    private void loadandsaveTiles(ArrayList<TileCoordinatesObject> arrayList, String urlTemplate, String mMapStyle) {
        int lastShownPercent = 0;
        for (int index = 0; index < arrayList.size(); index++) {
            if (Thread.currentThread().isInterrupted()) return;
            try {
                TileCoordinatesObject coord = arrayList.get(index);
                int x = coord.getX();
                int y = coord.getY();
                int z = coord.getZ();
                Log.d(TAG, "getTile() DownloadService x: " + x + " y " + y + " z " + z);
                @SuppressLint("SdCardPath")
                final File dir = new File(getApplicationContext().getCacheDir(), File.separatorChar + mMapStyle);
                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                File file = new File(dir, x + "_" + y + "_" + z + ".png");
                if (!file.exists()) {
                    // Without a usable network the tile is skipped, not retried, but it still
                    // counts toward the progress below.
                    if (isNetworkConnected(connectivityManager)) {
                        String[] subdomains = {"a", "b", "c"};
                        Random r = new Random();
                        int subdomain = r.nextInt(subdomains.length);
                        String vurl = urlTemplate
                                .replace("{s}", "" + subdomains[subdomain])
                                .replace("{z}", "" + z)
                                .replace("{x}", "" + x)
                                .replace("{y}", "" + y);
                        // readTile throws on a failed read before the output file is opened, so a
                        // failed fetch leaves no file behind.
                        byte[] image = readTile(FirebasePerfUrlConnection.openStream(new URL(vurl)),BUFFER_SIZE_NETWORK);
                        try(OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))){
                            out.write(image);
                        }
                    }
                }
                // The shown progress is index/size as a percentage plus one, truncated: with 200
                // tiles, index 0 shows 1 % and index 199 shows 100 %. The notification is
                // re-posted only when that whole number rises, so at most 100 times per pass.
                float percent = 100.0F * (index) / arrayList.size();
                int shownPercent = (int) (percent + 1);
                if (shownPercent > lastShownPercent) {updateNotification("" + shownPercent);
                    lastShownPercent = shownPercent;
                }
                Log.d(TAG, "getTile() DownloadService OutputStream %: " +shownPercent);
            } catch (Exception e) {Log.d(TAG, "getTile() Exeption: " + e.getMessage());}}}
    /**
     * Does nothing until initNotiChannels has set notificationManager.
     */
    private void updateNotification(String message) {
        if (notificationManager != null) {
            notificationManager.notify(NOTI_ID, getNotification(message));
        }
    }

    /**
     * Unlike the tile provider's version, this one passes read errors to the caller; the finally
     * block closes both streams either way.
     */
    private byte[] readTile(InputStream in, int buffersize) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int nRead;
            byte[] data = new byte[buffersize];
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        }finally {
            in.close();
            buffer.close();
        }
    }

}
