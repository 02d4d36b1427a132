/*
 * Reads a coordinate pair from the Intent, shows a loading text and asks OpenWeatherMap
 * asynchronously for the current weather there, with units and language set first. The callback
 * fills the views through showWeather or shows an error text. The metric field is set before the
 * request, and showWeather relies on it to label the values in the units that were requested. Both
 * callbacks check that the screen is still alive before touching any views.
 */
package com.milenor.runmaster.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather;
import com.milenor.runmaster.App;
import com.milenor.runmaster.BuildConfig;
import com.milenor.runmaster.R;

import java.util.Locale;

/**
 * The current weather at the point the workout page sends (doubles "weatherLocation_lat" and
 * "weatherLocation_lon"): city, temperature, description, icon, humidity and wind. The units follow
 * the km/h setting as in LocationManagerService: metric gives °C and m/s, imperial °F and mph.
 */
public class WeatherActivity extends AppCompatActivity {
    private static final String TAG = WeatherActivity.class.getSimpleName();
    /**
     * Public so senders can use the same keys as this screen reads.
     */
    public static final String EXTRA_LAT = "weatherLocation_lat";
    public static final String EXTRA_LON = "weatherLocation_lon";

    private AppCompatTextView tv_city, tv_location, tv_temp, tv_description, tv_humidity, tv_wind;
    private AppCompatImageView iv_icon;
    /**
     * Must match the units sent with the request, because showWeather picks the °C/°F and wind
     * labels from it.
     */
    private boolean metric;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.weather_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        tv_city = findViewById(R.id.tv_weather_city);
        tv_location = findViewById(R.id.tv_weather_location);
        tv_temp = findViewById(R.id.tv_weather_temp);
        tv_description = findViewById(R.id.tv_weather_description);
        tv_humidity = findViewById(R.id.tv_weather_humidity);
        tv_wind = findViewById(R.id.tv_weather_wind);
        iv_icon = findViewById(R.id.iv_weather_icon);

        // hasExtra is checked because getDoubleExtra's default of 0 could not be told apart from a
        // real point at 0,0; without both extras no request is made.
        if (!getIntent().hasExtra(EXTRA_LAT) || !getIntent().hasExtra(EXTRA_LON)) {
            tv_city.setText(R.string.weather_no_location);
            return;
        }
        double lat = getIntent().getDoubleExtra(EXTRA_LAT, 0);
        double lon = getIntent().getDoubleExtra(EXTRA_LON, 0);
        tv_location.setText(getString(R.string.weather_location, lat, lon));
        tv_city.setText(R.string.weather_loading);

        App app = App.getInstance();
        // The default of 1 means metric when the km/h flag has never been stored.
        metric = app.getdbdata().getDBValue(app.get_FLAG_APP_KMH(), 1) == 1;
        OpenWeatherMapHelper helper = new OpenWeatherMapHelper(BuildConfig.OPENWEATHER_API_KEY);
        helper.setUnits(metric ? "metric" : "imperial");
        // Passes the device language so the service returns weather descriptions in that language.
        helper.setLanguage(Locale.getDefault().getLanguage());
        helper.getCurrentWeatherByGeoCoordinates(lat, lon, new CurrentWeatherCallback() {
            @Override
            public void onSuccess(CurrentWeather currentWeather) {
                // The reply can arrive after the user has left, so views are only updated while
                // the activity is neither finishing nor destroyed.
                if (!isFinishing() && !isDestroyed()) showWeather(currentWeather);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.w(TAG, "weather: " + throwable.getMessage());
                if (!isFinishing() && !isDestroyed()) tv_city.setText(R.string.weather_error);
            }
        });
    }

    private void showWeather(CurrentWeather weather) {
        String city = weather.getName() == null ? "" : weather.getName();
        if (weather.getSys() != null && weather.getSys().getCountry() != null) {
            // Joins the name and the country, e.g. "Oslo" and "NO" give "Oslo, NO"; with no name
            // only the country is shown.
            city = city.isEmpty() ? weather.getSys().getCountry() : city + ", " + weather.getSys().getCountry();
        }
        tv_city.setText(city);
        // One decimal in the device locale, e.g. 21.46 shows as "21.5 °C".
        tv_temp.setText(String.format(Locale.getDefault(), "%.1f %s",
                weather.getMain().getTemp(), metric ? "°C" : "°F"));
        // An empty weather list leaves the description unset and the icon in its layout
        // visibility.
        if (!weather.getWeather().isEmpty()) {
            tv_description.setText(weather.getWeather().get(0).getDescription());
            // One placeholder picture for every weather; the service's icon code is its description.
            iv_icon.setContentDescription(weather.getWeather().get(0).getIcon());
            iv_icon.setVisibility(View.VISIBLE);
        }
        // Humidity is rounded to a whole number before formatting.
        tv_humidity.setText(getString(R.string.weather_humidity, Math.round(weather.getMain().getHumidity())));
        // Without wind data the wind text keeps whatever the layout had.
        if (weather.getWind() != null) {
            tv_wind.setText(getString(metric ? R.string.weather_wind_metric : R.string.weather_wind_imperial,
                    weather.getWind().getSpeed()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unlike ShareActivity, up just finishes, which returns to whatever screen is below.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
