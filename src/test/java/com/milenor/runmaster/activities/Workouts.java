package com.milenor.runmaster.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A run made for the tests, as the recorder stores it (LocationObject JSON): 431 fixes 2 s apart
 * going north from 52.5 N 13.4 E; 130 steps of 7.9 m, then 300 steps of 4 m (2227 m in 860 s).
 * Heart rate: 100 fixes without (0), 100 at 110, 100 at 150, 131 at 185.
 */
final class Workouts {
    static final double R = 6372800.0; // App.getDistanceMeter's earth radius
    static final int POINTS = 431;

    private Workouts() {
    }

    static String run(long start, String activity, String name) {
        List<Double> lat = new ArrayList<>(), lng = new ArrayList<>(), alt = new ArrayList<>();
        List<Long> tim = new ArrayList<>();
        List<Float> spd = new ArrayList<>(), bea = new ArrayList<>(), acu = new ArrayList<>();
        List<Integer> bpm = new ArrayList<>();
        double la = 52.5;
        for (int i = 0; i < POINTS; i++) {
            if (i > 0) la += Math.toDegrees((i <= 130 ? 7.9 : 4.0) / R);
            lat.add(la);
            lng.add(13.4);
            alt.add(40.0 + i * 0.02);
            tim.add(start + 2000L * i);
            spd.add(i <= 130 ? 3.95f : 2.0f);
            bea.add(0f);
            acu.add(4f);
            bpm.add(i < 100 ? 0 : i < 200 ? 110 : i < 300 ? 150 : 185);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("input_activity", activity);
        m.put("input_activity_name", name);
        m.put("input_activity_image_name", "ic_running");
        m.put("input_weight", 75);
        m.put("input_gender", 0);
        m.put("arraylist_LAT", lat);
        m.put("arraylist_LNG", lng);
        m.put("arraylist_ALT", alt);
        m.put("arraylist_TIM", tim);
        m.put("arraylist_SPD", spd);
        m.put("arraylist_BEA", bea);
        m.put("arraylist_ACU", acu);
        m.put("arraylist_BPM", bpm);
        m.put("v_starttime", start);
        m.put("v_endtime", start + 860_000L);
        m.put("v_pausetime", 0L);
        m.put("v_distance_kmh", 2227.0);
        m.put("v_distance_mph", 2227.0 * 0.6213712);
        m.put("v_average_kmh", 9.32);
        m.put("v_average_mph", 5.79);
        m.put("v_pace_kmh", 386);
        m.put("v_pace_mph", 621);
        m.put("v_speedmax_kmh", 14.22f);
        m.put("v_speedmax_mph", 8.84f);
        m.put("v_speedmax", 3.95f);
        m.put("v_speedmin", 2.0f);
        m.put("v_calories", 180.0);
        m.put("v_steps", 2500);
        m.put("v_altup_kmh", 9);
        m.put("v_altdo_kmh", 0);
        m.put("v_altup_mph", 30);
        m.put("v_altdo_mph", 0);
        m.put("weather_city", "Berlin");
        return new Gson().toJson(m);
    }

    /** Lets worker threads finish and posted work and animations run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * FileProvider keeps its roots per authority in a static cache, computed from the first
     * test's (temporary) directories; tests that share files start from an empty cache.
     */
    static void resetFileProvider() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
