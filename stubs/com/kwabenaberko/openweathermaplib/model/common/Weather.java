// Stand-in for com.kwabenaberko.openweathermaplib.model.common.Weather (OpenWeatherMap-Android-Library).
package com.kwabenaberko.openweathermaplib.model.common;

public class Weather {
    private long id;
    private String main;
    private String description;
    private String icon;

    public long getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }
}
