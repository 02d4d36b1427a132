/*
 * Estimates the kilocalories burned in one cycling, running or walking activity.
 * calculateEnergyExpenditure turns a Harris-Benedict resting rate into ml O2/kg/min, uses its
 * ratio to 3.5 to rescale a MET value looked up from average speed in mph, applies a grade factor,
 * then multiplies by hours and body mass. All methods are static and share no state.
 */
package com.milenor.runmaster.calories;

public class CalorieCalculation {


    public static float calculateEnergyExpenditure(
            int heightMetric, int age, float massKg, int sex, long elapsedTime,
            float lengthMetric, double totalElevationGainMeter, CalorieUtils.ActivityType activity) {

        /*
         * Grade
         */
        float grade = 0;
        // gAverage scales the MET value; downhill uses slope 6.6 and flat or uphill uses 12.0. For
        // example, 100 m gain over 10000 m gives grade 0.01 and factor 1.12, while -100 m gives
        // 0.934. A zero lengthMetric makes the float division yield infinity or NaN rather than
        // throw.
        float gAverage = 0;
        if (totalElevationGainMeter < 0) {
            grade = (float) totalElevationGainMeter / lengthMetric;
            gAverage = 6.6f * grade + 1;
        } else {
            grade = (float) totalElevationGainMeter / lengthMetric;
            gAverage = 12.0f * grade + 1;
        }

        /*
         * oxygen and met
         */
        float rmrPerDay = harrisBenedictRmr(sex, massKg, age, heightMetric);
        // Example: sex 1, 70 kg, 175 cm, age 30 gives 1702.0 kcal/d, which is 3.377 ml/kg/min, so
        // the factor below is about 1.036.
        float oxygenConsumption = convertKilocaloriesToMlKmin(rmrPerDay, massKg);
        float oxygenConsumptionKcal = (3.5f / oxygenConsumption);
        // elapsedTime is in milliseconds; hours are seconds divided by 3600.
        double elapsedTimeSec = elapsedTime * 0.001;
        float elapsedTimeHours = (float) (elapsedTimeSec * (1.0 / 60) * (1.0 / 60));
        // m/s to mph
        float velocity = (float) ((lengthMetric / elapsedTimeSec) * 2.23694);

        // Any activity other than CYCLING or RUNNING uses the walking table. A 10000 m run in
        // 3600000 ms is 2.778 m/s, or 6.21 mph, which gives MET 9.8.
        float met;
        if (activity == CalorieUtils.ActivityType.CYCLING) {
            met = getMetForCycling(velocity);
        } else if (activity == CalorieUtils.ActivityType.RUNNING) {
            met = getMetForRunning(velocity);
        } else {
            met = getMetForWalking(velocity);
        }
        // One MET counts as a kcal per kg per hour, so the product is kcal. The flat run above for
        // 70 kg is 1.036 * 9.8 * 1 * 1 * 70, about 711.
        return oxygenConsumptionKcal * (met * gAverage) * elapsedTimeHours * massKg;
    }

    /**
     * Convert kcal/d to ml/kg/min
     */
    private static float convertKilocaloriesToMlKmin(float kilocalories, float massKg) {
        // Uses 1440 minutes per day, about 5 kcal per litre of oxygen and 1000 ml per litre.
        return ((kilocalories / 1440.f / 5 / massKg) * 1000.f);
    }

    /**
     * Brackets exclude their lower mph bound and include the upper, so 10.0 mph gives 6.0. Speeds
     * under 5.5 give 3.5 and speeds over 19 give 15.8.
     */
    private static float getMetForCycling(float velocity){
        if (velocity < 5.5f)
            return 3.5f;
        else if (Float.compare(5.5f, velocity) < 0 && Float.compare(9.4f, velocity) >= 0)
            return 4.6f;
        else if (Float.compare(9.4f, velocity) < 0 && Float.compare(10.0f, velocity) >= 0)
            return 6.0f;
        else if (Float.compare(10.0f, velocity) < 0 && Float.compare(12.0f, velocity) >= 0)
            return 6.8f;
        else if (Float.compare(12.0f, velocity) < 0 && Float.compare(14.0f, velocity) >= 0)
            return 8.0f;
        else if (Float.compare(14.0f, velocity) < 0 && Float.compare(16.0f, velocity) >= 0)
            return 10.0f;
        else if (Float.compare(16.0f, velocity) < 0 && Float.compare(19.0f, velocity) >= 0)
            return 12.0f;
        else if (Float.compare(19.f, velocity) < 0)
            return 15.8f;
        else
            return 0;
    }

    /**
     * Uses the same bracket scheme from 4 to 14 mph, so 6.21 mph falls in (6, 6.7] and gives 9.8.
     */
    private static float getMetForRunning(float velocity){
        if (velocity < 4.f)
            return 4.5f;
        else if (Float.compare(4.f, velocity) < 0 && Float.compare(5.f, velocity) >= 0)
            return 6.0f;
        else if (Float.compare(5.f, velocity) < 0 && Float.compare(5.2f, velocity) >= 0)
            return 8.3f;
        else if (Float.compare(5.2f, velocity) < 0 && Float.compare(6.f, velocity) >= 0)
            return 9.0f;
        else if (Float.compare(6.f, velocity) < 0 && Float.compare(6.7f, velocity) >= 0)
            return 9.8f;
        else if (Float.compare(6.7f, velocity) < 0 && Float.compare(7.f, velocity) >= 0)
            return 10.5f;
        else if (Float.compare(7.f, velocity) < 0 && Float.compare(7.5f, velocity) >= 0)
            return 11.0f;
        else if (Float.compare(7.5f, velocity) < 0 && Float.compare(8.f, velocity) >= 0)
            return 11.8f;
        else if (Float.compare(8.f, velocity) < 0 && Float.compare(8.6f, velocity) >= 0)
            return 12.f;
        else if (Float.compare(8.6f, velocity) < 0 && Float.compare(9.f, velocity) >= 0)
            return 12.3f;
        else if (Float.compare(9.f, velocity) < 0 && Float.compare(10.f, velocity) >= 0)
            return 12.8f;
        else if (Float.compare(10.f, velocity) < 0 && Float.compare(11.f, velocity) >= 0)
            return 14.5f;
        else if (Float.compare(11.f, velocity) < 0 && Float.compare(12.f, velocity) >= 0)
            return 16.0f;
        else if (Float.compare(12.f, velocity) < 0 && Float.compare(13.f, velocity) >= 0)
            return 19.0f;
        else if (Float.compare(13.f, velocity) < 0 && Float.compare(14.f, velocity) >= 0)
            return 21.0f;
        else if (Float.compare(14.f, velocity) < 0)
            return 23.0f;
        else
            return 0;
    }

    /**
     * Exactly 2 mph is its own bracket (2.8). Slower speeds give 2.0, 3.0 mph falls in (2.7, 3.3]
     * and gives 3.5, and anything over 5 gives 9.8.
     */
    private static float getMetForWalking(float velocity){
        if (velocity < 2.f)
            return 2.0f;
        else if (Float.compare(2.f, velocity) == 0)
            return 2.8f;
        else if (Float.compare(2.f, velocity) < 0 && Float.compare(2.7f, velocity) >= 0)
            return 3.0f;
        else if (Float.compare(2.7f, velocity) < 0 && Float.compare(3.3f, velocity) >= 0)
            return 3.5f;
        else if (Float.compare(3.3f, velocity) < 0 && Float.compare(3.5f, velocity) >= 0)
            return 4.3f;
        else if (Float.compare(3.5f, velocity) < 0 && Float.compare(4.f, velocity) >= 0)
            return 5.0f;
        else if (Float.compare(4.f, velocity) < 0 && Float.compare(4.5f, velocity) >= 0)
            return 7.0f;
        else if (Float.compare(4.5f, velocity) < 0 && Float.compare(5.f, velocity) >= 0)
            return 8.3f;
        else if (Float.compare(5.f, velocity) < 0)
            return 9.8f;
        else
            return 0;
    }

    // Harris Benedict RMR, in kcal/d
    private static float harrisBenedictRmr(int sex, float massKg, int age, int heightMetric) {
        // Sex 0 selects the equation with the 655.0955 constant and any other value selects the
        // one with 66.473. Height is in cm and age in years.
        if (sex == 0) {
            return 9.5634f * massKg + (1.8496f * heightMetric + 655.0955f) - (4.6756f * age);
        } else {
            return 13.7516f * massKg + (5.0033f * heightMetric + 66.473f) - (6.755f * age);
        }
    }
}
