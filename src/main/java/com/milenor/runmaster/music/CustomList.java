/*
 * Turns an array of Songhelper records into list rows for the file-selection screen. It fills each
 * row's four text views with title, artist, album and a duration that totaltime renders as
 * hh:mm:ss.
 */
package com.milenor.runmaster.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.milenor.runmaster.R;

import java.util.Locale;

public class CustomList extends ArrayAdapter<Songhelper> {
    private final Activity activity;
    private final Songhelper[] songs;

    public CustomList(Activity activity, Songhelper[] songs) {
        super(activity, R.layout.list_item_fileselection, songs);
        this.activity = activity;
        this.songs = songs;
        // The array must hold at least one element, because the first title is read for logging
        // here; an empty array throws ArrayIndexOutOfBoundsException.
        Log.d("CustomList", songs[0].getmTitle());
        Log.d("CustomList", songs.length + "");
    }

    /**
     * Converts milliseconds to zero-padded hh:mm:ss and drops any sub-second remainder: 3725000 ms
     * gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "01:02:05". Hours are never wrapped, so
     * 100 hours or more prints three digits.
     */
    private String totaltime(long time) {
        int hours = 0;
        int minutes = 0;
        int seconds = (int) (time / 1000);
        if (seconds > 59) {
            minutes = seconds / 60;
            seconds = seconds - (minutes * 60);
        }
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes - (hours * 60);
        }
        return String.format(Locale.US, "%02d", hours) + ":" +
                String.format(Locale.US, "%02d", minutes) + ":" +
                String.format(Locale.US, "%02d", seconds);
    }

    @NonNull
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // A fresh row is inflated on every call, and the recycled view argument is never reused.
        @SuppressLint({"ViewHolder", "InflateParams"}) View listViewItem = activity.getLayoutInflater().inflate(R.layout.list_item_fileselection, null);
        AppCompatTextView textViewTitle = listViewItem.findViewById(R.id.txt);
        AppCompatTextView textViewArtist = listViewItem.findViewById(R.id.txt1);
        AppCompatTextView textViewAlbum = listViewItem.findViewById(R.id.txt2);
        AppCompatTextView textViewDuration = listViewItem.findViewById(R.id.txt3);
        textViewTitle.setText(songs[position].getmTitle());
        textViewArtist.setText(songs[position].getmArtist());
        textViewAlbum.setText(songs[position].getmAlbum());
        textViewDuration.setText(totaltime(songs[position].getmDuration()));
        return listViewItem;
    }
}
