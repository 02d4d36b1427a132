/*
 * Looks up the ground elevation for a coordinate through the Open-Elevation web service, without
 * blocking the caller. getAltitude(lat, lon) builds a request whose callbacks write the shared
 * altitude field, getAltitude() reads whatever value is there now, and cancelAltitude() marks
 * pending requests carrying this instance's tag as cancelled.
 */
package com.milenor.runmaster.helper;

import J1.h;
import J1.i;
import J1.j_2;

import K1.g_2;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import e4.p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class AltitudeHTTPRequest {

    /**
     * Holds -1 until a response has been parsed and again after any error, so -1 means unknown,
     * not an elevation.
     */
    private int altitude = -1;
    private final h queue;
    private final String TAG = AltitudeHTTPRequest.class.getSimpleName();

    public int getAltitude(){
        return altitude;
    }
    public AltitudeHTTPRequest(Context context) {
        this.queue = p.o(context);
    }

    public void getAltitude(double lat, double lon) {
        // The coordinates go in as Java decimal strings, e.g. lat 48.1, lon 11.5 gives
        // "locations=48.1,11.5".
        String url = "https://api.open-elevation.com/api/v1/lookup?locations=" + lat + "," + lon;
        g_2 jsonObjectRequest = new g_2(url,new j_2<String>() {
            @Override
            public void onResponse(String response) {
                parseALTString(response);
            }
        }, new i() {
            @Override
            public void onErrorResponse(VolleyError error) {
                altitude = -1;
            }
        });
        // The tag is what cancelAltitude matches against.
        jsonObjectRequest.G = TAG;
        // Register the request with the queue, then hand it to the cache or network queue
        jsonObjectRequest.A = queue;
        synchronized (queue.b) {
            queue.b.add(jsonObjectRequest);
        }
        jsonObjectRequest.z = queue.a.incrementAndGet();
        jsonObjectRequest.a("add-to-queue");
        queue.a();
        if (!jsonObjectRequest.B) {
            queue.d.add(jsonObjectRequest);
        } else {
            queue.c.add(jsonObjectRequest);
        }
    }

    private void parseALTString(String  response) {
        try {
            JSONObject jobj = new JSONObject(response);
            JSONArray jArray = jobj.getJSONArray("results");
            // An empty results array makes getJSONObject(0) throw JSONException, which is handled
            // below.
            JSONObject results = jArray.getJSONObject(0);
            String ele = results.getString("elevation");
            // Rounds to the nearest metre, e.g. an elevation of 123.6 becomes 124.
            altitude = (int) Math.round(Double.parseDouble(ele));
        } catch (JSONException e) {
            altitude = -1;
            Log.d(TAG, e.toString());
        }
    }

    public void cancelAltitude(){
        if(queue != null) {
            if (TAG == null) {
                throw new IllegalArgumentException("Cannot cancelAll with a null tag");
            }
            // Cancel every pending request carrying this tag
            synchronized (queue.b) {
                for (Object item : queue.b) {
                    g_2 request = (g_2) item;
                    // Matching is by reference, so only requests tagged with this same TAG string
                    // object are cancelled.
                    if (request.G == TAG) {
                        synchronized (request.x) {
                            request.C = true;
                            request.y = null;
                        }
                        synchronized (request.I) {
                            request.J = null;
                        }
                    }
                }
            }
        }
    }
}
