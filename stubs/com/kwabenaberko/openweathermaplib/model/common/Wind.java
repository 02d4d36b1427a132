// Stand-in for com.kwabenaberko.openweathermaplib.model.common.Wind (OpenWeatherMap-Android-Library).
package com.kwabenaberko.openweathermaplib.model.common;

public class Wind {
    private double speed;
    private double deg;

    public double getSpeed() {
        return speed;
    }

    public double getDeg() {
        return deg;
    }
}
