/*
 * Shows playlists as list rows with a name, a song count and an hh:mm:ss duration. Tapping a row's
 * edit icon opens PlaylistEditActivity for that playlist's ID. When audio storage permission is
 * missing, checkPermission asks for it, and the grant callback opens the editor instead of the
 * click handler. A denial does nothing.
 */
package com.milenor.runmaster.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.R;
import com.milenor.runmaster.music.PlaylistEditActivity;
import com.milenor.runmaster.music.Playlisthelper;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration", "RedundantSuppression"})
@SuppressLint("DiscouragedApi")
public class CustomAdapter4 extends ArrayAdapter<Playlisthelper> {

    // The Activity is required here because both the permission request and the editor launch go
    // through it.
    private final Activity activity;
    private final Context context;
    // A snapshot of the playlists taken at construction; rows and clicks both read from it by
    // position.
    private final ArrayList<Playlisthelper> list = new ArrayList<>();
    public CustomAdapter4(Context context, Activity activity, ArrayList<Playlisthelper> playlistlist) {
        super(context, R.layout.list_item_playlist, playlistlist);
        this.activity = activity;
        this.context = context;
        list.addAll(playlistlist);
    }

    public static class ViewHolder {
        AppCompatTextView name;
        AppCompatTextView songs;
        AppCompatTextView duration;
        AppCompatImageView edit;
    }

    // For example, 3725000 ms is 3725 s, giving 5 s, 2 min and 1 h, so "01:02:05". Hours are not
    // wrapped, and %02d only pads to at least two digits, so 100 hours shows as "100:00:00".
    private String getDuration(long milliseconds) {
        long seconds = (milliseconds / 1000) % 60;
        long minutes = ((milliseconds / 1000) / 60) % 60;
        long hours = ((milliseconds / 1000) / 60) / 60;
        String sec = String.format(Locale.US,"%02d", seconds);
        String min = String.format(Locale.US,"%02d", minutes);
        String hour = String.format(Locale.US,"%02d", hours);
        return hour + ":" + min + ":" + sec;
    }

    @SuppressWarnings("unused")
    private String getTimeFormat(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, secs);
    }

    private boolean checkPermission(long ID) {
        PermissionHelper permissionHelper = new PermissionHelper();
        // A false result means a request is already under way, so the caller must not open the
        // editor itself.
        if(!permissionHelper.hasPermissionAudioStorage(activity)){
            setPermissionStorage(ID);
            return false;
        } else {
            return true;
        }
    }

    private void setPermissionStorage(long ID){
        PermissionHelper permissionHelper = new PermissionHelper();
        Permissions.check(activity, permissionHelper.getPermissionsAudioStorage(), "", null, new PermissionHandler() {
            @Override
            public void onGranted() {
                startActivity(ID);
            }
            @Override
            public void onDenied() {
            }
        });
    }

    private void startActivity(long ID){
        Intent intent = new Intent(activity, PlaylistEditActivity.class);
        // The ID is stored as a long extra, so the editor has to read it as a long.
        intent.putExtra("playlistobject", ID);
        activity.startActivity(intent);
        // Android 14 and later use TransitionHelper; older versions use a fade through
        // overridePendingTransition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyOpenTransition(activity);
        } else {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @NonNull
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        Playlisthelper playlisthelper = list.get(position);
        ViewHolder viewHolder;
        if (view == null || view.getTag() == null) {
            viewHolder = new ViewHolder();
            LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewInflater.inflate(R.layout.list_item_playlist, parent, false);
            viewHolder.name = view.findViewById(R.id.name);
            viewHolder.songs = view.findViewById(R.id.songs);
            viewHolder.duration = view.findViewById(R.id.duration);
            viewHolder.edit = view.findViewById(R.id.iv_edit);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(playlisthelper.getmName());
        // Concatenating with "" makes setText receive text rather than a bare number.
        viewHolder.songs.setText("" + playlisthelper.getmSongs());
        viewHolder.duration.setText(getDuration(playlisthelper.getmDuration()));
        // The listener is attached again on every bind, so a recycled row always points at its
        // current position.
        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long ID = list.get(position).getmID();
                // An ID of 0 is ignored, so such a row opens nothing.
                if (ID == 0L) {
                    return;
                }
                if(checkPermission(ID)){
                    startActivity(ID);
                }
            }
        });
        return view;
    }
}
