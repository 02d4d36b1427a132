// Stand-in for com.kwabenaberko.openweathermaplib.model.common.Sys (OpenWeatherMap-Android-Library).
package com.kwabenaberko.openweathermaplib.model.common;

public class Sys {
    private String country;
    private long sunrise;
    private long sunset;

    public String getCountry() {
        return country;
    }

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }
}
