// Stand-in for com.kwabenaberko.openweathermaplib.model.currentweather.CurrentWeather
// (OpenWeatherMap-Android-Library): the "weather" answer, read by Gson.
package com.kwabenaberko.openweathermaplib.model.currentweather;

import com.kwabenaberko.openweathermaplib.model.common.Coord;
import com.kwabenaberko.openweathermaplib.model.common.Main;
import com.kwabenaberko.openweathermaplib.model.common.Sys;
import com.kwabenaberko.openweathermaplib.model.common.Weather;
import com.kwabenaberko.openweathermaplib.model.common.Wind;

import java.util.ArrayList;
import java.util.List;

public class CurrentWeather {
    private Coord coord;
    private List<Weather> weather = new ArrayList<>();
    private Main main;
    private Wind wind;
    private Sys sys;
    private long dt;
    private long id;
    private String name;

    public Coord getCoord() {
        return coord;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    public Sys getSys() {
        return sys;
    }

    public long getDt() {
        return dt;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
