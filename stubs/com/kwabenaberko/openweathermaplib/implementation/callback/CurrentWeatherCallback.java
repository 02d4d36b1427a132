// Stand-in for com.kwabenaberko.openweathermaplib.implementation.callback.CurrentWeatherCallback
// (OpenWeatherMap-Android-Library, not served): answer of a current-weather request, on the main
// thread.
package com.kwabenaberko.openweathermaplib.implementation.callback;

import com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather;

public interface CurrentWeatherCallback {
    void onSuccess(CurrentWeather currentWeather);

    void onFailure(Throwable throwable);
}
