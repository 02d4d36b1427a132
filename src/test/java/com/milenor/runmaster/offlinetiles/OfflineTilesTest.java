package com.milenor.runmaster.offlinetiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** J28: tiles seen on the map are downloaded from the tile server into the cache and then served from there. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTilesTest {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** The tile server's answer for a path: a PNG signature followed by the path, so each tile differs. */
    private static byte[] tileBytes(String path) {
        byte[] p = path.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[PNG_SIGNATURE.length + p.length];
        System.arraycopy(PNG_SIGNATURE, 0, out, 0, PNG_SIGNATURE.length);
        System.arraycopy(p, 0, out, PNG_SIGNATURE.length, p.length);
        return out;
    }

    @Test
    public void recordedTilesAreDownloadedAndServedFromTheCache() throws Exception {
        App app = App.getInstance();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = tileBytes(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";

        // The map in saving mode records the tiles it shows and draws none.
        OfflineTileProvider recorder = new OfflineTileProvider(app, url, "style0", true);
        assertSame(TileProvider.NO_TILE, recorder.getTile(3, 5, 19));

        Intent start = new Intent(app, DownloadService.class).setAction("service_download_start")
                .putExtra("list", new Gson().toJson(recorder.getArrayList()))
                .putExtra("url", url)
                .putExtra("tag", "style0");
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // z 19 and its four children at z 20 (the deepest level) are saved as cache/style0/x_y_z.png.
        int[][] tiles = {{3, 5, 19}, {6, 10, 20}, {7, 10, 20}, {6, 11, 20}, {7, 11, 20}};
        File dir = new File(app.getCacheDir(), "style0");
        long deadline = System.currentTimeMillis() + 20000;
        for (int[] t : tiles) {
            File f = new File(dir, t[0] + "_" + t[1] + "_" + t[2] + ".png");
            int size = tileBytes("/" + t[2] + "/" + t[0] + "/" + t[1] + ".png").length;
            while (f.length() != size && System.currentTimeMillis() < deadline) Thread.sleep(50);
            assertEquals(f.getName(), size, f.length());
        }
        // The service stops itself a few seconds after its pass, and the test JVM lives on.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With the server gone, the tiles come from the cache.
        server.stop(0);
        OfflineTileProvider provider = new OfflineTileProvider(app, url, "style0", false);
        Tile tile = provider.getTile(7, 11, 20);
        assertEquals(256, tile.width);
        assertArrayEquals(tileBytes("/20/7/11.png"), tile.data);
        assertArrayEquals(tileBytes("/19/3/5.png"), provider.getTile(3, 5, 19).data);
    }

    @Test
    public void tilesRequestedFromSeveralMapThreadsAreAllRecorded() throws Exception {
        OfflineTileProvider recorder = new OfflineTileProvider(App.getInstance(), "http://127.0.0.1/{z}/{x}/{y}.png", "style0", true);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int y = t;
            threads[t] = new Thread(() -> {
                for (int x = 0; x < 5000; x++) recorder.getTile(x, y, 19);
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        assertEquals(20000, recorder.getArrayList().size());
    }
}
