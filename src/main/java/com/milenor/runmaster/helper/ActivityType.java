/*
 * Sorts activity name strings into run-type and walk-type groups by exact, case-sensitive matching
 * against two fixed word lists. The two lists share no entry, so a name matches at most one group,
 * and a name in neither list gets false from both methods.
 */
package com.milenor.runmaster.helper;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityType {

    public boolean isRunActivity(String m) {
        // The list is rebuilt on every call. A null or unknown name returns false.
        ArrayList activity = new ArrayList<>(Arrays.asList(
                "aerobics", "football.australian", "badminton",
                "baseball", "basketball", "volleyball.beach",
                "boxing", "calisthenics", "circuit_training",
                "cricket", "crossfit", "curling",
                "dancing", "fencing", "walking.fitness",
                "football.american", "frisbee_disc", "handball",
                "interval_training.high_intensity", "hockey", "volleyball.indoor",
                "interval_training", "running.jogging", "jump_rope",
                "kettlebell_training", "kickboxing", "martial_arts",
                "martial_arts.mixed", "polo", "racquetball",
                "rock_climbing", "rugby", "running", "running.sand",
                "snowshoeing", "football.soccer", "squash",
                "stair_climbing", "strength_training", "walking.stroller",
                "table_tennis", "team_sports", "tennis",
                "running.treadmill", "walking.treadmill", "volleyball",
                "weightlifting", "yoga", "zumba"));

        return activity.contains(m);
    }

    /**
     * Plain "walking" is in this list, while its variants, such as walking.treadmill, count as
     * runs.
     */
    public boolean isWalkActivity(String m) {
        ArrayList activity = new ArrayList<>(Arrays.asList(
                "gardening", "golf", "gymnastics",
                "hiking", "housework", "walking.nordic",
                "pilates", "walking"));
        return activity.contains(m);
    }
}
