/*
 * Plays a playlist, stored as JSON in the music database, through a single MediaPlayer and talks
 * to the rest of the app mainly by broadcasts. On creation it goes foreground on Android 8.0 and
 * later, starts the Bluetooth service through a short-lived binding, reads the volume, loads the
 * playlist and registers a receiver for commands. Commands in a ".state" extra (refresh, play,
 * stop, skip, back), a ".seek" extra in seconds and a ".volume" extra in percent change shared
 * fields such as songCounter, seek_position and pause_position. The service answers with
 * track-info broadcasts plus a position update every second. songCounter indexes either the plain
 * or the shuffled list, chosen by the shuffle flag read from the database on each use.
 */
package com.milenor.runmaster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.music.Songhelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Can be bound in-process through LocalBinder and also runs as a sticky started service; the
 * command receiver and the position timer both run on the main thread.
 */
public class MusicPlayerService extends Service implements MediaPlayer.OnPreparedListener {
    public static final String TAG = MusicPlayerService.class.getSimpleName();

    /**
     * Hands bound clients the service instance itself, so they can call its public methods
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();

    // handle for player
    private MediaPlayer mPlayer;
    /**
     * Bound to the main looper, so the position timer runs on the same thread that delivers the
     * receiver's broadcasts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // handle for receiver from Activity
    private mBroadcastReceiver serviceReceiver;

    /**
     * Playlist in stored order; songlist_shuffle holds the same songs in random order, both are
     * indexed by songCounter, and loadPlaylist always reloads them together.
     */
    private ArrayList<Songhelper> songlist;
    private ArrayList<Songhelper> songlist_shuffle;

    private boolean isPaused;
    /**
     * Set when skip or back changes songCounter without playing, so the next "play" starts the new
     * track instead of resuming the paused one; createMediaPlayer clears it once playback is
     * requested.
     */
    private boolean isSkipped;
    /**
     * Set while a skip runs by seeking to the end of the playing track; it silences the timer's
     * position broadcasts until the completion listener clears it.
     */
    private boolean isSkippedtoEnd;
    /**
     * Target position in milliseconds from a seek that came while nothing was playing; onPrepared
     * applies it after the next start and then clears it.
     */
    private int seek_position;
    /**
     * Millisecond position where "stop" paused the player; "play" resumes from it, and a seek
     * while paused replaces it.
     */
    private int pause_position;
    /**
     * Index of the current track in whichever list the shuffle flag selects.
     */
    private int songCounter;
    /**
     * Player volume from 0 to 1, derived from a percent by getVolume and applied to both channels.
     */
    private float volume;

    private DatabaseHandlerMusic db;
    private Context context;
    private App mApp;

    public class LocalBinder extends Binder {
        public MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Holds the service itself, used as the context for the player data source, toasts and
        // broadcasts.
        context = this;
        mApp = App.getInstance();
        db = mApp.getdbmusic();

        // foreground service notification for SDK26 (Android 8.0, Oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later notifications need a channel, so the low-importance channel
            // is created before the notification that keeps this service in the foreground.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(mApp.get_NOTI_CHANNEL_ID(), mApp.get_PACKAGE_NAME(), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MusicPlayerService.this, mApp.get_NOTI_CHANNEL_ID())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("App running")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSmallIcon(R.drawable.ic_stat_notification);
            Notification notification = builder.build();
            startForeground(mApp.get_NOTI_ID(), notification);
        }

        // enable the BluetoothService component so it can be started from here
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(),
                        BluetoothService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // The binding exists only to get BluetoothService created; once connected, mServerConn
        // starts it as a started service and unbinds.
        Intent i = new Intent(context, BluetoothService.class);
        context.bindService(i, mServerConn, Context.BIND_AUTO_CREATE);

        // Reads the stored volume percent, falling back to the App default; for example 75 becomes
        // 0.75, and values outside 0 to 100 become 0.
        volume = getVolume(db.getDBValue(mApp.get_VALUE_MUSIC_VOLUME(), mApp.get_VALUE_DEFAULT_MUSIC_VOLUME()));

        // Loads both lists on first start; the player itself is not created until a command or
        // callback needs it.
        loadPlaylist();

        initBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and reloads the playlist from the database.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        Log.d(TAG, "onUnbind");
        // The default result is false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        close();
    }

    /**
     * Unregisters the command receiver and frees the player; it also runs from onDestroy, so it
     * can run twice, and the catch absorbs the exception unregisterReceiver throws for a receiver
     * that is no longer registered.
     */
    public void close(){
        try {
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseMediaPlayer();
    }

    public ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            Intent i = new Intent(context, BluetoothService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later startForegroundService is used, which obliges
                // BluetoothService to call startForeground shortly after it starts.
                startForegroundService(i);
            } else {
                startService(i);
            }
            // Unbinding right after the start call leaves BluetoothService running as a started
            // service that no longer depends on this connection.
            unbindService(mServerConn);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Moves songCounter on when a track ends, including after a player error, and tells the UI
     * which track is current. Example with three songs: at index 1 the counter becomes 2 and that
     * track starts; at index 2 it wraps to 0, and the first track starts only when the repeat flag
     * is set, otherwise a broadcast reports the first track with state false.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            boolean state = false;

            if (songCounter == songlist.size() - 1) {
                // last track reached - start again from the first track
                songCounter = 0;
                Log.d(TAG, "songCounter 3");

                if (db.getDBValue(mApp.get_FLAG_MUSIC_REPEAT(), 0) == 0) {
                    state = false;
                } else {
                    state = true;
                }
                // The timer is stopped here because with repeat off no new player is prepared to
                // replace it; with repeat on, onPrepared starts it again.
                mHandler.removeCallbacks(mUpdateTimeTask);
            } else {
                if (songCounter < songlist.size() - 1) {
                    songCounter += 1;
                    Log.d(TAG, "songCounter 4");
                }
                state = true;
            }

            if (state) {
                // The shuffle flag is read again for each track, so toggling shuffle takes effect
                // at the next track, with songCounter reused as an index into the other list.
                if (db.getDBValue(mApp.get_FLAG_MUSIC_SHUFFLE(), 0) == 1) {
                    createMediaPlayer(songlist_shuffle.get(songCounter), true);
                } else {
                    createMediaPlayer(songlist.get(songCounter), true);
                }
            }

            Songhelper s = null;
            if (db.getDBValue(mApp.get_FLAG_MUSIC_SHUFFLE(), 0) == 1) {
                s = songlist_shuffle.get(songCounter);
            } else {
                s = songlist.get(songCounter);
            }
            String songTitle       = s.getmTitle();
            String songArtist      = s.getmArtist();
            String songFolder      = s.getmAlbum();
            long   songDuration    = s.getmDuration();

            // Position is reported as 0 because the reported track has just been loaded or, with
            // repeat off, waits at its start.
            Intent bintent = new Intent(mApp.get_BROADCAST_FROM_MUSIC_SERVICE());
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".refresh", "refresh");
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".title", songTitle);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".artist", songArtist);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".folder", songFolder);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".duration", songDuration);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".position", (long)0);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".state",  state);
            sendingBroadcast(bintent);

            // seek to end fix - disable flag to allow update notification again
            isSkippedtoEnd = false;
        }
   };

    /**
     * Runs once the prepareAsync started in createMediaPlayer finishes; only then may the player
     * start.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // A seek made while nothing played is applied right after start, so "seek 30" followed by
        // "play" begins at 30000 ms.
        if (seek_position > 0) {
            mp.seekTo(seek_position);
            // reset seek_position as we actually have used the value to seek
            seek_position = 0;
        }
        // start update timer; one still running from the previous track is replaced
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.post(mUpdateTimeTask);
    }

    /**
     * Broadcasts the player position in milliseconds once per second and reposts itself until
     * removeCallbacks stops it on pause, on release, or when the last track ends.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // skipped to end fix: disable updates to notification until end of skipping reached
            if (!isSkippedtoEnd) {
                // read player time and send positionupdate broadcast
                long posMilliSecond = mPlayer.getCurrentPosition();

                // send broadcast from service to view
                Intent bintent = new Intent(mApp.get_BROADCAST_FROM_MUSIC_SERVICE());
                bintent.putExtra(mApp.get_PACKAGE_NAME() + ".positionupdate", posMilliSecond);
                sendingBroadcast(bintent);
            }

            // call function again in 1000 ms to update every second like a clock
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The null check keeps a second call from registering a second receiver.
     */
    private void initBroadcastReceiver() {
        if (serviceReceiver == null) {
            serviceReceiver = new mBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(mApp.get_BROADCAST_FROM_MUSIC_FRAGMENT());
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceReceiver, filter);
            }
        }
    }

    /**
     * One intent may carry several extras; they are handled in this order: state command, then
     * seek, then volume.
     */
    public class mBroadcastReceiver extends BroadcastReceiver {
        private mBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "serviceReceiver onReceive");
            if (intent != null) {
                // got the trigger to run a specific action
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".state")) {
                    String extra = intent.getStringExtra(mApp.get_PACKAGE_NAME() + ".state");
                    if (extra != null) {
                        Log.d(TAG, "serviceReceiver onReceive action: " + extra);

                        // "refresh" reloads the playlist; if it changed, the player is released,
                        // which resets songCounter to 0, and set up for the first track without
                        // starting; otherwise only the current track info is re-sent.
                        if (extra.equals("refresh")) {
                            boolean changelist = loadPlaylist();
                            if (changelist) {
                                releaseMediaPlayer();
                                refreshMediaplayer(true, false);
                            } else {
                                boolean isPlaying = false;
                                if (isPlaying()) {
                                    isPlaying = true;
                                } else {
                                    isPlaying = false;
                                }
                                refreshMediaplayer(false, isPlaying);
                            }
                        }

                        if (extra.equals("play")) {
                            // Resume applies only to a pause made by "stop" with no skip since;
                            // the seek after start lands on pause_position, which a seek while
                            // paused may have replaced.
                            if (mPlayer != null && isPaused && !isSkipped) {
                                // restart / resume
                                mPlayer.start();
                                mPlayer.seekTo(pause_position);
                                pause_position = 0;
                                // a seek made during the pause is used up here, not by the next track
                                seek_position = 0;
                                isPaused = false;
                                // reactivate player time watcher
                                mHandler.post(mUpdateTimeTask);
                            } else if (songlist != null && songlist.size() > 0) {
                                // Otherwise a fresh player is prepared for the track at
                                // songCounter, in the list the shuffle flag selects, and starts
                                // when onPrepared fires.
                                if (db.getDBValue(mApp.get_FLAG_MUSIC_SHUFFLE(), 0) == 1) {
                                    createMediaPlayer(songlist_shuffle.get(songCounter), true);
                                } else {
                                    createMediaPlayer(songlist.get(songCounter), true);
                                }
                            }
                        }

                        // "stop" pauses rather than stops, keeping the player so "play" can
                        // resume; when nothing is playing it does nothing.
                        if (extra.equals("stop")) {
                            // Stop (Pause)
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.pause();
                                pause_position = mPlayer.getCurrentPosition();
                                isPaused = true;
                                mHandler.removeCallbacks(mUpdateTimeTask);
                            }
                        }

                        // "skip" while playing seeks to the track's end so the completion listener
                        // advances and reports the next track; otherwise songCounter moves forward
                        // only if another track follows. Example with five songs: index 3 becomes
                        // 4, index 4 stays.
                        if (extra.equals("skip")) {
                            seek_position = 0;
                            pause_position = 0;
                            if (mPlayer != null && isPlaying() && !isPaused) {
                                isSkippedtoEnd = true;
                                mPlayer.seekTo(mPlayer.getDuration());
                            } else {
                                // only skip if the last track is not reached yet
                                if (songlist != null && songlist.size() > 0 && songCounter + 1 <= songlist.size() - 1) {
                                    isSkipped = true;
                                    songCounter += 1;
                                    Log.d(TAG, "songCounter 1");
                                    boolean isPlaying = false;
                                    if (isPlaying()) {
                                        isPlaying = true;
                                    } else {
                                        isPlaying = false;
                                    }
                                    // Sets the new track as data source and prepares it only if
                                    // the player was playing; otherwise isSkipped stays set, so a
                                    // later "play" starts this track.
                                    refreshMediaplayer(true, isPlaying);
                                }
                            }
                        }

                        // "back" restarts the current track when more than 1000 ms have played,
                        // otherwise moves to the previous track if there is one. Example: at 5000
                        // ms it rewinds to 0; at 800 ms on index 2 it goes to index 1; on index 0
                        // nothing happens.
                        if (extra.equals("back")) {
                            Log.d(TAG, "action: back - songCounter:" + songCounter);
                            seek_position = 0;
                            pause_position = 0;
                            if (mPlayer != null && mPlayer.getCurrentPosition() > 1000) {
                                mPlayer.seekTo(0);
                                boolean isPlaying = false;
                                if (isPlaying()) {
                                    isPlaying = true;
                                } else {
                                    isPlaying = false;
                                }
                                // The player is not recreated; only the track info with the new
                                // position is re-sent.
                                refreshMediaplayer(false, isPlaying);

                            } else {
                                if (songCounter > 0) {
                                    isSkipped = true;
                                    songCounter -= 1;
                                    Log.d(TAG, "songCounter 2");
                                    boolean isPlaying = false;
                                    if (isPlaying()) {
                                        isPlaying = true;
                                    } else {
                                        isPlaying = false;
                                    }
                                    refreshMediaplayer(true, isPlaying);
                                }
                            }
                        }
                    }
                }

                // The seek value is in seconds and becomes milliseconds; a missing or non-integer
                // value reads as -1 and is ignored. Example: 90 seeks to 90000 ms.
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".seek")) {
                    int seek = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".seek", -1);

                    if (mPlayer != null && isPlaying() && seek > -1) {
                        mPlayer.seekTo(seek * 1000);
                    } else if (seek > -1) {
                        // save seek time in service to use when starting player
                        // also update pause_position if the player is paused
                        seek_position = (seek * 1000);
                        // A positive pause_position means a pause is in effect, so the new target
                        // replaces it for the next resume.
                        if (pause_position > 0) {
                            pause_position = seek_position;
                        }
                    }
                }

                // The percent goes through getVolume, so values outside 0 to 100 mute; the stored
                // value is also what createMediaPlayer applies to later tracks.
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".volume")) {
                    int volume_in = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".volume", -1);
                    volume = getVolume(volume_in);
                    if (mPlayer != null && mPlayer.getCurrentPosition() > 0) {
                        // only change the volume inside mPlayer if playback has already started
                        mPlayer.setVolume(volume, volume);
                    }
                }

            }
        }
    }

    /**
     * Returns true when the lists were loaded anew: on first load, or when the stored playlist
     * differs from the current one in size or in the URI at any index. songCounter is left alone;
     * the refresh handler resets it by releasing the player.
     */
    private boolean loadPlaylist() {
        if (songlist != null && songlist_shuffle != null) {
            boolean changed = false;

            // compare items of list
            ArrayList<Songhelper> new_songlist = loadSonghelperList();

            // check if size has changed
            if (new_songlist.size() != songlist.size()) {
                changed = true;
            }

            // compare if files are the same
            if (!changed) {
                // Entries are compared by index, so the same songs in a new order also count as a
                // change.
                for (int i = 0; i < songlist.size(); i++) {
                    // check if element has changed
                    if (!changed) {
                        try {
                            if (!songlist.get(i).getmUri().equals(new_songlist.get(i).getmUri())) {
                                changed = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // a missing element is treated as a change
                            changed = true;
                        }
                    }
                }
            }

            Log.d(TAG, "loadPlaylist() changed: " + changed);

            if (changed) {
                // Each list is parsed separately, so shuffling songlist_shuffle does not reorder
                // songlist.
                songlist = loadSonghelperList();
                // initiate shuffle list array
                songlist_shuffle = loadSonghelperList();
                Collections.shuffle(songlist_shuffle);
            }

            return changed;
        } else {
            // first time loading
            songlist = loadSonghelperList();
            // initiate shuffle list array
            songlist_shuffle = loadSonghelperList();
            // Gson returns null when nothing is stored, so both lists can be null here;
            // refreshMediaplayer treats that like an empty playlist.
            if (songlist_shuffle != null) {
                Collections.shuffle(songlist_shuffle);
            }
            return true;
        }
    }

    /**
     * The TypeToken keeps the generic element type, so Gson builds Songhelper objects rather than
     * plain maps.
     */
    private ArrayList<Songhelper> loadSonghelperList() {
        Type listType = new TypeToken<ArrayList<Songhelper>>(){}.getType();
        String json_list = db.getDBValue(mApp.get_PLAYLIST_DB_TAG());
        return new Gson().fromJson(json_list, listType);
    }

    /**
     * Broadcasts the current track's title, artist, album, duration and position, optionally
     * loading it into the player first; startplayback both decides whether that player is prepared
     * and is reported as the state. With an empty or missing playlist it reports "empty" and
     * releases the player.
     */
    private void refreshMediaplayer(boolean init_mediaplayer, boolean startplayback) {
        Log.d(TAG, "void refreshMediaplayer()");

        if (songlist != null && songlist.size() > 0) {
            Songhelper s = null;
            if (db.getDBValue(mApp.get_FLAG_MUSIC_SHUFFLE(),0) == 1) {
                s = songlist_shuffle.get(songCounter);
            } else {
                s = songlist.get(songCounter);
            }
            if (init_mediaplayer) {
                createMediaPlayer(s, startplayback);
            }
            String songTitle       = s.getmTitle();
            String songArtist      = s.getmArtist();
            String songFolder      = s.getmAlbum();
            long   songDuration    = s.getmDuration();

            long   posMilliSecond = 0;
            if (mPlayer != null) {
                posMilliSecond = mPlayer.getCurrentPosition();
            }
            // reset position if playback stopped at the end of the track
            if (posMilliSecond == songDuration && !isPlaying()) {
                posMilliSecond = 0;
            }

            Intent bintent = new Intent(mApp.get_BROADCAST_FROM_MUSIC_SERVICE());
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".refresh", "refresh");
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".title", songTitle);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".artist", songArtist);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".folder", songFolder);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".duration", songDuration);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".position", posMilliSecond);
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".state",  startplayback);
            sendingBroadcast(bintent);
        } else {
            Intent bintent = new Intent(mApp.get_BROADCAST_FROM_MUSIC_SERVICE());
            bintent.putExtra(mApp.get_PACKAGE_NAME() + ".empty",  "empty");
            sendingBroadcast(bintent);

            releaseMediaPlayer();
        }
    }

    /**
     * Reuses one MediaPlayer, creating it with its listeners on first use. reset returns it to the
     * idle state, where setDataSource is allowed; prepareAsync runs only when startplayback is
     * true, so otherwise the player just holds the source. Failures such as an unreadable URI show
     * an error toast instead of propagating.
     */
    private void createMediaPlayer(Songhelper s, boolean startplayback) {
        Log.d(TAG, "createMediaPlayer songhelper: " + s.getmUri());
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(completionListener);

                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // not handled here, so the player calls the completion listener, which
                        // moves on to the next track and reports it
                        return false;
                    }
                });
            }

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            mPlayer.reset();

            Uri soundUri = null;

            soundUri = Uri.parse(s.getmUri());

            mPlayer.setDataSource(context, soundUri);
            mPlayer.setAudioAttributes(aa);
            mPlayer.setVolume(volume, volume);

            if (startplayback) {
                mPlayer.setOnPreparedListener(this);
                mPlayer.prepareAsync();
                // Clearing isSkipped here lets a later "play" after a pause resume this track.
                isSkipped = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ToastHelper(context).showtoast(getString(R.string.error_mediaplayer), Toast.LENGTH_LONG);
        }
    }

    /**
     * Maps a percent to the 0 to 1 range MediaPlayer.setVolume expects: 50 gives 0.5, 100 gives
     * 1.0, and 0, negatives or values over 100 give 0.
     */
    private float getVolume(int volume) {
        float v = 0;
        if (volume == 0) {
            v = 0;
        } else if (volume > 0 && volume <= 100) {
            v = (float) volume / 100;
        }
        return v;
    }

    /**
     * Null-safe check used wherever the player may not exist yet.
     */
    private boolean isPlaying() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    // release MediaPlayer
    private void releaseMediaPlayer() {
        // reset state and release mediaplayer object
        try {
            // Resets songCounter to the first track and clears the pause, so the next "play"
            // creates a new player at index 0; the null below lets createMediaPlayer build that
            // player.
            songCounter = 0;
            isPaused = false;

            // The timer is stopped before the player goes away so it does not read a released
            // player.
            mHandler.removeCallbacks(mUpdateTimeTask);

            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sends broadcasts
     */
    private void sendingBroadcast(Intent intent) {
        // Every outgoing update uses the action from get_BROADCAST_FROM_MUSIC_SERVICE, and
        // receivers tell messages apart by which extras are present.
        context.sendBroadcast(intent);
    }
}
