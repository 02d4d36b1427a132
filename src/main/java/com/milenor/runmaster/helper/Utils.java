/*
 * Static helpers that convert screen units, average lists of readings, and measure the distance
 * between two Location points, plus one instance method that smooths a speed list. The methods
 * read only their arguments, the system display metrics or GlobalAttributes thresholds, and keep
 * no state between calls.
 */
package com.milenor.runmaster.helper;

import android.content.res.Resources;
import android.location.Location;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    
    /**
     * Adding 0.5 before the int cast rounds to nearest. At density 2.625, 10 dp gives 26.75, which
     * becomes 26. If the metrics cannot be read, dp is returned unchanged.
     */
    public static int dpToPx(int dp){
        try {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            return (int) (dp * (displayMetrics.density) + 0.5f);
        } catch (Exception e) {
            return dp;
        }
    }

    /**
     * This truncates rather than rounds. With densityDpi 480 the divisor is 3, so 100 px gives 33,
     * and 33 dp converted back gives 99 px.
     */
    public static int pxToDp(int px) { return (int) (px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f)); }

    /**
     * Only strictly positive values are summed and counted, so [3, 0, 5] gives 4. An empty list,
     * or one with no positive values, gives 0.
     */
    public static float calculateAverageFloatList(List < Float > values) {
        int count = 0;
        float sum = 0;
        int size = values.size();
        
        if (size > 1) {
            //* if the last two values are zero then set speed to 0
            if (values.get(size-1)==0.0f) {
                if (values.get(size-2)==0.0f) {
                    return 0;
                }
            }
        }
        
        for (int i = 0; i < size; i++) {
            if (values.get(i)>0.0f) {
                sum = sum + values.get(i);
                count++;
            }  
        }

        if (sum > 0 && count>0) {
            return sum / count;
        } else {
            return 0;
        }
    }

    public float getspeed(int index, ArrayList < Float > speeds) {

        // index must lie in the list. A zero there returns 0; otherwise it is averaged with the
        // previous value, if there is one.
        if (speeds.get(index) == 0.0) {
            return 0;
        } else {
            if (index > 0) {
                // With speeds [4, 6] and index 1 this gives 5. A zero at index - 1 is still
                // averaged in and halves the result.
                return (speeds.get(index) + speeds.get(index - 1)) / 2;
            } else {
                return speeds.get(index);
            }
        }
    }

    // haversine distance in meters
    public static double getDistanceMeter(Location from, Location to) {

        // The radius is in meters, which puts the result in meters. x is the haversine term and m
        // is the central angle in radians.
        final double EARTH_RADIUS = 6372800;

        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());

        double x = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(from.getLatitude())) * Math.cos(Math.toRadians(to.getLatitude())) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double m = 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1 - x));
        return EARTH_RADIUS * m;

    }

    /**
     * This divides by the full size, so zeros and negatives count, unlike the float version: [2,
     * 0, 4] gives 2. An empty list, or any non-positive sum, returns 0.0 without dividing.
     */
    public static double calculateAverageDoubleList(List < Double > dd) {
        double sum = 0;

        for (int i = 0; i < dd.size(); i++) {
            sum = sum + dd.get(i);
        }

        if (sum > 0) {
            return sum / dd.size();
        } else {
            return 0.0;
        }
    }

    /**
     * The distance counts only if it reaches the minimum distance and also exceeds location2's
     * accuracy times the factor. Otherwise this returns 0.0, so imprecise fixes add nothing.
     */
    public static double getLocationDistance(Location location1, Location location2) {
        if (location1.distanceTo(location2) >= GlobalAttributes.LOCATION_THRESHOLD_DISTANCE_CALC && GlobalAttributes.LOCATION_THRESHOLD_ACCU_DISTANCE_CALC * location2.getAccuracy() < location1.distanceTo(location2)) {
            return location1.distanceTo(location2);
        } else {
            return 0.0;
        }
    }


}
