// Stand-in for com.kwabenaberko.openweathermaplib.model.common.Coord (OpenWeatherMap-Android-Library).
package com.kwabenaberko.openweathermaplib.model.common;

public class Coord {
    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
