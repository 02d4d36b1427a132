package com.milenor.runmaster.locationobject;

import android.content.Context;
import android.location.Location;

import com.milenor.runmaster.App;
import com.milenor.runmaster.calories.CalorieUtils;
import com.milenor.runmaster.helper.ActivityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one recorded activity and its running totals. Transient fields are not serialized. After
 * deserialization arraylist_LOC is null, so addData does nothing on such an object.
 */
public class LocationObject implements Serializable {

	// GPS and other data- arraylist- temporarily only
	private final transient ArrayList<Location> arraylist_LOC;

	/**
	 * These lists run in parallel, with one entry appended per addData call. Index i in each list
	 * belongs to the same fix.
	 */
	private final ArrayList<Float> arraylist_SPD;
	private final ArrayList<Float> arraylist_BEA;
	private final ArrayList<Float> arraylist_ACU;
	private final ArrayList<Double> arraylist_LAT;
	private final ArrayList<Double> arraylist_LNG;
	private final ArrayList<Double> arraylist_ALT;
	private final ArrayList<Long> arraylist_TIM;
	private final ArrayList<Integer> arraylist_BPM;

	// altitude arraylist- temporarily only
	private transient final ArrayList<Double> arraylist_ALT_old;
	private transient final ArrayList<Double> arraylist_ALT_new;

	private transient final CalorieUtils calorieUtils;
	private transient final App mApp;

	// images- start
	private String base64String = " "; // camera
	private String base64String1; // maps
	private int v_iv_smiley;
	private int v_iv_landscape;
	// images- end

	// user input- start
	private final String input_activity;
	private final String input_activity_name;
	private final String input_activity_image_name;
	private final int input_weight;
	private final int input_gender;
	private transient CalorieUtils.ActivityType input_activitytype;
	private String input_notes;
	// user input- end

	// data values- start
	private double v_altup1;
	private double v_altdo1;
	private int v_altup_kmh;
	private int v_altdo_kmh;
	private int v_altup_mph;
	private int v_altdo_mph;
	private double v_distance_kmh;
	private double v_distance_mph;
	private double v_average_kmh;
	private double v_average_mph;
	private int v_pace_kmh;
	private int v_pace_mph;
	private double v_calories;
	private float v_speed;
	private float v_speed_kmh;
	private float v_speed_mph;
	private float v_speedmax_kmh = 0;
	/**
	 * Minimums start at Float.MAX_VALUE so the first computed speed replaces them. They stay at
	 * MAX_VALUE until a speed has been computed.
	 */
	private float v_speedmin_kmh = Float.MAX_VALUE;
	private float v_speedmax_mph = 0;
	private float v_speedmin_mph = Float.MAX_VALUE;
	private float v_speedmax = 0;
	private float v_speedmin = Float.MAX_VALUE;
	private long v_starttime;
	private long v_endtime;
	private long v_pausetime;
	private int v_steps;
	// data values- end

	// weather data- start
	private double weather_temp_metric;
	private double weather_temp_imperial;
	private String weather_icon;
	private String weather_city;
	// weather data- end

	// -------------------------------------------------------------------------------------------

	// constructor
	public LocationObject(final String input_activity,
	                      final String input_activity_name,
	                      final String input_activity_image_name,
	                      final int weight, final int gender, final long startTime,
	                      final Context context) {

		super();

		// receive and init activity name
		this.input_activity = input_activity;
		this.input_activity_name = input_activity_name;
		this.input_activity_image_name = input_activity_image_name;

		// other user settings
		this.input_weight = weight;
		this.input_gender = gender;

		// start time
		this.v_starttime = startTime;

		// arraylists to hold values for compare etc
		arraylist_LOC = new ArrayList<Location>();
		arraylist_SPD = new ArrayList<Float>();
		arraylist_BEA = new ArrayList<Float>();
		arraylist_ACU = new ArrayList<Float>();
		arraylist_LAT = new ArrayList<Double>();
		arraylist_LNG = new ArrayList<Double>();
		arraylist_ALT = new ArrayList<Double>();
		arraylist_TIM = new ArrayList<Long>();
		arraylist_BPM = new ArrayList<Integer>();
		arraylist_ALT_old = new ArrayList<Double>();
		arraylist_ALT_new = new ArrayList<Double>();

		calorieUtils = new CalorieUtils();
		mApp = App.getInstance();

	}

	// ---------------------------------------------------------------------------------------------

	private void initObjects() {
	}

	// inner methods
	private void calculateEndValues() {

		// On finish, the remaining partial groups are folded in only when both are non-empty, and
		// then both are cleared. A second call therefore changes nothing.
		if (this.arraylist_ALT_old != null && this.arraylist_ALT_old.size() > 0) {

			if (this.arraylist_ALT_new != null
					&& this.arraylist_ALT_new.size() > 0) {

				final double alt0 = calculateAverageDoubleList(arraylist_ALT_old);
				final double alt1 = calculateAverageDoubleList(arraylist_ALT_new);
				if (alt0 < alt1) {
					this.v_altup1 = this.v_altup1 + (alt1 - alt0);
				}
				if (alt0 > alt1) {
					this.v_altdo1 = this.v_altdo1 + (alt0 - alt1);
				}

				// set values
				this.v_altdo_kmh = (int) v_altdo1;
				this.v_altup_kmh = (int) v_altup1;
				// Converts meters to feet, e.g. 10 m * 3.28084 = 32.8, stored as 32.
				this.v_altdo_mph = (int) (v_altdo1 * 3.28084);
				this.v_altup_mph = (int) (v_altup1 * 3.28084);

				// reset array
				this.arraylist_ALT_old.clear();
				this.arraylist_ALT_new.clear();

			}

		}


	}

	private double calculateAverageDoubleList(final List<Double> marks) {
		double sum = 0;
		for (int i = 0; i < marks.size(); i++) {
			sum += marks.get(i);
		}
		// An empty list gives 0 / 0 = NaN. calculateEndValues guards against that by checking
		// sizes first.
		return sum / marks.size();
	}

	/**
	 * Runs on every new fix. It returns early when fewer than two locations exist, when under 1 s
	 * has elapsed, or when the distance is still 0.
	 */
	private void calculateValues(final int steps, final ArrayList<Location> arraylist_LOC) {
		// here we will calulate all other values of interest based on the chosen activity type
		// this will get executed every time new gps coordinates came in

		if (arraylist_LOC.size() < 2) {
			//return if too less data available
			return;
		}

		// calulate time first
		final long now = System.currentTimeMillis();
		// Elapsed seconds with the accumulated pause time removed. The
		// value is truncated, so anything under 1000 ms gives 0 and returns below.
		final long elapsedSeconds = (now - this.v_starttime - this.v_pausetime) / 1000; // in sec

		// assume at least 2 locations exist now
		final Location locationFrom = arraylist_LOC.get(arraylist_LOC.size() - 2);
		final Location locationTo = arraylist_LOC.get(arraylist_LOC.size() - 1);

		// distance in meter
		this.v_distance_kmh = v_distance_kmh
				+ mApp.getDistanceMeter(
						locationFrom,
						locationTo
						); // in m

		this.v_distance_mph = v_distance_kmh * 0.62137119224; // in mile

		// return if no time passed yet
		if (elapsedSeconds < 1) {
			return;
		}

		// return if no distance covered yet
		if (v_distance_kmh == 0 || v_distance_mph == 0) {
			// Speed, altitude, calories and steps are updated only past this point. They keep
			// their old values until some distance has been covered.
			return;
		}

		// speed in m per sec
		this.v_speed = mApp.getspeed(arraylist_SPD.size() - 1, arraylist_SPD);

		// set highest speed
		if (v_speed > v_speedmax) {
			v_speedmax = v_speed;
		}
		// set lowest speed
		if (v_speed < v_speedmin) {
			v_speedmin = v_speed;
		}

		// convert to kmh
		this.v_speed_kmh = this.v_speed * 3.6f;
		// set highest speed
		if (v_speed_kmh > v_speedmax_kmh) {
			v_speedmax_kmh = v_speed_kmh;
		}
		// set lowest speed
		if (v_speed_kmh < v_speedmin_kmh) {
			v_speedmin_kmh = v_speed_kmh;
		}

		// in m per sec to mph
		this.v_speed_mph = (float) (this.v_speed
				* 2.236936292054402);
		// set to highest speed
		if (v_speed_mph > v_speedmax_mph) {
			v_speedmax_mph = v_speed_mph;
		}
		// set to lowest speed
		if (v_speed_mph < v_speedmin_mph) {
			v_speedmin_mph = v_speed_mph;
		}

		// average km/h
		this.v_average_kmh = (this.v_distance_kmh / elapsedSeconds) * 3.6;
		// average mph
		this.v_average_mph = (this.v_distance_kmh / elapsedSeconds)
				* 2.236936292054402;

		// pace kmh in sec
		this.v_pace_kmh = (int) (3600 / v_average_kmh);
		// pace mph in sec
		this.v_pace_mph = (int) (3600 / v_average_mph);

		// cap pace at 5999 sec
		if (this.v_pace_kmh > 5999) {
			this.v_pace_kmh = 5999;
		}
		if (this.v_pace_mph > 5999) {
			this.v_pace_mph = 5999;
		}

		//
		// CALCULATE ALTITUDE VALUES
		boolean calculatealtitudedata = false;
		double val_start = 0;
		double val_end = 0;

		// AVERAGE FACTOR START
		final int ALTITUDE_AVERAGE_FACTOR_START = mApp.get_LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR_START();
		// AVERAGE FACTOR
		final int ALTITUDE_AVERAGE_FACTOR = mApp.get_LOCATIONOBJECT_ALTITUDE_AVERAGE_FACTOR();

		// first X altitude values create new average value first
		if (arraylist_ALT_old.size() < ALTITUDE_AVERAGE_FACTOR_START) {
			arraylist_ALT_old.add(locationTo.getAltitude());
		}
		// new X datasets
		else if (arraylist_ALT_new.size() < ALTITUDE_AVERAGE_FACTOR) {
			arraylist_ALT_new.add(locationTo.getAltitude());
		}
		// now compare both- one datagroup is filled enough
		else {
			// The sample that triggers this comparison is not stored in either group. The new
			// group then becomes the old one, so each comparison slides forward by one group. For
			// example, an old average of 100 m and a new average of 103 m adds 3 m to the climb.
			calculatealtitudedata = true;
			val_start = calculateAverageDoubleList(arraylist_ALT_old);
			val_end = calculateAverageDoubleList(arraylist_ALT_new);

			// now lets check if up or down
			if (val_start < val_end) {
				v_altup1 = v_altup1 + (val_end - val_start);
			}
			if (val_start > val_end) {
				v_altdo1 = v_altdo1 + (val_start - val_end);
			}

			// set values
			v_altdo_kmh = (int) v_altdo1;
			v_altup_kmh = (int) v_altup1;
			v_altdo_mph = (int) (v_altdo1 * 3.28084);
			v_altup_mph = (int) (v_altup1 * 3.28084);

			// reset array
			arraylist_ALT_old.clear();
			arraylist_ALT_old.addAll(arraylist_ALT_new);
			arraylist_ALT_new.clear();

		}

		// handle if no input activity
		if (input_activitytype == null) {
			if (new ActivityType().isRunActivity(input_activity)) {
				input_activitytype = CalorieUtils.ActivityType.RUNNING;
			} else {
				if (new ActivityType().isWalkActivity(input_activity)) {
					input_activitytype = CalorieUtils.ActivityType.WALKING;
				} else {
					input_activitytype = CalorieUtils.ActivityType.CYCLING;
				}
			}
		}

		//
		// CALULATE CALORIES
		//

		if (calculatealtitudedata == true && arraylist_LOC.size() >= (ALTITUDE_AVERAGE_FACTOR + 1)) {
			double currententry = calorieUtils
					.getCalorie(
							arraylist_LOC.get(arraylist_LOC.size() - 1 - ALTITUDE_AVERAGE_FACTOR),
							arraylist_LOC.get(arraylist_LOC.size() - 1), input_weight, input_activitytype,
							input_gender, val_end - val_start
					);

			// convert if NaN
			if (Double.isNaN(currententry)) {
				currententry = 0;
			}

			this.v_calories = this.v_calories + currententry;
		}

		//
		// end calulate calories
		//

		this.v_steps = steps;

		// Resets any NaN total to 0 and any NaN minimum to Float.MAX_VALUE, so later samples can
		// still update them.
		this.checkNaN();

	}

	private void checkNaN() {

		if (Double.isNaN(v_altup1)) {v_altup1= 0;}
		if (Double.isNaN(v_altdo1)) {v_altdo1 = 0;}
		if (Double.isNaN(v_distance_kmh)) {v_distance_kmh = 0;}
		if (Double.isNaN(v_distance_mph)) {v_distance_mph = 0;}
		if (Double.isNaN(v_average_kmh)) {v_average_kmh = 0;}
		if (Double.isNaN(v_average_mph)) {v_average_mph = 0;}
		if (Double.isNaN(v_calories)) {v_calories = 0;}
		if (Double.isNaN(v_starttime)) {v_starttime = 0;}
		if (Double.isNaN(v_endtime)) {v_endtime = 0;}

		if (Float.isNaN(v_speed_kmh)) {v_speed_kmh = 0L;}
		if (Float.isNaN(v_speed_mph)) {v_speed_mph = 0L;}
		if (Float.isNaN(v_speedmax_kmh)) {v_speedmax_kmh = 0L;}
		if (Float.isNaN(v_speedmin_kmh)) {v_speedmin_kmh = Float.MAX_VALUE;}
		if (Float.isNaN(v_speedmax_mph)) {v_speedmax_mph = 0L;}
		if (Float.isNaN(v_speedmin_mph)) {v_speedmin_mph = Float.MAX_VALUE;}
		if (Float.isNaN(v_speedmax)) {v_speedmax = 0L;}
		if (Float.isNaN(v_speedmin)) {v_speedmin = Float.MAX_VALUE;}

	}

	// ---------------------------------------------------------------------------------------------

	// add data to object
	public void addData(final Location location, final int steps, final int bpm) {

		// no location list return
		if (arraylist_LOC == null) {
			// Guards against a deserialized object, whose transient location list is null.
			return;
		}

		// add new location to arraylist
		arraylist_LOC.add(location);
		// add new speed value
		arraylist_SPD.add(location.getSpeed());
		// add new bearing value
		arraylist_BEA.add(location.getBearing());
		// add new latitude entry
		arraylist_LAT.add(location.getLatitude());
		// add new longitude entry
		arraylist_LNG.add(location.getLongitude());
		// add new accuracy entry
		arraylist_ACU.add(location.getAccuracy());
		// add new time entry
		arraylist_TIM.add(location.getTime());
		// add altitude entry
		arraylist_ALT.add(location.getAltitude());
		//bpm
		arraylist_BPM.add(bpm);

		// Runs after all lists are appended, so the newest location is last.
		calculateValues(steps, arraylist_LOC);

	}

	// retrieving methods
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

	public ArrayList<Float> getArraylist_ACU() {
		return arraylist_ACU;
	}

	public ArrayList<Double> getArraylist_ALT() {
		return arraylist_ALT;
	}

	public ArrayList<Float> getArraylist_BEA() {
		return arraylist_BEA;
	}

	public ArrayList<Integer> getArraylist_BPM() {
		return arraylist_BPM;
	}

	public ArrayList<Double> getArraylist_LAT() {
		return arraylist_LAT;
	}

	public ArrayList<Double> getArraylist_LNG() {
		return arraylist_LNG;
	}

	public ArrayList<Float> getArraylist_SPD() {
		return arraylist_SPD;
	}

	public ArrayList<Long> getArraylist_TIM() {
		return arraylist_TIM;
	}

	public Integer getCalories() {
		// Truncated toward zero, so 12.9 kcal is reported as 12.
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
		return this.v_endtime;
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

	public Integer getInput_gender() {
		return input_gender;
	}

	public Integer getInput_weight() {
		return input_weight;
	}

    /**
     * Returns 0 when no heart rate has been recorded yet.
     */
    public Integer getLastHR() {
		Integer bpm;
		if (arraylist_BPM.size() > 0) {
			bpm = arraylist_BPM.get(arraylist_BPM.size() - 1);
		} else {
			bpm = 0;
		}
		return bpm;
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
		return this.v_pausetime;
	}

	// recent values
	public Float getSpeed() {
		return v_speed;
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

	public Float getSpeedMin() {
		return v_speedmin;
	}

	public Float getSpeedMinKMH() {
		return v_speedmin_kmh;
	}

	public Float getSpeedMinMPH() {
		return v_speedmin_mph;
	}

	public Long getStartTime() {
		return this.v_starttime;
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

    /**
     * Meaningful only after setEndTime. Until then v_endtime is 0 and the result is negative.
     */
    public Long gettotalTime() {
		return v_endtime - v_starttime - v_pausetime;
	}

	public Integer get_iv_landscapeID() {
		return v_iv_landscape;
	}

	public Integer get_iv_smileyID() {
		return v_iv_smiley;
	}

	// set camera picture
	public void setCameraPhoto(final String value) {
		this.base64String = value;
	}

	// set the end time
	public void setEndTime(final long end) {
		// End-of-activity altitude totals are finalized here.
		this.v_endtime = end;
		// init final calculations
		this.calculateEndValues();
	}

	// set map bitmap
	public void setMapBitmap(final String value) {
		this.base64String1 = value;
	}

	public void setNotesString(final String notes) {
		this.input_notes = notes;
	}

	// add time to total pause time
	public void setPauseTime(final long timetoadd) {
		// Adds to the accumulated pause rather than replacing it. Each pause should be passed in
		// once.
		this.v_pausetime += timetoadd;
	}

	public void setWeather(final double temp_metric, final double temp_imperial,
	                       final String icon, final String city) {
		weather_temp_metric = temp_metric;
		weather_temp_imperial = temp_imperial;
		weather_icon = icon;
		weather_city = city;
	}

	public void set_iv_landscapeID(final int id) {
		this.v_iv_landscape = id;
	}

	public void set_iv_smileyID(final int id) {
		this.v_iv_smiley = id;
	}


}
