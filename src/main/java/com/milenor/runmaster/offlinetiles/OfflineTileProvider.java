/*
 * Supplies 256×256 map tiles to a Google Maps tile overlay in one of two modes, chosen at
 * construction. In savetile mode, getTile only records each requested x/y/z in a lock-guarded list
 * and returns NO_TILE, and getArrayList hands out a copy of what was collected. Otherwise, getTile
 * looks for cacheDir/<mapstyle>/x_y_z.png and reads it if present. If the file is missing and a
 * network is up, it fills the URL template and streams the image from the server. Any failure
 * yields NO_TILE, and fetched images are returned to the map but never written to the cache here.
 */
package com.milenor.runmaster.offlinetiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public class OfflineTileProvider implements TileProvider {
    /**
     * Read chunk sizes passed to readTile: 16 KiB when the source is a cached file, 8 KiB for a
     * network stream.
     */
    private static final int BUFFER_SIZE_FILE = 16384;
    private static final int BUFFER_SIZE_NETWORK = 8192;//8kB
    private final Context context;
    private final String TAG = OfflineTileProvider.class.getSimpleName();
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private final String urlTemplate;
    private final String mapstyle;
    private final boolean savetile;
    /**
     * Looked up once in the constructor and read by isNetworkConnected on every cache miss.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Filled only in savetile mode, from the map's tile threads, so it is used under its own lock;
     * getArrayList hands out a copy.
     */
    private final ArrayList<TileCoordinatesObject> arrayList = new ArrayList<>();

    public OfflineTileProvider(Context context, String urlString,String mapstyle,boolean savetile) {
        this.context = context;
        this.urlTemplate = urlString;
        this.mapstyle = mapstyle;
        this.savetile = savetile;
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d(TAG, "getTile() url: " + urlString);
    }
    /**
     * On Android 10 and later, returns true when the active network has a cellular, Wi‑Fi,
     * Ethernet or VPN transport. On older releases, returns true when the active network is
     * connected or connecting. A null manager or no active network gives false.
     */
    private boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            }else{
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        }
        return false;
    }
    /**
     * Drains the stream into memory in chunks of buffersize bytes and returns the bytes. On an
     * exception it logs and returns null, which getTile turns into NO_TILE. The finally block
     * closes both streams whether or not the read succeeded.
     */
    private byte[] readTile(InputStream in, int buffersize) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int nRead;
            byte[] data = new byte[buffersize];
            while ((nRead = in.read(data, 0, buffersize)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }finally {
            try {in.close();}            catch (IOException e) {Log.d(TAG,e.toString());}
            try {buffer.close();}            catch (IOException e) {Log.d(TAG,e.toString());}
        }
        return null;
    }
    public ArrayList<TileCoordinatesObject> getArrayList(){
        synchronized (arrayList) {
            return new ArrayList<>(arrayList);
        }
    }
    @Override
    public Tile getTile(int x, int y, int z) {
        Log.d(TAG, "getTile() x: " + x + " y: " + y + " z: " + z);
        byte[] image = null;
        try {
            if(savetile) {
                synchronized (arrayList) {
                    arrayList.add(new TileCoordinatesObject(x,y,z));
                }
                // In this mode the map is told that no tile exists here, so nothing is drawn while
                // coordinates are being collected.
                return TileProvider.NO_TILE;
            }else {
                @SuppressLint("SdCardPath") final File dir = new File(context.getCacheDir(), "/"+mapstyle+"/");
                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                // The cache key is the tile address; for example, x=3, y=5, z=10 becomes
                // 3_5_10.png inside the map style folder.
                File file = new File(dir, x + "_" + y + "_" + z + ".png");
                if (file.exists()) {
                    image = readTile(Files.newInputStream(file.toPath()), BUFFER_SIZE_FILE);
                } else {
                    if (isNetworkConnected(connectivityManager)) {
                        String[] subdomains = {"a", "b", "c"};
                        Random r = new Random();
                        // Picks one of the a, b and c subdomains at random for the {s}
                        // placeholder; {z}, {x} and {y} are then replaced by the tile address.
                        int subdomain = r.nextInt(subdomains.length);
                        String vurl = urlTemplate.replace("{s}", "" + subdomains[subdomain]).replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
                        image = readTile(FirebasePerfUrlConnection.openStream(new URL(vurl)), BUFFER_SIZE_NETWORK);
                    }
                    else return TileProvider.NO_TILE;
                }
                // A null from readTile means the read failed, so the map gets NO_TILE rather than
                // a tile with no data.
                if (image == null)return TileProvider.NO_TILE;
            }
        } catch (Exception e) {
            Log.d(TAG, "getTile() Exeption: " + e.getMessage());
            return TileProvider.NO_TILE;
        }
        return new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }
}
