/*
 * Computes all-time and recent activity totals from every record stored in
 * DatabaseHandlerLocation. newValues raises a busy flag and starts a thread that clears the totals
 * and decodes each stored record from JSON into a LocationObject. That thread adds each record's
 * time, distance, climb, descent, calories and heart rate to the sums, and sorts the record into
 * week and 30-day lists by its end time. Callers share the one instance from getInstance and
 * should check isTaskisrunning before trusting the getters, because the thread writes the fields
 * in place.
 */
package com.milenor.runmaster.helper;

import com.google.gson.Gson;

import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlltimeValues {

    private static AlltimeValues instance;

    private ArrayList<LocationObject> locationobjectlist;
    /**
     * 7 and 7a hold the current and previous week by end time; 30 and 30a hold the current and
     * previous 30 days.
     */
    private ArrayList<LocationObject> locationobjectlist7;
    private ArrayList<LocationObject> locationobjectlist7a;
    private ArrayList<LocationObject> locationobjectlist30;
    private ArrayList<LocationObject> locationobjectlist30a;
    private boolean taskisrunning;
    /**
     * Index i holds the midnight i days before today, so index 0 is today's midnight.
     */
    private final List<Long> daylist = new ArrayList<>();
    /**
     * Carries on from daylist: index j is the midnight 30 + j days back, so index 29 is 59 days
     * back.
     */
    private final List<Long> daylista = new ArrayList<>();
    public long totaltime2 = 0;
    public double distance_kmh2 = 0;
    public double distance_mph2 = 0;
    public int altup_kmh2 = 0;
    public int altup_mph2 = 0;
    public int altdo_kmh2 = 0;
    public int altdo_mph2 = 0;
    public int calories2 = 0;
    public int hr2 = 0;
    /**
     * Number of records whose own heart-rate average was positive. It is the divisor for bpm2.
     */
    public int hrDataSize2 = 0;
    public int bpm2 = 0;
    public int totalsize = 0;
    /**
     * End time of the record the database listed first, or 0 when there are no records.
     */
    public long firstdate = 0;

    private AlltimeValues() {
    }

    private void createCalendarDays() {
        // The midnights are built on the first run only, and later runs reuse them even if the
        // date has since changed.
        if (daylist.size() > 0) {
            return;
        }

        Calendar startDaycalendar = Calendar.getInstance();
        startDaycalendar.setTime(new Date());
        startDaycalendar.set(Calendar.HOUR_OF_DAY, 0);
        startDaycalendar.set(Calendar.MINUTE, 0);
        startDaycalendar.set(Calendar.SECOND, 0);
        startDaycalendar.set(Calendar.MILLISECOND, 0);

        // midnight of today and the 29 days before
        for (int index = 0; index < 30; index++) {
            daylist.add(startDaycalendar.getTimeInMillis());
            startDaycalendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        // --- 2nd list: the 30 days before those

        for (int index = 0; index < 29; index++) {
            daylista.add(startDaycalendar.getTimeInMillis());
            startDaycalendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        daylista.add(startDaycalendar.getTimeInMillis());

    }

    /**
     * Sums every value but divides only by the count of positive values, so zero readings do not
     * pull the average down: [0, 120, 140] gives 260 / 2 = 130. An empty or all-zero list gives 0
     * because count is raised to 1, and the integer division truncates.
     */
    private int getArrayAverage(List<Integer> list) {
        int count = 0;
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);

            if (list.get(i) > 0) //only BPM
                count++;

        }

        if (count == 0)
            count = 1;

        return sum / count;
    }

    public static synchronized AlltimeValues getInstance() {

        if (instance == null) {
            instance = new AlltimeValues();
        }
        return instance;
    }

    private void locationObjectsTask(final DatabaseHandlerLocation db) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every total and list is replaced before reading, so a second run does not add
                // onto the previous run's sums.
                taskisrunning = true;
                createCalendarDays();
                locationobjectlist = new ArrayList<>();
                locationobjectlist7 = new ArrayList<>();
                locationobjectlist7a = new ArrayList<>();
                locationobjectlist30 = new ArrayList<>();
                locationobjectlist30a = new ArrayList<>();
                totaltime2 = 0;
                distance_kmh2 = 0;
                distance_mph2 = 0;
                altup_kmh2 = 0;
                altup_mph2 = 0;
                altdo_kmh2 = 0;
                altdo_mph2 = 0;
                calories2 = 0;
                hr2 = 0;
                hrDataSize2 = 0;
                bpm2 = 0;
                totalsize = 0;
                firstdate = 0;
                List<String> list = db.getAllData();

                for (int index = 0; index < list.size(); index++) {
                    // getAllData returns ids as strings; each one is parsed to a long and used to
                    // fetch that record's JSON.
                    String locationObjectData = db.getData(Long.parseLong(list.get(index)));
                    Gson gson = new Gson();
                    LocationObject lo = gson.fromJson(locationObjectData, LocationObject.class);
                    locationobjectlist.add(lo);

                    // The record's heart-rate average is 0 when it has no positive readings. It
                    // adds to hrDataSize2 only when positive.
                    int av = getArrayAverage(lo.getArraylist_BPM());
                    if (av > 0)
                        hrDataSize2++;
                    totaltime2 = totaltime2 + lo.gettotalTime();
                    distance_kmh2 = distance_kmh2 + lo.getDistanceKMH();
                    distance_mph2 = distance_mph2 + lo.getDistanceMPH();
                    altup_kmh2 = altup_kmh2 + lo.getAltUpKMH();
                    altup_mph2 = altup_mph2 + lo.getAltUpMPH();
                    altdo_kmh2 = altdo_kmh2 + lo.getAltDoKMH();
                    altdo_mph2 = altdo_mph2 + lo.getAltDoMPH();
                    calories2 = calories2 + lo.getCalories();
                    hr2 = hr2 + av;

                    // daylist.get(6) is midnight six days ago, so this list takes today plus the
                    // six days before.
                    if (lo.getEndTime() > daylist.get(6))
                        locationobjectlist7.add(lo);

                    // The seven days before those: from 13 days back to 6 days back. Both
                    // comparisons are strict, so an end time exactly on a boundary midnight
                    // lands in neither list.
                    if (lo.getEndTime() > daylist.get(13) && lo.getEndTime() < daylist.get(6))
                        locationobjectlist7a.add(lo);

                    // daylist.get(29) is midnight 29 days ago, so this list takes today plus the
                    // 29 earlier days.
                    if (lo.getEndTime() > daylist.get(29))
                        locationobjectlist30.add(lo);

                    // Takes records ending between midnight 59 days ago and midnight 29 days ago,
                    // both bounds exclusive.
                    if (lo.getEndTime() > daylista.get(29) && lo.getEndTime() < daylist.get(29))
                        locationobjectlist30a.add(lo);

                }
                // Reverses the database order, so the record the database listed first ends up
                // last in the list.
                Collections.reverse(locationobjectlist);

                totalsize = locationobjectlist.size();
                if (locationobjectlist.size() > 0)
                    firstdate = locationobjectlist.get(locationobjectlist.size() - 1).getEndTime();

                // Raised to 1 so the division below is never by zero. getHrDataSize2 then reports
                // 1 when no record had heart data.
                if (hrDataSize2 == 0)
                    hrDataSize2 = 1;

                // Average of the per-record averages: records averaging 130, 0 and 150 give hr2
                // 280 and hrDataSize2 2, so bpm2 is 140.
                if (hr2 > 0)
                    bpm2 = hr2 / hrDataSize2;
                else
                    bpm2 = 0;

                taskisrunning = false;
            }
        });
        thread.start();  // spawn thread
    }

    public int getAltdo_kmh2() {
        return altdo_kmh2;
    }

    public int getAltdo_mph2() {
        return altdo_mph2;
    }

    public int getAltup_kmh2() {
        return altup_kmh2;
    }

    public int getAltup_mph2() {
        return altup_mph2;
    }

    public int getBpm2() {
        return bpm2;
    }

    public int getCalories2() {
        return calories2;
    }

    /**
     * Returns the live list, which stays empty until the first run has filled it.
     */
    public List<Long> getDaylist() {
        return daylist;
    }

    public List<Long> getDaylista() {
        return daylista;
    }

    public double getDistance_kmh2() {
        return distance_kmh2;
    }

    public double getDistance_mph2() {
        return distance_mph2;
    }

    public long getFirstdate() {
        return firstdate;
    }

    public int getHr2() {
        return hr2;
    }

    public int getHrDataSize2() {
        return hrDataSize2;
    }

    /**
     * Holds the list from the latest run, or null before any run has assigned it.
     */
    public ArrayList<LocationObject> getLocationobjectlist() {
        return locationobjectlist;
    }

    public ArrayList<LocationObject> getLocationobjectlist30() {
        return locationobjectlist30;
    }

    public ArrayList<LocationObject> getLocationobjectlist30a() {
        return locationobjectlist30a;
    }

    public ArrayList<LocationObject> getLocationobjectlist7() {
        return locationobjectlist7;
    }

    public ArrayList<LocationObject> getLocationobjectlist7a() {
        return locationobjectlist7a;
    }

    public int getTotalsize() {
        return totalsize;
    }

    public long getTotaltime2() {
        return totaltime2;
    }

    public boolean isTaskisrunning() {
        return taskisrunning;
    }

    public void newValues(DatabaseHandlerLocation db) {
        // Raised before the thread starts, so a reader never sees the old values as finished.
        taskisrunning = true;
        this.locationObjectsTask(db);
    }
}
