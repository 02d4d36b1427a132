/*
 * Estimates calories burned along a sequence of GPS fixes. The iterator overload pairs each fix
 * with the one before it and sums per-segment estimates. Each segment gets a haversine distance, a
 * speed from the two fixes' timestamps and a grade from the given elevation gain. These feed
 * either a cycling power model or a running or walking oxygen-uptake formula, and the result is
 * scaled by a gender factor.
 */
package com.milenor.runmaster.calories;

import android.location.Location;
import android.util.Log;

import java.util.Iterator;

public class CalorieUtils {
    /**
     * Multiplies the load and the speed in the cycling power term.
     */
    private final double EARTH_GRAVITY = 9.81;
    /**
     * The final per-segment multiplier: gender 0 selects 1.5, and any other value selects 1.2.
     */
    private final float GENDER_FACTOR_MEN = 1.5f;
    private final float GENDER_FACTOR_WOMEN = 1.2f;

    private final double RESTING_VO2 = 3.5;
    /**
     * K1 is added to the grade in the cycling power term, and K2 scales the cube of the speed.
     */
    private final double K1 = 0.0053;
    private final double K2 = 0.185;

    /**
     * Converts both latitudes and the deltas to radians; a is the haversine of the central angle.
     */
    private double getDistanceMeter(Location previousLocation, Location currentLocation) {
        double previousLatitude = previousLocation.getLatitude();
        double currentLatitude = currentLocation.getLatitude();
        double previousLongitude = previousLocation.getLongitude();
        double currentLongitude = currentLocation.getLongitude();
        double dLat = Math.toRadians(currentLatitude - previousLatitude);
        double dLon = Math.toRadians(currentLongitude - previousLongitude);
        previousLatitude = Math.toRadians(previousLatitude);
        currentLatitude = Math.toRadians(currentLatitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(previousLatitude) * Math.cos(currentLatitude);
        // haversine: atan2 term times the earth's diameter in meters
        return Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1.27456E07;
    }

    public enum ActivityType {
        CYCLING,
        RUNNING,
        WALKING,
        INVALID,
    }

    /**
     * The first fix only seeds loc1, so an empty or one-fix iterator returns 0. The same
     * elevationGainMeter is passed to every segment.
     */
    public double getCalorie(Iterator<Location> iterator, int userWeight, ActivityType activityType, int gender, double elevationGainMeter) {
        Location loc0;
        Location loc1 = null;
        double totalCalories = 0;
        while (iterator.hasNext()) {
            // Shifting before reading keeps loc0 as the fix read one step earlier.
            loc0 = loc1;
            loc1 = iterator.next();
            if (loc0 != null) {
                totalCalories += getCalorie(loc0, loc1, userWeight, activityType, gender, elevationGainMeter);
            }
        }
        return totalCalories;
    }

    public double getCalorie(Location previous, Location current, int userWeight, ActivityType activityType, int gender, double elevationGainMeter) {
        double distance = getDistanceMeter(previous, current);
        // Returning early keeps the grade and the speed from dividing by a zero distance.
        if (distance == 0.0) return 0.0;
        double grade = 0;
        // A negative gain leaves the grade at 0, so descents count as flat. For example, a 10 m
        // gain over 200 m gives 0.05.
        if (!(elevationGainMeter < 0)) grade = elevationGainMeter / distance;
        Log.d("CaloriesUtils", "grade: " + grade);
        float genderFactor = GENDER_FACTOR_MEN;
        if (gender != 0) genderFactor = GENDER_FACTOR_WOMEN;
        // If both fixes share a timestamp, timeMillis is 0 and the double division yields
        // Infinity.
        long timeMillis = current.getTime() - previous.getTime();
        double speed = distance / (timeMillis / 1000.0);
        double calories = getCalorie(grade, userWeight, activityType, timeMillis, (float) speed);
        calories *= genderFactor;
        return calories;
    }

    private double getCalorie(double grade, int userWeight, ActivityType activityType, long timeMillis, float speed) {
        double calories;
        if (activityType == ActivityType.INVALID) {
            Log.d("CaloriesUtils", "ActivityType.INVALID");
            return 0.0;
        }
        // For example, 90000 ms gives 1.5 minutes.
        double time = timeMillis * 0.001 * (1.0 / 60); //time in minutes
        if (activityType == ActivityType.CYCLING) {
            double load = userWeight + 12; // rider plus 12 kg bike
            double factorAbs = 1.8;
            double nettoEfficacy = 6.12;
            // For example, with a 70 kg rider the load is 82; at 5 m/s on grade 0 this gives 21.3
            // + 23.1 ≈ 44.4.
            double internalPower = (K1 + grade) * (load * EARTH_GRAVITY * speed) + speed * speed * speed * K2;
            double absorbedPower = internalPower * nettoEfficacy * factorAbs;
            double calSecKg = absorbedPower / load;
            double totalCalSec = calSecKg + 7.0;
            calories = totalCalSec * time * load * 0.00234192037470726;
        } else {
            double vo2;
            if (activityType == ActivityType.RUNNING) {
                vo2 = getRunningVo2(speed, grade);
            } else {
                vo2 = getWalkingVo2(speed, grade);
            }
            // For example, a vo2 of 39.5 over 1 minute at 70 kg gives 39.5 × 70 × 0.005 ≈ 13.8, or
            // about 20.7 after the men's factor.
            calories = (vo2 * time * userWeight * 0.001 * 5);
        }
        return calories;
    }

    private double getRunningVo2(double speed, double grade) {
        double speedPerMinute = speed / 0.016666666666666666; // calculate speed to meter/minutes
        // For example, 3 m/s becomes 180 m/min; on grade 0 this is 36 + 3.5 = 39.5, and on grade
        // 0.05 it adds 8.1.
        return (0.2 * speedPerMinute) + (speedPerMinute * 0.9 * grade) + 3.5;
    }

    private double getWalkingVo2(double speed, double grade) {
        double speedPerMinute = speed / 0.016666666666666666; // calculate speed to meter/minutes
        // For example, 1.4 m/s becomes 84 m/min, giving 8.4 + 3.5 = 11.9 on flat ground.
        return (0.1 * speedPerMinute) + (speedPerMinute * 1.8 * grade) + 3.5;
    }
}
