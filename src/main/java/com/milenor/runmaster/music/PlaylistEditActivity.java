/*
 * Lets the user edit one stored playlist. Its songs are read as JSON from the music database under
 * the playlist id, checked for readability on a background thread, and shown as draggable rows.
 * Reorders and deletions are mirrored in tempSonglist, and the total length is kept in
 * playlist_duration. The add button saves, then opens a file picker whose chosen songs are
 * appended to the stored list before the whole list is reloaded. The back key, the up arrow and
 * the OK button each save and then finish. Saving rewrites the song JSON, copies it to the
 * player's key when this playlist is active, and updates the playlist's name, song count and
 * duration in the playlist list. Deletes look up a song by its row's index, so the rows and
 * tempSonglist must stay in the same order.
 */
package com.milenor.runmaster.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.PermissionHelper;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.helper.TransitionHelper;

import androidx.activity.result.ActivityResultCallback;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class PlaylistEditActivity extends AppCompatActivity {

    /**
     * Shown while loadsongs checks the songs and hidden again when the readable ones are taken
     * over.
     */
    private LinearLayoutCompat avi;
    private AppCompatImageView iv_add, iv_ok;
    private AppCompatEditText et_name;
    /**
     * Read from the "playlistobject" extra, -1 when absent; its decimal string is the database key
     * of this playlist's song list.
     */
    private long playlistId;
    /**
     * Songs in on-screen order; swaps and deletes update it together with the rows so that index i
     * names row i, and save() writes it out.
     */
    private final ArrayList<Songhelper> tempSonglist = new ArrayList<>();
    private DatabaseHandlerData db;
    private DatabaseHandlerMusic dbMusic;
    /**
     * Sum of getmDuration over the listed songs, which getDuration reads as milliseconds; kept in
     * step with deletes and reloads and stored by updatePlaylistList.
     */
    private long playlist_duration = 0;
    private final String TAG = "PlaylistEditActivity";
    private Context context;
    private final ActivityResultLauncher<Intent> mActivityResultLauncher;
    private DragLinearLayout mContainerView;

    /**
     * The picker launcher is registered while the activity is constructed, since registration has
     * to happen before the activity starts.
     */
    public PlaylistEditActivity() {
        mActivityResultLauncher =
                this.registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                ArrayList<Songhelper> songs_list = null;
                                int resultcode = result.getResultCode();
                                // A cancelled picker leaves the list as it is.
                                if (resultcode == RESULT_OK) {
                                    Intent data = result.getData();
                                    if (data != null) {
                                        // From API 33 the list is read through the typed
                                        // getSerializableExtra. Older versions use the deprecated
                                        // untyped getSerializableExtra under the key "upload".
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            songs_list = (ArrayList<Songhelper>) data.getSerializableExtra("upload", ArrayList.class);
                                        } else {
                                            //noinspection deprecation
                                            songs_list = (ArrayList<Songhelper>) data.getSerializableExtra("upload");
                                        }
                                    }
                                    // The picks are appended to the stored list rather than to
                                    // tempSonglist; the add button saves before opening the
                                    // picker, so the stored list already holds the current order
                                    // and deletions. Example: 3 stored songs and 2 picks reload as
                                    // 5 rows.
                                    ArrayList<Songhelper> templist = loadSonghelperList(playlistId);
                                    if (templist != null && songs_list != null && songs_list.size() > 0) {
                                        templist.addAll(songs_list);
                                        loadsongs(templist);
                                    } else if (songs_list != null && songs_list.size() > 0) {
                                        loadsongs(songs_list);
                                    }
                                }
                            }
                        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        playlistId = in.getLongExtra("playlistobject", -1);
        context = this;
        App globals = (App) getApplication();
        db = globals.getdbdata();
        dbMusic = globals.getdbmusic();

        // Read before the layout is set; null means nothing is stored under this id, and then no
        // rows are built and the container stays hidden.
        ArrayList<Songhelper> songlist = loadSonghelperList(playlistId);

        setContentView(R.layout.activity_playlist_edit);

        String playlist_title = getPlaylistName(playlistId);
        // The title first shows a zero length; loadsongs updates it once the readable songs are
        // known.
        updateAB(0, playlist_title);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        mContainerView = findViewById(R.id.parentView);
        // Rows are added while the container is hidden and revealed with a fade by updateUIall
        // after loading.
        mContainerView.setVisibility(View.INVISIBLE);
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Gives the drag layout its enclosing scroll view, which it needs to scroll while a row is
        // dragged.
        mContainerView.setContainerScrollView(scrollView);
        mContainerView
                .setOnViewSwapListener(
                        new DragLinearLayout.OnViewSwapListener() {
                            @Override
                            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                                Log.d(TAG, "onSwap() firstPosition " + firstPosition);
                                Log.d(TAG, "onSwap() secondPosition " + secondPosition);
                                // Mirrors the on-screen swap so tempSonglist keeps the row order
                                // that deletes and save() depend on.
                                Collections.swap(tempSonglist, firstPosition, secondPosition);
                            }
                        });

        avi = findViewById(R.id.avi);
        avi.setVisibility(View.INVISIBLE);

        iv_add = findViewById(R.id.add);
        iv_ok = findViewById(R.id.ok);

        et_name = findViewById(R.id.editText);
        et_name.setText(playlist_title);

        // One listener class serves both buttons and tells them apart by view id.
        iv_add.setOnTouchListener(new MyTouchListener());
        iv_ok.setOnTouchListener(new MyTouchListener());

        // An empty stored list is treated like a missing one.
        if (songlist != null && songlist.size() > 0) {
            loadsongs(songlist);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.playlist, menu);
        MenuItem item1 = menu.findItem(R.id.item1);
        String title = item1.getTitle().toString();
        SpannableString s = new SpannableString(title);
        int start = 0;
        int end = s.length();
        // Shrinks item1's title to 85% of normal size by spanning the whole string.
        float size1 = 0.85f;
        s.setSpan(new RelativeSizeSpan(size1), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item1.setTitle(s);
        MenuItem item3 = menu.findItem(R.id.item3);
        // The delete-all item is shown only while rows exist; updateAB calls
        // invalidateOptionsMenu, so this is re-evaluated after loads and deletes.
        item3.setVisible(mContainerView.getChildCount() > 0);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        // Releases the launcher registered in the constructor.
        mActivityResultLauncher.unregister();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on ACTION_DOWN after saving, so the default back handling does
        // not run for it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                save();
                exitActivity();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id_ = item.getItemId();
        // Save and finish the activity
        if (id_ == android.R.id.home) {
            save();
            exitActivity();
        } else if (id_ == R.id.item3) {
            // True asks to clear every row; the null view is not read on that path.
            dialog_delete(null, true);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Turning focusability off makes the edit text drop its focus, and turning it back on lets
        // the user tap into it again.
        et_name.setFocusableInTouchMode(false);
        et_name.setFocusable(false);
        et_name.setFocusableInTouchMode(true);
        et_name.setFocusable(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
        // The "flag_app_screen_on" setting, 1 when unset, decides whether the screen stays on
        // while this activity is in front.
        if (db.getDBValue("flag_app_screen_on", 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void onSelectClicked1(View v) {

    }

    /**
     * Click handler for a row's delete control; the dialog finds the row through this view's
     * parent.
     */
    public void onSelectClicked(View v) {
        dialog_delete(v, false);
    }

    @SuppressLint("InflateParams")
    private void inflateEditRow(String name, String artist, long duration) {
        // Inflated without a parent; the row gets its layout params when the drag layout adds it.
        View parent = getLayoutInflater().inflate(R.layout.list_item_song, null);
        ScrollingTextView text1 = parent.findViewById(R.id.select1);
        ScrollingTextView text2 = parent.findViewById(R.id.select2);
        AppCompatTextView text3 = parent.findViewById(R.id.select3);
        text1.setText(name);
        text2.setText(artist);
        text3.setText(getDuration(duration));
        // Appended after the last row with the whole row as its own drag handle, so row order
        // follows the order of calls.
        mContainerView.addDragView(parent, parent, mContainerView.getChildCount());
        Log.d(TAG, "song duration = " + getDuration(duration));
    }

    /**
     * Asks for confirmation, then deletes either every row or the row holding v; with delete_all
     * the message gets the "all" prefix.
     */
    private void dialog_delete(View v, boolean delete_all) {
        String tempstring =
                (delete_all ? getString(R.string.fileselector_all) + " " : "")
                        + getString(R.string.dialog_delete_entry);
        final AlertDialog builder = new MaterialAlertDialogBuilder(context).create();

        builder.setMessage(tempstring);
        builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (delete_all) {
                    mContainerView.removeAllViews();
                    playlist_duration = 0;
                    tempSonglist.clear();
                } else {
                    // v sits in the row layout, which is a direct child of the drag layout, so the
                    // child index is also the index into tempSonglist.
                    LinearLayoutCompat linearLayout = (LinearLayoutCompat) v.getParent();
                    DragLinearLayout dll = (DragLinearLayout) linearLayout.getParent();
                    int index = dll.indexOfChild(linearLayout);
                    long duration = tempSonglist.get(index).getmDuration();
                    // Example: rows of 180000 and 240000 total 420000; deleting the first leaves
                    // 240000, shown as 00:04:00.
                    playlist_duration = playlist_duration - duration;
                    tempSonglist.remove(index);
                    mContainerView.removeDragView(linearLayout);
                }
                // The typed name is shown when it is not empty; otherwise the stored name is used.
                updateAB(playlist_duration, et_name.getText().length() > 0 ? et_name.getText().toString() : getPlaylistName(playlistId));
                // With fewer than two rows there is nothing to reorder, so dragging is switched
                // off.
                if (mContainerView.getChildCount() < 2) {
                    updateUI();
                }
                dialog.dismiss();
            }
        });
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Dims the pressed button to half opacity on touch down and acts on touch up; returning true
     * consumes every event, so no click listener is needed.
     */
    public class MyTouchListener implements View.OnTouchListener {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (view.getId() == R.id.add) {
                    iv_add.setAlpha(0.5f);
                } else if (view.getId() == R.id.ok) {
                    iv_ok.setAlpha(0.5f);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (view.getId() == R.id.add) {
                        iv_add.setAlpha(1.0f);
                        // Saving before opening the picker lets the result callback start from the
                        // stored list, which then matches the screen.
                        save();
                        checkPermission();
                    } else if (view.getId() == R.id.ok) {
                        iv_ok.setAlpha(0.5f);
                        save();
                        exitActivity();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                        // A cancelled gesture restores both buttons to full opacity.
                        iv_add.setAlpha(1.0f);
                        iv_ok.setAlpha(1.0f);

                    }

            return true;
        }
    }

    private void exitActivity() {
        finish();
        // From API 34 the close transition goes through TransitionHelper; older versions use the
        // deprecated fade override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            TransitionHelper.applyCloseTransition(this);
        } else {
            //noinspection deprecation
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void save() {
        // Writes tempSonglist together with the current playlist_duration and, through
        // updatePlaylistList, the typed name.
        saveSonghelperList(tempSonglist);
    }

    private void updateUI() {
        int cnt = mContainerView.getChildCount();
        // Used after deletes; the rows are already visible, so only the drag state changes.
        mContainerView.disableDraggable(cnt < 2);
        Log.i(TAG, "updateUI");
    }

    private void updateUIall() {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        int cnt = mContainerView.getChildCount();
        mContainerView.disableDraggable(cnt < 2);
        // Also reveals the container, which starts hidden, with a 500 ms fade-in; called once the
        // loaded rows are in place.
        mContainerView.setVisibility(View.VISIBLE);
        mContainerView.setAnimation(anim);
        Log.i(TAG, "updateUIall");
    }

    private String getDuration(long milliseconds) {
        String finalTimerString;
        String secondsString;
        String minutesString;
        String hourString;

        // Splits milliseconds into zero-padded hours, minutes and seconds, with hours not wrapped.
        // Example: 3725000 ms is 3725 s, giving 1 h, 2 min and 5 s, shown as "01:02:05"; anything
        // under one second gives "00:00:00".
        long secondsTemp = milliseconds / 1000;
        long second = secondsTemp % 60;
        long minute = secondsTemp / 60 % 60;
        long hour = secondsTemp / 3600;

        secondsString = String.format(Locale.US, "%02d", second);
        minutesString = String.format(Locale.US, "%02d", minute);
        hourString = String.format(Locale.US, "%02d", hour);

        finalTimerString = hourString + ":" + minutesString + ":" + secondsString;

        return finalTimerString;
    }

    private String getPlaylistName(long playlist_id) {
        Type listType = new TypeToken<ArrayList<Playlisthelper>>() {
        }.getType();
        ArrayList<Playlisthelper> templist = new Gson().fromJson(dbMusic.getDBValue("playlist_list_db_tag"), listType);
        // Falls back to a resource title when nothing is stored or no entry has this id; if
        // several entries share the id, the last one wins.
        String playlist_name = getResources().getString(R.string.title_11);
        if (templist != null) {
            for (Playlisthelper tempobject : templist) {
                if (playlist_id == tempobject.getmID()) {
                    playlist_name = tempobject.getmName();
                }
            }
        }
        return playlist_name;
    }

    /**
     * Must not be given tempSonglist itself, since that list is cleared before songlist is copied
     * into it.
     */
    private void loadsongs(ArrayList<Songhelper> songlist) {
        if (songlist == null) {
            return;
        }
        // Existing rows are removed only when there is something to show in their place.
        if (songlist.size() > 0) {
            avi.setVisibility(View.VISIBLE);
            mContainerView.setVisibility(View.INVISIBLE);
            mContainerView.removeAllViews();
        }
        // Until the loader hands over the readable songs, save() keeps the whole list and total.
        tempSonglist.clear();
        tempSonglist.addAll(songlist);
        playlist_duration = 0;
        for (Songhelper song : songlist) {
            playlist_duration = playlist_duration + song.getmDuration();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // After a 50 ms delay on the main looper, a new thread opens each song's URI through the
        // content resolver, so that I/O stays off the UI thread.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        new Thread(
                                new Runnable() {
                                    //run on background thread
                                    @Override
                                    public void run() {
                                        // The readable songs and their total are gathered here and
                                        // taken over on the UI thread at the end.
                                        final ArrayList<Songhelper> loaded = new ArrayList<>();
                                        long total = 0;
                                        for (Songhelper tempobject : songlist) {
                                            String uri = tempobject.getmUri();
                                            String title = tempobject.getmTitle();
                                            String artist = tempobject.getmArtist();
                                            long duration = tempobject.getmDuration();
                                                // A song whose URI cannot be parsed or opened is
                                                // skipped: it gets no row, adds nothing to the total
                                                // and is left out of loaded.
                                                try {
                                                    Uri uri_temp = Uri.parse(uri);
                                                    InputStream inputStream = context.getContentResolver().openInputStream(uri_temp);
                                                    if (inputStream != null) {
                                                        inputStream.close();
                                                    }
                                                } catch (Exception e) {
                                                    Log.d(TAG, e.toString());
                                                    continue;
                                                }
                                            total = total + duration;

                                            // Rows are posted to the UI thread in loop order, so
                                            // their order matches the order of loaded.add below.
                                            runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            inflateEditRow(title, artist, duration);
                                                        }
                                                    });

                                            loaded.add(tempobject);
                                        }
                                        final long loadedDuration = total;
                                        // This runnable is queued after all row runnables, so
                                        // every readable row exists before the container is
                                        // revealed.
                                        runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tempSonglist.clear();
                                                        tempSonglist.addAll(loaded);
                                                        playlist_duration = loadedDuration;
                                                        avi.setVisibility(View.INVISIBLE);
                                                        avi.setVisibility(View.INVISIBLE);
                                                        updateAB(playlist_duration, et_name.getText().length() > 0 ? et_name.getText().toString() : getPlaylistName(playlistId));
                                                        updateUIall();
                                                        // If any song was skipped, the shortened list and
                                                        // its total are saved at once so the stored playlist
                                                        // matches what is shown.
                                                        if (tempSonglist.size() != songlist.size()) {
                                                            saveSonghelperList(tempSonglist);
                                                        }
                                                    }
                                                });
                                    }
                                })
                                .start();
                    }
                },
                50);
    }

    @SuppressLint("SetTextI18n")
    private void updateAB(long duration, String playlist_name) {
        // Builds "name - label - HH:MM:SS" and draws the whole title at 60% size;
        // invalidateOptionsMenu then rebuilds the menu so the delete-all item follows the row
        // count.
        String text1 = playlist_name + " - ";
        String text2 = getResources().getString(R.string.fileselector_duration);
        String text3 = " - " + getDuration(duration);
        SpannableString title = new SpannableString(text1 + text2 + text3);
        title.setSpan(new RelativeSizeSpan(0.6f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);
        invalidateOptionsMenu();
    }

    private void setPermissionStorage() {
        PermissionHelper permissionHelper = new PermissionHelper();
        String[] permissionlist = permissionHelper.getPermissionsAudioStorage();
        // Requests the audio storage permissions from PermissionHelper with an empty rationale and
        // no options; a denial does nothing, so the picker opens only after a grant.
        Permissions.check(context, permissionlist, "", null, new PermissionHandler() {
            @Override
            public void onGranted() {
                startFileSelectionActivity();
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private void checkPermission() {
        // check permission to read file storage
        PermissionHelper permissionHelper = new PermissionHelper();
        // Permissions that are already granted skip the request and open the picker directly.
        boolean hasPermissionStorage = permissionHelper.hasPermissionAudioStorage(context);
        if (!hasPermissionStorage) {
            setPermissionStorage();
        } else {
            startFileSelectionActivity();
        }
    }

    private void startFileSelectionActivity() {
        Intent fileSelectionIntent = new Intent(context, FileSelectionActivity.class);
        // The picker is given 5000 as the minimum and Long.MAX_VALUE as the maximum under the
        // duration keys, and is asked to hide its menu item.
        fileSelectionIntent.putExtra("duration_min", 5000L);
        fileSelectionIntent.putExtra("duration_max", Long.MAX_VALUE);
        fileSelectionIntent.putExtra("show_menuitem", false);
        // If the launch throws, the error is logged and a long toast is shown, and no transition
        // runs.
        try {
            mActivityResultLauncher.launch(fileSelectionIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TransitionHelper.applyOpenTransition(this);
            } else {
                //noinspection deprecation
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } catch (Exception e) {
            Log.d(TAG, "startFileSelectionActivity mActivityResultLauncher.launch() Exception: " + e);
            ToastHelper toast_ = new ToastHelper(context);
            toast_.showtoast(getText(R.string.info_error_creating_file).toString(), Toast.LENGTH_LONG);
        }
    }

    private ArrayList<Songhelper> loadSonghelperList(long id) {
        Type listType = new TypeToken<ArrayList<Songhelper>>() {
        }.getType();
        // Returns null when nothing is stored under the id's decimal string; callers check for
        // that.
        return new Gson().fromJson(dbMusic.getDBValue(String.valueOf(id)), listType);
    }

    private void saveSonghelperList(ArrayList<Songhelper> list) {
        // Serializes a copy of the list; the entry is replaced by deleting it and then adding it
        // again under the playlist id.
        ArrayList<Songhelper> copy = new ArrayList<>(list);
        String json = new Gson().toJson(copy);
        dbMusic.deleteDBEntry(String.valueOf(playlistId));
        dbMusic.addData(String.valueOf(playlistId), json);
        // The active playlist's songs are also where the player reads them.
        if (String.valueOf(playlistId).equals(dbMusic.getDBValue("playlist_active_tag"))) {
            dbMusic.deleteDBEntry(App.getInstance().get_PLAYLIST_DB_TAG());
            dbMusic.addData(App.getInstance().get_PLAYLIST_DB_TAG(), json);
        }
        // The playlist list gets the current playlist_duration and this list's size, so
        // playlist_duration must already describe the same list.
        updatePlaylistList(playlistId, playlist_duration, list.size());
    }

    /**
     * Rewrites the stored playlist list with this id's new duration and song count, and with its
     * name when the edit text is not empty. Nothing is written when no list is stored, so this
     * never creates an entry.
     */
    private void updatePlaylistList(long id, long duration, int nr_songs) {
        Log.d(TAG, "updatePlaylistList() id: " + id + " duration: " + duration + " songs: " + nr_songs);

        Type listType = new TypeToken<ArrayList<Playlisthelper>>() {
        }.getType();
        ArrayList<Playlisthelper> templist = new Gson().fromJson(dbMusic.getDBValue("playlist_list_db_tag"), listType);
        if (templist == null) {
            return;
        }
        // Every entry with a matching id is updated, not only the first.
        for (Playlisthelper tempobject : templist) {
            if (id == tempobject.getmID()) {
                Log.d(TAG, "updatePlaylistList() id: " + tempobject.getmID());
                tempobject.setmDuration(duration);
                tempobject.setmSongs(nr_songs);
                if (et_name.getText().toString().length() > 0) {
                    tempobject.setmName(et_name.getText().toString());
                }
            }
        }
        // Serializes a copy and replaces the stored list with the same delete-then-add steps as
        // the song list.
        ArrayList<Playlisthelper> playlisthelper = new ArrayList<>(templist);
        String json = new Gson().toJson(playlisthelper);
        dbMusic.deleteDBEntry("playlist_list_db_tag");
        dbMusic.addData("playlist_list_db_tag", json);
    }
}
