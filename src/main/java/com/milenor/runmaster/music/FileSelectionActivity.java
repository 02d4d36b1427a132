/*
 * Lets the user pick songs from the device's audio media store, narrow them by a search text and a
 * field choice, preview a checked song and hand the checked songs back to the caller. onCreate
 * wires the views, spinner and search box, then calls checkPermission, which runs loadSongs once
 * audio access is held. loadSongs fills songList with matching songs longer than ten seconds, and
 * updatedata copies it into arrays for CustomList and the row-click handler. Checking a row plays
 * it through one shared MediaPlayer. ok() returns the checked rows with RESULT_OK, and the ok,
 * cancel, back and up paths each release the player.
 */
package com.milenor.runmaster.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.app.AppCompatActivity;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.PermissionHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The activity is its own prepare listener, so onPrepared starts the preview once asynchronous
 * preparation completes.
 */
public class FileSelectionActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "FileSelection";
    private EditText edittext;
    /**
     * Holds the songs that matched the last loadSongs call, in media-store order. It is cleared at
     * the start of every load, and ok() maps checked list positions to its indices.
     */
    private final ArrayList<Songhelper> songList = new ArrayList<>();
    /**
     * Array copy of songList taken by updatedata; the row-click handler looks up the preview URI
     * here by position.
     */
    private Songhelper[] filepathes;
    private ListView listView;
    private Context context;
    /**
     * Single preview player shared by all rows. It is created lazily on the first checked row and
     * is stopped or released by the exit and deselect paths.
     */
    private MediaPlayer mp;
    /**
     * Position of the row whose preview was most recently set up; unchecking that row, and no
     * other, can stop playback.
     */
    private int pos_temp;
    private AppCompatImageView iv_all, iv_ok, iv_ca;
    /**
     * True when the select-all button is in deselect mode; isallchecked, loadSongs and the touch
     * handler keep it and the button icon in step.
     */
    private boolean flag_switch;
    /**
     * Rebuilt on every ok() call from the checked rows and sent back as the result extra.
     */
    private ArrayList<Songhelper> resultSongList;
    private AppCompatSpinner spinner;
    private App mApp;
    private DatabaseHandlerData db;

    /**
     * Loads the full list with an empty filter and mode 3 (all fields), either at once when access
     * is already held or from the grant callback; the last argument only tags the log line. When
     * access is refused, no load runs here.
     */
    private void checkPermission() {
        if (!hasPermissionAudioStorage()) {
            // READ_EXTERNAL_STORAGE gives no audio from API 33 on: the helper names READ_MEDIA_AUDIO there.
            String[] permissions = new PermissionHelper().getPermissionsAudioStorage();
            Permissions.check(context, permissions, null, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    loadSongs("", 3, 3);
                }
            });
        } else {
            loadSongs("", 3, 4);
        }
    }

    /**
     * Posts the finish to the main looper with a 50 ms delay, then hides the soft keyboard if a
     * view still holds focus.
     */
    private void exit() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Exit activity
                exitActivity();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null && getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }, 50);
    }

    /**
     * Finishes with a fade-in/fade-out transition instead of the default animation.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private boolean hasPermissionAudioStorage() {
        return new PermissionHelper().hasPermissionAudioStorage(context);
    }

    /**
     * Scans every row's check state: one unchecked row puts the button into select-all mode,
     * otherwise into deselect mode. With zero rows the loop never runs, so flag_switch becomes
     * true.
     */
    private void isallchecked() {
        boolean anyUnchecked = false;
        for (int i = 0; i < listView.getCount(); i++) {
            if (!listView.isItemChecked(i)) {
                anyUnchecked = true;
            }
        }
        if (anyUnchecked) {
            iv_all.setImageResource(R.drawable.ic_check_all_white_24dp);
            flag_switch = false;
        } else {
            iv_all.setImageResource(R.drawable.ic_check_none_white_24dp);
            flag_switch = true;
        }
    }

    // spinnerpos: 0 filters by title, 1 by artist, 2 by album, 3 by all of them
    private void loadSongs(String filtertxt, final int spinnerpos, final int id) {
        // The id argument (1 from the spinner, 2 from text changes, 3 and 4 from the permission
        // paths) is used only in this log line.
        Log.d(TAG, "loadSongs " + id);
        // Each load resets the select-all button to select-all mode at full opacity before any
        // rows are gathered.
        iv_all.setImageResource(R.drawable.ic_check_all_white_24dp);
        iv_all.setAlpha(1f);
        flag_switch = false;
        songList.clear();
        boolean hasMatch = false;
        String[] proj = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION};
        // Row URIs are built from this base plus the row's _ID, so an _ID of 42 appends /42. The
        // strings are later parsed back for MediaPlayer.setDataSource.
        Uri uri = Uri.parse("content://media/external/audio/media");
        // The query runs synchronously on the calling thread with no selection or sort order, so
        // every external audio row is read and filtered here in Java.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            do {
                if (cursor.getCount() > 0) {
                    Uri muri = Uri.withAppendedPath(uri, new StringBuilder("")
                            .append(cursor.getLong(idIndex)).toString());
                    if (muri != null) {
                        String name = cursor.getString(titleIndex);
                        // The media store may hold no artist or album; those match as empty text.
                        String artist = cursor.isNull(artistIndex) ? "" : cursor.getString(artistIndex);
                        String album = cursor.isNull(albumIndex) ? "" : cursor.getString(albumIndex);
                        long duration = cursor.getLong(durationIndex);
                        Log.d(TAG, "File Album: " + album);
                        Log.d(TAG, "File Title: " + name);
                        Log.d(TAG, "File Artist: " + artist);
                        Log.d(TAG, "--------------------------------------");
                        Songhelper temp = new Songhelper(muri.toString(), name, artist, album, duration);
                        // Durations are in milliseconds, so only songs longer than ten seconds are
                        // listed; shorter clips are skipped before any filtering.
                        if (duration > 10000) {
                            switch (spinnerpos) {
                                case 0: {
                                    // Matching is a case-insensitive substring test. An empty
                                    // filter is contained in every string, so every song over ten
                                    // seconds passes; for the filter "rock", a title "Rockstar"
                                    // matches.
                                    if (name.toLowerCase().contains(filtertxt.toLowerCase())) {
                                        // hasMatch records that at least one song matched. Only then
                                        // is the adapter rebuilt, which keeps CustomList from
                                        // receiving an empty array.
                                        hasMatch = true;
                                        songList.add(temp);
                                        iv_all.setAlpha(1f);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (artist.toLowerCase().contains(filtertxt.toLowerCase())) {
                                        hasMatch = true;
                                        songList.add(temp);
                                        iv_all.setAlpha(1f);
                                    }
                                    break;
                                }
                                case 2: {
                                    if (album.toLowerCase().contains(filtertxt.toLowerCase())) {
                                        hasMatch = true;
                                        songList.add(temp);
                                        iv_all.setAlpha(1f);
                                    }
                                    break;
                                }
                                case 3: {
                                    // Mode 3 accepts a song when any one of title, artist or album
                                    // contains the filter.
                                    if (name.toLowerCase().contains(filtertxt.toLowerCase()) || artist.toLowerCase().contains(filtertxt.toLowerCase()) || album.toLowerCase().contains(filtertxt.toLowerCase())) {
                                        hasMatch = true;
                                        songList.add(temp);
                                        iv_all.setAlpha(1f);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        if (hasMatch) {
            updatedata();
        } else {
            // With no match songList is empty, so ok() just exits; the previous adapter is hidden
            // rather than replaced.
            listView.setVisibility(View.INVISIBLE);
        }
    }

    private void updatedata() {
        listView.setVisibility(View.VISIBLE);
        // Two separate arrays come from the same list: filepathes serves the click handler and
        // songhelpers the adapter, so both index the same songs by row position.
        filepathes = new Songhelper[songList.size()];
        filepathes = songList.toArray(filepathes);
        Songhelper[] songhelpers = new Songhelper[songList.size()];
        songhelpers = songList.toArray(songhelpers);
        BaseAdapter adapter = new CustomList(this, songhelpers);
        // A merge adapter holding this one adapter shows exactly its rows, so the list takes it as is.
        listView.setAdapter(adapter);
        // The listener is set again on each rebuild, replacing the previous one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isItemChecked reports the state after this click, so a freshly checked row
                // starts a preview and an unchecked one may stop it.
                if (listView.isItemChecked(position)) {
                    // Player setup runs on a new thread, so setDataSource and prepareAsync stay
                    // off the main thread; playback itself starts later in onPrepared.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // One setup at a time, so quick checks share one player.
                            synchronized (FileSelectionActivity.this) {
                                try {
                                    if (mp == null) {
                                        mp = new MediaPlayer();
                                    }
                                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                            .build();
                                    // reset() returns the player to the Idle state, which
                                    // setDataSource requires; stop() would fail on a new or reset
                                    // player. Any exception in this block is logged and the
                                    // preview is skipped.
                                    if (mp.isPlaying()) mp.stop();
                                    mp.reset();
                                    // The URI string stored by loadSongs is parsed back into a Uri
                                    // for the player.
                                    mp.setDataSource(context, Uri.parse(filepathes[position].getmUri()));
                                    mp.setAudioAttributes(playbackAttributes);
                                    mp.setOnPreparedListener(FileSelectionActivity.this);
                                    mp.prepareAsync();
                                    Log.d("-MEDIAPLAYER-", "createMediaPlayer");
                                } catch (Exception e) {
                                    Log.d("-MEDIAPLAYER-", "createMediaPlayer-Error");
                                    e.printStackTrace();
                                }
                                // Recorded even when setup threw, so unchecking this row still
                                // reaches the stop branch.
                                pos_temp = position;
                            }
                        }
                    }).start();
                } else {
                    // Playback is stopped only while it is actually playing; a preview that is
                    // still preparing or that failed is left as is.
                    if (pos_temp == position) {
                        try {
                            if ((mp != null) && (mp.isPlaying())) {
                                mp.stop();
                                mp.reset();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, new StringBuilder("Error MP reset: ")
                                    .append(e.toString()).toString());
                        }
                    }
                }
                // Refreshes flag_switch and the select-all icon after every click, whether the row
                // was checked or unchecked.
                isallchecked();
            }
        });
    }

    /**
     * Releases the player, gathers the checked rows into the result intent and finishes.
     */
    public void ok() {
        // The player is released before results are gathered; exceptions from a player in an
        // unexpected state are logged and ignored.
        try {
            if (mp != null) {
                if (mp.isPlaying()) mp.stop();
                mp.reset();
                mp.release();
            }
        } catch (Exception e) {
            Log.d(TAG, new StringBuilder("Error MP release: ")
                    .append(e.toString()).toString());
        }

        resultSongList = new ArrayList<>();
        // With no listed songs there is nothing to return, so the activity finishes without
        // setting a result.
        if (songList.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exit();
                }
            });
        } else {
            // List position i and songList index i name the same song, because the adapter was
            // built from songList in order.
            for (int i = 0; i < songList.size(); i++) {
                if (listView.isItemChecked(i)) {
                    resultSongList.add(songList.get(i));
                }
            }
            // When nothing is checked, the activity finishes without a result, the same as
            // cancelling.
            if (resultSongList.isEmpty()) {
                Log.d(TAG, "Nada seleccionado");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exit();
                    }
                });
                return;
            }
            // The launching intent is reused to carry the list under the key supplied by App, and
            // RESULT_OK tells the caller to read it.
            Intent mIntent = getIntent();
            mIntent.putExtra(mApp.get_FILES_TO_UPLOAD(), resultSongList);
            setResult(RESULT_OK, mIntent);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exit();
                }
            });
            Log.d(TAG, "Upload clicked, finishing activity");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        // The action-bar title is drawn at 80% size in RobotoCondensed-Medium, loaded from the
        // app's assets.
        SpannableString s = new SpannableString(getResources().getString(R.string.title_10));
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
        final CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", tf);
        s.setSpan(typefaceSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // context must be set before checkPermission, because hasPermissionAudioStorage and the
        // permission request both read it.
        context = this;

        mApp = App.getInstance();
        db = mApp.getdbdata();

        listView = findViewById(R.id.directorySelectionList);
        edittext = findViewById(R.id.editText);
        iv_ok = findViewById(R.id.ok);
        iv_all = findViewById(R.id.share);
        iv_ca = findViewById(R.id.cancel);

        // Set text
        edittext.setHint(getResources().getString(R.string.fileselector_search).toUpperCase());

        // Set Listeners
        iv_ok.setOnTouchListener(new MyTouchListener());
        // All three buttons share one touch handler, which tells them apart by view id.
        iv_all.setOnTouchListener(new MyTouchListener());
        iv_ca.setOnTouchListener(new MyTouchListener());

        spinner = findViewById(R.id.spinner);
        spinner.setSelection(0, true);

        String[] items = getResources().getStringArray(R.array.fileselector_spinner_array);

        // Both overrides cast the inflated row, so spinner_item must inflate to an
        // AppCompatTextView and spinner_dropdown_item1 to an AppCompatCheckedTextView; each gets
        // small white text.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, items) {
            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = ((AppCompatCheckedTextView) view);
                tv.setTextAppearance(android.R.style.TextAppearance_Small);
                tv.setTextColor(context.getColor(R.color.colorWhite));
                return view;
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = ((AppCompatTextView) view);
                tv.setTextAppearance(android.R.style.TextAppearance_Small);
                tv.setTextColor(context.getColor(R.color.colorWhite));
                return view;
            }
        };
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item1);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The reload waits 300 ms and reads the spinner position again when it runs,
                // rather than using the index passed in.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSongs(edittext.getText().toString(), spinner.getSelectedItemPosition(), 1);
                    }
                }, 300);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Runs only after every view lookup, because loadSongs writes to iv_all and listView.
        checkPermission();

        // Binding View Element to EditText
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change re-queries the whole media store with the current text and
                // field, tagged 2 in the log.
                loadSongs(edittext.getText().toString(), spinner.getSelectedItemPosition(), 2);
            }

            @Override
            public void afterTextChanged(Editable edt) {
            }
        });

        // Any scroll moves focus from wherever it is back to the search field, so the list never
        // keeps focus.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // no focus for list view but the user still can scroll
                View current = getCurrentFocus();
                if (current != null) current.clearFocus();
                edittext.requestFocus();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On key-down, Back releases the player and finishes without a result, consuming the
        // event; every other key returns false.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                try {
                    if (mp != null) {
                        if (mp.isPlaying()) mp.stop();
                        mp.reset();
                        mp.release();
                    }
                } catch (Exception e) {
                    Log.d(TAG, new StringBuilder("Error MP release: ")
                            .append(e.toString()).toString());
                }
                exitActivity();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like cancel: it releases the player, finishes and hides the keyboard, and the
        // call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            try {
                if (mp != null) {
                    if (mp.isPlaying()) mp.stop();
                    mp.reset();
                    mp.release();
                }
            } catch (Exception e) {
                Log.d(TAG, new StringBuilder("Error MP release: ")
                        .append(e.toString()).toString());
            }
            exitActivity();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts the shared player once the preparation requested in the row-click handler
        // completes.
        mp.start();
    }

    /**
     * Gives the three buttons press feedback, halving opacity on touch-down and restoring it on
     * release or cancel, and runs each button's action on release.
     */
    public class MyTouchListener implements View.OnTouchListener {

        private MyTouchListener() {
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.ok: {
                        iv_ok.setAlpha(0.5f);
                        break;
                    }
                    case R.id.share: {
                        // Select-all reacts only when rows exist, so both its feedback and its
                        // toggling are skipped on an empty list.
                        if (listView.getCount() > 0) iv_all.setAlpha(0.5f);
                        break;
                    }
                    case R.id.cancel: {
                        iv_ca.setAlpha(0.5f);
                        break;
                    }
                }
            }
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.ok: {
                        iv_ok.setAlpha(1.0f);
                        ok();
                        break;
                    }
                    case R.id.share: {
                        if (listView.getCount() > 0) iv_all.setAlpha(1.0f);
                        // flag_switch picks the direction: false checks every row and switches to
                        // deselect mode, while true unchecks every row and stops any playing
                        // preview.
                        if (!flag_switch && (listView.getCount() > 0)) {
                            // Select all
                            for (int i = 0; i < listView.getCount(); i++) {
                                listView.setItemChecked(i, true);
                            }
                            iv_all.setImageResource(R.drawable.ic_check_none_white_24dp);
                            flag_switch = true;
                        } else if (flag_switch && (listView.getCount() > 0)) {
                            // Deselect all
                            for (int i = 0; i < listView.getCount(); i++) {
                                listView.setItemChecked(i, false);
                            }
                            iv_all.setImageResource(R.drawable.ic_check_all_white_24dp);
                            flag_switch = false;

                            try {
                                if ((mp != null) && (mp.isPlaying())) {
                                    mp.stop();
                                    mp.reset();
                                }
                            } catch (Exception e) {
                                Log.d(TAG, new StringBuilder("Error MP stop: ")
                                        .append(e.toString()).toString());
                            }
                        }
                        break;
                    }
                    case R.id.cancel: {
                        iv_ca.setAlpha(1.0f);
                        // Cancel stops the preview, releases the player, hides the keyboard and
                        // finishes without setting a result.
                        try {
                            if (mp != null) {
                                if (mp.isPlaying()) mp.stop();
                                mp.reset();
                                mp.release();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, new StringBuilder("Error MP release: ")
                                    .append(e.toString()).toString());
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null && getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        exitActivity();
                        break;
                    }
                }
            }
            // A cancelled gesture restores all three buttons, since the pressed one is not
            // tracked.
            if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                iv_ok.setAlpha(1.0f);
                iv_ca.setAlpha(1.0f);
                iv_all.setAlpha(1.0f);
            }
            // Returning true consumes every touch event, so no click listener on these views ever
            // runs.
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume ");

        // App Flag screen on
        if (db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            // Read on each resume, so a screen-on setting changed elsewhere applies when the user
            // returns; a stored value of 1 keeps the screen on, and any other value clears the
            // flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
