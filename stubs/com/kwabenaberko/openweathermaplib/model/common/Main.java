// Stand-in for com.kwabenaberko.openweathermaplib.model.common.Main (OpenWeatherMap-Android-Library).
package com.kwabenaberko.openweathermaplib.model.common;

import com.google.gson.annotations.SerializedName;

public class Main {
    private double temp;
    @SerializedName("feels_like")
    private double feelsLike;
    @SerializedName("temp_min")
    private double tempMin;
    @SerializedName("temp_max")
    private double tempMax;
    private double pressure;
    private double humidity;

    public double getTemp() {
        return temp;
    }

    public double getFeelsLike() {
        return feelsLike;
    }

    public double getTempMin() {
        return tempMin;
    }

    public double getTempMax() {
        return tempMax;
    }

    public double getPressure() {
        return pressure;
    }

    public double getHumidity() {
        return humidity;
    }
}
