/*
 * Runs a local HTTP server and points OpenWeatherMapHelper's base URL at it, so the weather
 * screen's request for the given latitude and longitude reaches this test. The handler records the
 * request URI and answers with the fixed JSON for status 200, or a small error body for any other
 * status; a test sets status before opening the screen. open builds the screen and polls until the
 * city line leaves its loading text, then each test checks the recorded query and the texts shown.
 * tearDown resets the base URL to null and stops the server.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** J23: the weather screen asks the weather service for the point it is given and shows the answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherActivityTest {
    /**
     * A reply in the current-weather JSON shape; its city, country, temperature, description,
     * humidity and wind speed are the values the first test expects on screen.
     */
    private static final String WEATHER = "{\"coord\":{\"lon\":8.31,\"lat\":47.05},"
            + "\"weather\":[{\"id\":801,\"main\":\"Clouds\",\"description\":\"few clouds\",\"icon\":\"02d\"}],"
            + "\"main\":{\"temp\":18.4,\"temp_min\":17.0,\"temp_max\":19.0,\"pressure\":1015,\"humidity\":62},"
            + "\"wind\":{\"speed\":4.2,\"deg\":250},\"sys\":{\"country\":\"CH\"},\"name\":\"Luzern\"}";

    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence an
     * AtomicReference.
     */
    private final AtomicReference<String> query = new AtomicReference<>();
    /**
     * Read by the handler on each request; the second test sets 401 before opening the screen so
     * the error body is sent.
     */
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the port actually bound is read back through getAddress for
        // the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, including the /weather request.
        server.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().toString());
            byte[] body = (status == 200 ? WEATHER : "{\"cod\":401}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set statically on the helper, so it must happen before the screen is built and sends its
        // request.
        OpenWeatherMapHelper.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        // Cleared so the address of this test's stopped server does not stay in the static helper
        // for later tests.
        OpenWeatherMapHelper.setBaseUrl(null);
        server.stop(0);
    }

    private WeatherActivity open() throws InterruptedException {
        Intent intent = new Intent(App.getInstance(), WeatherActivity.class)
                .putExtra("weatherLocation_lat", 47.05)
                .putExtra("weatherLocation_lon", 8.31);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        TextView city = activity.findViewById(R.id.tv_weather_city);
        String loading = activity.getString(R.string.weather_loading);
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, while the city still shows
        // the loading text; the sleep gives the reply time to arrive, and idling runs the posted
        // screen update.
        for (int i = 0; i < 100 && loading.contentEquals(city.getText()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private String text(WeatherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCurrentWeatherAtThePoint() throws Exception {
        WeatherActivity activity = open();
        // The recorded query is also the failure message, so a wrong request URL is printed if the
        // prefix check fails.
        assertTrue(query.get(), query.get().startsWith("/weather?lat=47.05&lon=8.31&units=metric"));
        assertEquals("Luzern, CH", text(activity, R.id.tv_weather_city));
        assertEquals("18.4 °C", text(activity, R.id.tv_weather_temp));
        assertEquals("few clouds", text(activity, R.id.tv_weather_description));
        assertEquals("Humidity: 62 %", text(activity, R.id.tv_weather_humidity));
        assertEquals("Wind: 4.2 m/s", text(activity, R.id.tv_weather_wind));
        Screens.save(activity, "weather");
    }

    @Test
    public void imperialSettingAsksInFahrenheitAndAFailedAnswerIsReported() throws Exception {
        App app = App.getInstance();
        // With the km/h flag at 0, the screen must ask in imperial units.
        app.getdbdata().setDBValue(app.get_FLAG_APP_KMH(), 0);
        status = 401;
        WeatherActivity activity = open();
        assertTrue(query.get(), query.get().contains("units=imperial"));
        // On a failed answer the error text takes the city line and the temperature line is left
        // empty.
        assertEquals(activity.getString(R.string.weather_error), text(activity, R.id.tv_weather_city));
        assertEquals("", text(activity, R.id.tv_weather_temp));
    }
}
