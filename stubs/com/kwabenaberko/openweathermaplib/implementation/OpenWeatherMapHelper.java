// Stand-in for com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
// (OpenWeatherMap-Android-Library, not served). It fetches "weather?lat=..&lon=.." from a base URL
// that is a setting: setBaseUrl(...) or the system property "openweathermap.baseurl", default
// https://api.openweathermap.org/data/2.5/ (tests point it at http://127.0.0.1:port/). The request
// runs with HttpURLConnection on a background thread; the JSON is parsed with Gson into the model
// classes and the callback runs on the main thread.
package com.kwabenaberko.openweathermaplib.implementation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenWeatherMapHelper {
    public static final String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5/";
    private static volatile String baseUrl;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String apiKey;
    private String units = "standard";
    private String language = "en";

    public OpenWeatherMapHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Sets the base URL for all helpers; null goes back to the property or the default. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        String url = baseUrl;
        if (url == null) {
            url = System.getProperty("openweathermap.baseurl", DEFAULT_BASE_URL);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void getCurrentWeatherByGeoCoordinates(double latitude, double longitude,
                                                  final CurrentWeatherCallback callback) {
        final String url = getBaseUrl() + "weather?lat=" + latitude + "&lon=" + longitude
                + "&units=" + enc(units) + "&lang=" + enc(language) + "&appid=" + enc(apiKey);
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                final CurrentWeather weather = new Gson().fromJson(get(url), CurrentWeather.class);
                if (weather == null || weather.getMain() == null) {
                    throw new IOException("no weather in the answer");
                }
                main.post(() -> callback.onSuccess(weather));
            } catch (final Exception e) {
                final Throwable t = e.getMessage() != null ? e : new IOException(e.toString());
                main.post(() -> callback.onFailure(t));
            }
        });
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : read(in);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format(Locale.US, "HTTP %d: %s", code, body));
            }
            return body;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
