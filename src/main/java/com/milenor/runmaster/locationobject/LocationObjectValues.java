/*
 * Serializable holder for one record: eight lists of readings, each wrapped in a synchronized
 * list, plus summary figures, times, weather and text fields. Getters hand out the live list
 * objects, so callers fill the lists in place. Each set_arraylist_ method instead swaps in a
 * synchronized copy of the given list. Scalar figures are kept twice, as _kmh and _mph variants,
 * and each is set on its own because nothing here converts between them. gettotalTime is the only
 * value computed from other fields.
 */
package com.milenor.runmaster.locationobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationObjectValues implements Serializable {

    /**
     * Each list is shared with callers through its getter. The synchronized wrapper makes single
     * calls such as add or get atomic, but iterating still needs a synchronized block on the list
     * itself.
     */
    private List < Float > arraylist_SPD = Collections.synchronizedList(new ArrayList < Float > ());

    private List < Float > arraylist_BEA = Collections.synchronizedList(new ArrayList < Float > ());
    private List < Float > arraylist_ACU = Collections.synchronizedList(new ArrayList < Float > ());

    private List < Double > arraylist_LAT = Collections.synchronizedList(new ArrayList < Double > ());
    private List < Double > arraylist_LNG = Collections.synchronizedList(new ArrayList < Double > ());
    private List < Double > arraylist_ALT = Collections.synchronizedList(new ArrayList < Double > ());

    private List < Long > arraylist_TIM = Collections.synchronizedList(new ArrayList < Long > ());

    private List < Integer > arraylist_BPM = Collections.synchronizedList(new ArrayList < Integer > ());

    private String input_activity = "";
    private String input_activity_name = "";
    private String input_activity_image_name = "";

    private String input_notes = "";

    private String equipment_name = "";

    /**
     * The photo string starts as a single space while the map string starts empty. A check for an
     * unset photo therefore cannot rely on isEmpty alone.
     */
    private String base64String = " ";
    private String base64String1 = "";

    private int v_iv_landscape = 0;

    private int v_iv_smiley = 0;

    /**
     * setWeather writes both temperatures, the icon and the city together; there are no separate
     * setters for them.
     */
    private double weather_temp_metric = 0.0;
    private double weather_temp_imperial = 0.0;

    private String weather_city = "";
    private String weather_icon = "";

    /**
     * These are held as ints because the setters take int, so callers must round before storing.
     */
    private int v_altup_kmh = 0;
    private int v_altdo_kmh = 0;

    private int v_altup_mph = 0;
    private int v_altdo_mph = 0;

    private double v_distance_kmh = 0.0;
    private double v_distance_mph = 0.0;

    private float v_speed_kmh = 0.0f;
    private float v_speed_mph = 0.0f;

    private float v_speedmax = 0.0f;
    private float v_speedmax_kmh = 0.0f;
    private float v_speedmax_mph = 0.0f;

    private double v_average_kmh = 0.0;
    private double v_average_mph = 0.0;

    private int v_pace_kmh = 0;
    private int v_pace_mph = 0;

    /**
     * gettotalTime subtracts the pause from the span between start and end, so all three must use
     * the same unit.
     */
    private long v_starttime = 0L;
    private long v_pausetime = 0L;
    private long v_endtime = 0L;

    private double v_calories = 0.0;

    private int v_steps = 0;

    public Integer getAltDoKMH() {
        return v_altdo_kmh;
    }

    public Integer getAltDoMPH() {
        return v_altdo_mph;
    }

    public Integer getAltUpKMH() {
        return v_altup_kmh;
    }

    public Integer getAltUpMPH() {
        return v_altup_mph;
    }

    /**
     * This returns the stored list itself, not a copy, so writes through it show up here. After
     * set_arraylist_ACU runs, a reference held from here is detached and emptied.
     */
    public List < Float > getArraylist_ACU() {
        return arraylist_ACU;
    }

    public List < Double > getArraylist_ALT() {
        return arraylist_ALT;
    }

    public List < Float > getArraylist_BEA() {
        return arraylist_BEA;
    }

    public List < Integer > getArraylist_BPM() {
        return arraylist_BPM;
    }

    public List < Double > getArraylist_LAT() {
        return arraylist_LAT;
    }

    public List < Double > getArraylist_LNG() {
        return arraylist_LNG;
    }

    public List < Float > getArraylist_SPD() {
        return arraylist_SPD;
    }

    public List < Long > getArraylist_TIM() {
        return arraylist_TIM;
    }

    /**
     * The stored double is cast to int, dropping the fraction: 123.9 becomes 123.
     */
    public Integer getCalories() {
        return (int) v_calories;
    }

    public String getCameraPhoto() {
        return base64String;
    }

    public Double getDistanceKMH() {
        return v_distance_kmh;
    }

    public Double getDistanceMPH() {
        return v_distance_mph;
    }

    public Long getEndTime() {
        return v_endtime;
    }

    public String getInput_activity() {
        return input_activity;
    }

    public String getInput_activity_image_name() {
        return input_activity_image_name;
    }

    public String getInput_activity_name() {
        return input_activity_name;
    }

    public String getMapBitmap() {
        return base64String1;
    }

    public String getNotesString() {
        return input_notes;
    }

    public Integer getPaceKMH() {
        return v_pace_kmh;
    }

    public Integer getPaceMPH() {
        return v_pace_mph;
    }

    public Long getPauseTime() {
        return v_pausetime;
    }

    public Double getSpeedAvgKMH() {
        return v_average_kmh;
    }

    public Double getSpeedAvgMPH() {
        return v_average_mph;
    }

    public Float getSpeedKMH() {
        return v_speed_kmh;
    }

    public Float getSpeedMPH() {
        return v_speed_mph;
    }

    public Float getSpeedMax() {
        return v_speedmax;
    }

    public Float getSpeedMaxKMH() {
        return v_speedmax_kmh;
    }

    public Float getSpeedMaxMPH() {
        return v_speedmax_mph;
    }

    public Long getStartTime() {
        return v_starttime;
    }

    public Integer getSteps() {
        return v_steps;
    }

    public String getWeatherCity() {
        return weather_city;
    }

    public String getWeatherIcon() {
        return weather_icon;
    }

    public Double getWeatherTempImperial() {
        return weather_temp_imperial;
    }

    public Double getWeatherTempMetric() {
        return weather_temp_metric;
    }

    public Integer get_iv_landscapeID() {
        return v_iv_landscape;
    }

    public Integer get_iv_smileyID() {
        return v_iv_smiley;
    }

    public String getequipment_name() {
        return equipment_name;
    }

    /**
     * Example: start 1000, end 61000 and pause 10000 give 50000. Nothing is checked, so while the
     * end time is still 0 and the start is set, the result is negative.
     */
    public Long gettotalTime() {
        return v_endtime - v_starttime - v_pausetime;
    }

    /**
     * All four weather fields are overwritten at once, and nothing checks that the metric and
     * imperial figures agree.
     */
    public void setWeather(double MetricValue, double ImperialValue, String icon, String city) {
        weather_temp_metric = MetricValue;
        weather_temp_imperial = ImperialValue;
        weather_icon = icon;
        weather_city = city;
    }

    /**
     * Clearing first also empties the old list for anyone still holding it. The stored list is a
     * copy of values, so later changes to it do not show here. A null list throws after the old list
     * has already been cleared.
     */
    public void set_arraylist_ACU(ArrayList < Float > values) {
        arraylist_ACU.clear();
        arraylist_ACU = Collections.synchronizedList(new ArrayList < Float > (values));
    }

    /**
     * This uses the same clear-then-copy order as set_arraylist_ACU. The parameter is an
     * ArrayList, so a List from a getter must be copied into one before it can be passed back.
     */
    public void set_arraylist_ALT(ArrayList < Double > values) {
        arraylist_ALT.clear();

        arraylist_ALT = Collections.synchronizedList(new ArrayList < Double > (values));
    }

    public void set_arraylist_BEA(ArrayList < Float > values) {
        arraylist_BEA.clear();

        arraylist_BEA = Collections.synchronizedList(new ArrayList < Float > (values));
    }

    public void set_arraylist_BPM(ArrayList < Integer > values) {
        arraylist_BPM.clear();

        arraylist_BPM = Collections.synchronizedList(new ArrayList < Integer > (values));
    }

    public void set_arraylist_LAT(ArrayList < Double > values) {
        arraylist_LAT.clear();

        arraylist_LAT = Collections.synchronizedList(new ArrayList < Double > (values));
    }

    public void set_arraylist_LNG(ArrayList < Double > values) {

        arraylist_LNG.clear();

        arraylist_LNG = Collections.synchronizedList(new ArrayList < Double > (values));
    }

    public void set_arraylist_SPD(ArrayList < Float > values) {
        arraylist_SPD.clear();

        arraylist_SPD = Collections.synchronizedList(new ArrayList < Float > (values));
    }

    public void set_arraylist_TIM(ArrayList < Long > values) {
        arraylist_TIM.clear();

        arraylist_TIM = Collections.synchronizedList(new ArrayList < Long > (values));
    }

    /**
     * The value is stored at full precision; only getCalories drops the fraction.
     */
    public void set_calories(double value) {
        v_calories = value;
    }

    /**
     * The string is stored as given. A null replaces the single-space default and is then returned
     * by getCameraPhoto.
     */
    public void set_cameraphoto(String v_base64String) {
        base64String = v_base64String;
    }

    public void set_endtime(long value) {
        v_endtime = value;
    }

    public void set_equipment_name(String value) {
        equipment_name = value;
    }

    public void set_input_activity(String value) {
        input_activity = value;
    }

    public void set_input_activity_image_name(String value) {
        input_activity_image_name = value;
    }

    public void set_input_activity_name(String value) {
        input_activity_name = value;
    }

    public void set_input_notes(String value) {
        input_notes = value;
    }

    public void set_landscapeID(int v_landscapeID) {
        v_iv_landscape = v_landscapeID;
    }

    /**
     * This sets the string that getMapBitmap reads back. The setter and getter names differ, so
     * trace by the field base64String1.
     */
    public void set_mapsbitmap(String v_base64String1) {
        base64String1 = v_base64String1;
    }

    /**
     * gettotalTime subtracts this value once, so it has to hold the total pause in the same unit
     * as the start and end times.
     */
    public void set_pausetime(long value) {
        v_pausetime = value;
    }

    public void set_smileyID(int v_smileyID) {
        v_iv_smiley = v_smileyID;
    }

    public void set_starttime(long value) {
        v_starttime = value;
    }

    public void set_steps(int number_of_steps_in_run) {
        v_steps = number_of_steps_in_run;
    }

    public void set_v_altdo_kmh(int value) {
        v_altdo_kmh = value;
    }

    public void set_v_altdo_mph(int value) {
        v_altdo_mph = value;
    }

    public void set_v_altup_kmh(int value) {
        v_altup_kmh = value;
    }

    public void set_v_altup_mph(int value) {
        v_altup_mph = value;
    }

    public void set_v_average_kmh(double value) {
        v_average_kmh = value;
    }

    public void set_v_average_mph(double value) {
        v_average_mph = value;
    }

    /**
     * Only the kmh figure is set; getDistanceMPH keeps its previous value until set_v_distance_mph
     * is called.
     */
    public void set_v_distance_kmh(double value) {
        v_distance_kmh = value;
    }

    public void set_v_distance_mph(double value) {
        v_distance_mph = value;
    }

    public void set_v_pace_kmh(int value) {
        v_pace_kmh = value;
    }

    public void set_v_pace_mph(int value) {
        v_pace_mph = value;
    }

    public void set_v_speed_kmh(float value) {
        v_speed_kmh = value;
    }

    public void set_v_speed_mph(float value) {
        v_speed_mph = value;
    }

    /**
     * Only v_speedmax is written. The kmh and mph maxima keep their own values and are set by
     * their own methods.
     */
    public void set_v_speedmax(float v_speed_max) {
        v_speedmax = v_speed_max;
    }

    public void set_v_speedmax_kmh(float value) {
        v_speedmax_kmh = value;
    }

    public void set_v_speedmax_mph(float value) {
        v_speedmax_mph = value;
    }

}
