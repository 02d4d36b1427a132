/*
 * Drives the music playback service from a pager page by sending package-scoped broadcasts, and
 * mirrors the service's replies in the page's views. onCreateView wires the buttons and seek bars
 * to sendState and send. onResume registers serviceReceiver and asks for a refresh, and onPause
 * unregisters it, so replies arrive only while the page is resumed. The receiver routes each extra
 * to showTrack, showPosition or showEmpty, which share isPlaying and isTracking with the click and
 * seek listeners. Every extra key is prefixed with the package name from App, so pkg is set in
 * onCreateView before the receiver can run.
 */
package com.milenor.runmaster.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.TransitionHelper;
import com.milenor.runmaster.music.PlaylistListActivity;

import java.util.Locale;

/**
 * The music page of the main pager: the remote control of MusicPlayerService. It sends
 * BROADCAST_FROM_MUSIC_FRAGMENT commands (".state" refresh/play/stop/skip/back, ".seek" in
 * seconds, ".volume" 0..100) and shows the service's BROADCAST_FROM_MUSIC_SERVICE answers
 * (".refresh" with the track, ".positionupdate", ".empty"). The playlists open from here.
 */
public class ItemFragment1_Music extends Fragment {

    private App mApp;
    private String pkg;
    private TextView tvTitle, tvArtist, tvFolder, tvEmpty, tvPosition, tvDuration, tvPlay;
    private SeekBar sbPosition, sbVolume;
    /**
     * Last playback state the page knows of; the play button sends "stop" when it is true and
     * "play" when it is false.
     */
    private boolean isPlaying;
    /**
     * True while the user drags the position bar, so incoming position updates do not move the
     * thumb under the finger.
     */
    private boolean isTracking;

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One intent may carry several of these extras; each check is independent, so every
            // extra present is applied, in this order.
            if (intent.hasExtra(pkg + ".refresh")) {
                showTrack(intent.getStringExtra(pkg + ".title"),
                        intent.getStringExtra(pkg + ".artist"),
                        intent.getStringExtra(pkg + ".folder"),
                        intent.getLongExtra(pkg + ".duration", 0),
                        intent.getLongExtra(pkg + ".position", 0),
                        intent.getBooleanExtra(pkg + ".state", false));
            }
            if (intent.hasExtra(pkg + ".positionupdate")) {
                showPosition(intent.getLongExtra(pkg + ".positionupdate", 0));
                // A position update means playback is running, so the button switches to its stop
                // label even if the page had shown it as paused.
                setPlaying(true);
            }
            if (intent.hasExtra(pkg + ".empty")) {
                showEmpty();
            }
        }
    };

    public ItemFragment1_Music() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = App.getInstance();
        pkg = mApp.get_PACKAGE_NAME();
        View view = inflater.inflate(R.layout.fragment_item_1, container, false);
        tvTitle = view.findViewById(R.id.tv_music_title);
        tvArtist = view.findViewById(R.id.tv_music_artist);
        tvFolder = view.findViewById(R.id.tv_music_folder);
        tvEmpty = view.findViewById(R.id.tv_music_empty);
        tvPosition = view.findViewById(R.id.tv_music_position);
        tvDuration = view.findViewById(R.id.tv_music_duration);
        tvPlay = view.findViewById(R.id.tv_music_play);
        sbPosition = view.findViewById(R.id.sb_music_position);
        sbVolume = view.findViewById(R.id.sb_music_volume);

        view.findViewById(R.id.iv_music_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service pauses on "stop" and resumes from the pause position on "play". The
                // pause shows at once; playing shows with the position updates, which a player
                // with no song never sends.
                sendState(isPlaying ? "stop" : "play");
                if (isPlaying) setPlaying(false);
            }
        });
        view.findViewById(R.id.iv_music_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendState("skip");
            }
        });
        view.findViewById(R.id.iv_music_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendState("back");
            }
        });
        view.findViewById(R.id.iv_music_playlists).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(requireContext(), PlaylistListActivity.class));
                TransitionHelper.applyOpenTransition(requireActivity());
            }
        });

        sbPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is in whole seconds because the bar's max comes from duration /
                    // 1000, so 95 shows as 00:01:35 while dragging; the service is told nothing
                    // until the drag ends.
                    tvPosition.setText(formatTime(progress * 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking = false;
                // The seek goes out once, on release, as the bar's progress in seconds.
                send(new Intent(mApp.get_BROADCAST_FROM_MUSIC_FRAGMENT()).putExtra(pkg + ".seek", seekBar.getProgress()));
            }
        });

        // The service reads the stored volume when it starts; a change is sent and stored.
        sbVolume.setProgress(mApp.getdbmusic().getDBValue(mApp.get_VALUE_MUSIC_VOLUME(), mApp.get_VALUE_DEFAULT_MUSIC_VOLUME()));
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The volume is sent on every user step so the service changes it live, while
                    // the database is written only once per drag, on release.
                    send(new Intent(mApp.get_BROADCAST_FROM_MUSIC_FRAGMENT()).putExtra(pkg + ".volume", progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mApp.getdbmusic().addData(mApp.get_VALUE_MUSIC_VOLUME(), String.valueOf(seekBar.getProgress()));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // page is resumed; RECEIVER_NOT_EXPORTED stops other apps from delivering to it.
        ContextCompat.registerReceiver(requireContext(), serviceReceiver,
                new IntentFilter(mApp.get_BROADCAST_FROM_MUSIC_SERVICE()), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Asks for the current track; after a playlist change the service reloads the list.
        sendState("refresh");
    }

    @Override
    public void onPause() {
        // This must match the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(serviceReceiver);
        super.onPause();
    }

    private void sendState(String state) {
        // All player commands share one action and one ".state" text extra; the service tells them
        // apart by the value.
        send(new Intent(mApp.get_BROADCAST_FROM_MUSIC_FRAGMENT()).putExtra(pkg + ".state", state));
    }

    private void send(Intent intent) {
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }

    private void showTrack(String title, String artist, String folder, long duration, long position, boolean playing) {
        tvEmpty.setVisibility(View.GONE);
        tvTitle.setText(title);
        tvArtist.setText(artist);
        tvFolder.setText(folder);
        tvDuration.setText(formatTime(duration));
        // The max is in seconds and truncated: a 3725400 ms track gives max 3725 and the label
        // 01:02:05.
        sbPosition.setMax((int) (duration / 1000));
        showPosition(position);
        setPlaying(playing);
    }

    private void showPosition(long position) {
        if (!isTracking) {
            // Integer division drops the partial second; while isTracking is set, the whole update
            // is ignored.
            sbPosition.setProgress((int) (position / 1000));
            tvPosition.setText(formatTime(position));
        }
    }

    private void showEmpty() {
        tvTitle.setText("");
        tvArtist.setText("");
        tvFolder.setText("");
        tvDuration.setText(formatTime(0));
        // With max 0 the bar can only hold progress 0, so a drag on an empty player can only send
        // a seek of 0.
        sbPosition.setMax(0);
        showPosition(0);
        tvEmpty.setVisibility(View.VISIBLE);
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        isPlaying = playing;
        // The label names the action the button will perform: stop while playing, play otherwise.
        tvPlay.setText(playing ? R.string.music_stop : R.string.music_play);
    }

    private static String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        // Truncates to whole seconds and always prints hours: 3725400 ms gives 3725 s, then
        // 01:02:05. Locale.US keeps the digits ASCII, and hours above 99 print with more than two
        // digits.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
