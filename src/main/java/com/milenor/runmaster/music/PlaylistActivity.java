/*
 * Shows the stored playlist as draggable rows and lets the user reorder songs, delete one or all
 * of them, and append songs picked in FileSelectionActivity, then writes the list back as JSON.
 * loadSonghelperList reads the JSON from the music database. loadsongs then checks each song's URI
 * on a worker thread, posts one row per readable song to the UI thread, and finally replaces
 * tempSonglist with the readable songs and sets totalDuration. tempSonglist is the shared state
 * that mirrors the rows index for index: swaps and deletions edit it at the same position, and
 * save persists it. Because picker results are appended to the stored list rather than to
 * tempSonglist, every path that opens the picker from the screen calls save first.
 */
package com.milenor.runmaster.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class PlaylistActivity extends AppCompatActivity {

    private static final String TAG = PlaylistActivity.class.getSimpleName();

    /**
     * Sum of the shown songs' durations in milliseconds; updateAB leaves the duration out of the
     * title while it is 0.
     */
    private long totalDuration = 0;
    /**
     * The three image buttons and the info text give press feedback by dimming their alpha in
     * MyTouchListener.
     */
    private AppCompatImageView iv_all, iv_ok, iv_ca ;
    private AppCompatTextView tv_in ;

    private DragLinearLayout mContainerView;
    private AVLoadingIndicatorView avi;

    private Context context ;
    private App mApp;
    private DatabaseHandlerData dataDatabase ;
    private DatabaseHandlerMusic musicDatabase ;
    /**
     * Playlist in display order: after loading, element i belongs to row i of mContainerView,
     * which is what lets onSwap and dialog_delete use view positions as list indexes.
     */
    private final ArrayList<Songhelper> tempSonglist = new ArrayList<>();

    /**
     * Dims a control on ACTION_DOWN and acts on ACTION_UP; onTouch returns true for every event so
     * the view keeps receiving the gesture through to ACTION_UP.
     */
    public class MyTouchListener implements View.OnTouchListener {
        private MyTouchListener() {
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int id = view.getId();
                if (id == R.id.cancel) {
                    iv_ca.setAlpha(0.5f);
                } else if (id == R.id.ok) {
                    iv_ok.setAlpha(0.5f);
                } else if (id == R.id.share) {
                    // The delete-all control only reacts while rows exist, both when dimming here
                    // and when acting on release.
                    if (mContainerView.getChildCount() > 0)
                        iv_all.setAlpha(0.5f);
                } else if (id == R.id.info) {
                    tv_in.setAlpha(0.2f);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int id = view.getId();
                if (id == R.id.cancel) {
                    iv_ca.setAlpha(1.0f);
                    // Cancel leaves without saving, so reorders and deletions made on screen are
                    // dropped.
                    exitActivity();
                } else if (id == R.id.ok) {
                    iv_ok.setAlpha(1.0f);
                    save();
                    exitActivity();
                } else if (id == R.id.share) {
                    if (mContainerView.getChildCount() > 0) {
                        iv_all.setAlpha(1.0f);
                        dialog_delete(view, true);
                    }
                } else if (id == R.id.info) {
                    tv_in.setAlpha(0.5f);
                    // Saving first matters because onActivityResult appends the picked songs to
                    // the stored list; unsaved edits would otherwise be lost on reload.
                    save();
                    checkPermission();
                }
            }
            // A cancelled gesture restores every control to its resting alpha, with the info text
            // back at its dimmed 0.5.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                iv_ca.setAlpha(1.0f);
                iv_ok.setAlpha(1.0f);
                iv_all.setAlpha(1.0f);
                tv_in.setAlpha(0.5f);
            }
            return true;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        mApp = App.getInstance();
        dataDatabase = mApp.getdbdata();
        musicDatabase = mApp.getdbmusic();

        // Read before the layout is set; an empty or missing playlist opens the picker straight
        // away, while loadsongs below simply returns on null.
        ArrayList<Songhelper> l = loadSonghelperList();
        if (l == null || l.size() == 0) {
            checkPermission();
        }

        setContentView(R.layout.activity_playlist);

        SpannableString actionBarsstring = new SpannableString(getResources().getString(R.string.title_11));
        actionBarsstring.setSpan(new RelativeSizeSpan(0.8f), 0, actionBarsstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
        actionBarsstring.setSpan(new CustomTypefaceSpan("", font), 0, actionBarsstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(actionBarsstring);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContainerView = findViewById(R.id.parentView);
        mContainerView.setVisibility(View.INVISIBLE);

        final ScrollView scrollview = findViewById(R.id.scrollView);
        mContainerView.setContainerScrollView(scrollview);
        // DragLinearLayout reports both positions of a swap; swapping the same indexes in
        // tempSonglist keeps it aligned with the rows, so a later save stores the new order.
        mContainerView.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View draggedView, int draggedPos, View targetView, int targetPos) {
                Log.d(TAG, "onSwap() firstPosition " + draggedPos);
                Log.d(TAG, "onSwap() secondPosition " + targetPos);
                Collections.swap(tempSonglist, draggedPos, targetPos);
            }
        });

        avi = findViewById(R.id.avi);
        avi.hide();

        iv_ok = findViewById(R.id.ok);
        iv_ca = findViewById(R.id.cancel);
        iv_all = findViewById(R.id.share);
        tv_in = findViewById(R.id.info);

        tv_in.setOnTouchListener(new MyTouchListener());
        iv_ok.setOnTouchListener(new MyTouchListener());
        iv_ca.setOnTouchListener(new MyTouchListener());
        iv_all.setOnTouchListener(new MyTouchListener());

        loadsongs(l);
    }

    /**
     * The picker opens directly when storage read access is already held; otherwise it opens only
     * from the onGranted callback.
     */
    private void checkPermission() {
        if(!hasPermissionStorage()){
            Permissions.check(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, null, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    startFileSelectionActivity();
                }
            });
        } else {
            startFileSelectionActivity();
        }
    }

    private boolean hasPermissionStorage() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void startFileSelectionActivity() {
        Intent i = new Intent(context, FileSelectionActivity.class);
        // Both extras are longs, so a receiver reading them with getLongExtra gets these values
        // rather than its default.
        i.putExtra("duration_min", (long) 5000);
        i.putExtra("duration_max", Long.MAX_VALUE);
        i.putExtra("show_menuitem", false);
        // The same request code is compared in onActivityResult to recognise this result.
        startActivityForResult(i, mApp.get_RC_FILESELECTION() );
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the screen and the stored playlist unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == mApp.get_RC_FILESELECTION()) {
            // File selection result
            @SuppressWarnings("unchecked") ArrayList<Songhelper> songHelpers = (ArrayList<Songhelper>) data.getSerializableExtra(mApp.get_FILES_TO_UPLOAD());
            // The picked songs go after the stored ones, for example 3 stored plus 2 picked
            // reloads 5 songs in that order; with nothing stored the picked list is used alone,
            // and an empty pick changes nothing.
            ArrayList<Songhelper> list = loadSonghelperList();
            if (list != null && songHelpers != null && songHelpers.size() > 0) {
                list.addAll(songHelpers);
                loadsongs(list);
            } else if (songHelpers != null && songHelpers.size() > 0) {
                loadsongs(songHelpers);
            }
        }
    }

    private void loadsongs(final ArrayList<Songhelper> songlist) {

        // nothing to load
        if (songlist == null) return;

        // Only a non-empty list clears the old rows and shows the spinner while the new rows load.
        if (songlist.size() > 0) {
            avi.show();
            tv_in.setVisibility(View.INVISIBLE);
            mContainerView.setVisibility(View.INVISIBLE);
            mContainerView.removeAllViews();
        }
        // Until the loader hands over the readable songs, a save keeps the whole list.
        tempSonglist.clear();
        tempSonglist.addAll(songlist);

        // Posting with a 50 ms delay starts the worker only after the current callback has
        // returned to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                final Thread loaderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // loaded gets only songs that pass the readability check, in the same
                        // order as the rows posted below; the UI thread takes it over at the end.
                        final ArrayList<Songhelper> loaded = new ArrayList<>();
                        // Only readable songs add to the total, so the title never counts a song
                        // that has no row.
                        long total = 0;
                        for (Songhelper song : songlist) {
                            final String uriString = song.getmUri();
                            final String name = song.getmTitle();
                            final String artist = song.getmArtist();
                            final long duration = song.getmDuration();

                            Uri uri;
                            boolean exist = false;
                            try {
                                uri = Uri.parse(uriString);
                                // Opening the URI through the content resolver is the readability
                                // test; any exception, such as a missing file or lost permission,
                                // leaves exist false and the song is skipped.
                                InputStream in = context.getContentResolver().openInputStream(uri);
                                exist = true;
                                // the stream only tests that the song is readable
                                if (in != null) in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (exist) {
                                // song exists : add it
                                total += duration;
                                // Each row is posted separately; the UI thread runs the posts in
                                // order, so rows appear in the same order as loaded.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        inflateEditRow(name, artist, duration);
                                    }
                                });
                                loaded.add(song);
                            }
                        }
                        final long loadedDuration = total;

                        // Posted after all row posts, so it runs only once every row is inflated;
                        // from then on tempSonglist matches the rows.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tempSonglist.clear();
                                tempSonglist.addAll(loaded);
                                totalDuration = loadedDuration;
                                avi.setVisibility(View.INVISIBLE);
                                avi.hide();
                                updateAB();
                                updateUIall();
                            }
                        });

                        // save the list only when unreadable songs were dropped,
                        // so the stored playlist forgets files that have been deleted
                        if (loaded.size() != songlist.size()) {
                            saveSonghelperList(loaded);
                        }

                    }
                });
                loaderThread.start();
            }
        }, 50);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first item's title is shrunk to 85% of its size through a span on a copy of the
        // title.
        getMenuInflater().inflate(R.menu.playlist, menu);
        MenuItem item = menu.findItem(R.id.item1);
        SpannableString s = new SpannableString(item.getTitle().toString());
        int length = s.length();
        s.setSpan(new RelativeSizeSpan(0.85f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow behaves like cancel and exits without saving.
        if (id == android.R.id.home) {
            exitActivity();
        } else if (id == R.id.item3) {
            // This menu item opens the picker the same way as the info text, saving first for the
            // same reason.
            save();
            checkPermission();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also exits without saving; only the key-down is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitActivity();
            return true;
        }
        return false;
    }

    private void exitActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Dragging is disabled with fewer than 2 rows. With no rows the delete-all control is dimmed
     * and the info text fades to 0.5; otherwise it fades to 0 but stays VISIBLE.
     */
    private void updateUI() {
        int cnt = mContainerView.getChildCount();
        mContainerView.disableDraggable(cnt < 2);
        if (cnt == 0) {
            iv_all.setAlpha(0.5f);
            tv_in.setVisibility(View.VISIBLE);
            tv_in.animate().alpha(0.5f).setDuration(1000);
        } else {
            iv_all.setAlpha(1f);
            tv_in.animate().alpha(0).setDuration(1000);
        }
        Log.i(TAG, "updateUI");
    }

    /**
     * Same checks as updateUI, but it also makes the container visible and fades it in over 500
     * ms; it is used once loading finishes.
     */
    private void updateUIall() {
        AlphaAnimation animation;
        animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(500);

        int cnt = mContainerView.getChildCount();
        mContainerView.disableDraggable(cnt < 2);
        mContainerView.setVisibility(View.VISIBLE);
        mContainerView.setAnimation(animation);

        if (cnt == 0) {
            iv_all.setAlpha(0.5f);
            tv_in.setVisibility(View.VISIBLE);
            tv_in.animate().alpha(0.5f).setDuration(1000);
        } else {
            iv_all.setAlpha(1f);
            tv_in.animate().alpha(0).setDuration(1000);
        }

        Log.i(TAG, "updateUIall");
    }

    @SuppressLint("InflateParams")
    private void inflateEditRow(String name, String artist, long duration) {
        // Inflated without a parent; addDragView appends it at index getChildCount, so rows keep
        // their posting order, and the whole row serves as its own drag handle.
        View rowView = getLayoutInflater().inflate(R.layout.list_item_song, null);

        ScrollingTextView textView_name = rowView.findViewById(R.id.select1);
        ScrollingTextView textView_artist = rowView.findViewById(R.id.select2);
        AppCompatTextView textView_duration = rowView.findViewById(R.id.select3);

        textView_name.setText(name);
        textView_artist.setText(artist);
        textView_duration.setText(getDuration(duration));

        mContainerView.addDragView(rowView, rowView, mContainerView.getChildCount());
        Log.d(TAG, "song duration = " + getDuration(duration));
    }

    public void onSelectClicked(View v) {
        // Deletes the single row that contains the clicked view v.
        dialog_delete(v, false);
    }

    public void onSelectClicked1(View v) {
    }

    private void save() {
        // Persists the current on-screen order and deletions.
        saveSonghelperList(tempSonglist);
    }

    private void dialog_delete(final View view, final boolean all) {
        // With all set the message gets the all-entries prefix, and confirming clears everything;
        // otherwise only the row holding view is removed.
        String message = (all) ? getString(R.string.fileselector_all) + " " + getString(R.string.dialog_delete_entry) : getString(R.string.dialog_delete_entry);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (all) {
                    mContainerView.removeAllViews();
                    totalDuration = 0;
                    tempSonglist.clear();
                } else {
                    // The clicked view sits inside a row layout whose parent is the container, so
                    // the row's index there is also its index in tempSonglist; for the third row,
                    // index 2 is removed from both.
                    LinearLayoutCompat selectedItem = (LinearLayoutCompat) view.getParent();
                    // view -> selectedItem -> parent -> child_view_position
                    LinearLayout parent = (LinearLayout) selectedItem.getParent();
                    // get the position of the view to delete
                    int index = parent.indexOfChild(selectedItem);
                    // remove duration
                    long duration = tempSonglist.get(index).getmDuration();
                    totalDuration -= duration;
                    // remove file from list
                    tempSonglist.remove(index);
                    // remove the row that contains your button
                    mContainerView.removeDragView(selectedItem);
                }
                updateAB();
                // updateUI is only needed once fewer than 2 rows are left, for example going from
                // 2 rows to 1 turns dragging off.
                if (mContainerView.getChildCount() < 2) {
                    updateUI();
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Serializes a copy of the list; deleting and then adding replaces the single entry stored
     * under the playlist tag.
     */
    private void saveSonghelperList(ArrayList<Songhelper> temp) {
        Gson gson = new Gson();
        ArrayList<Songhelper> copy = new ArrayList<>(temp);
        String json = gson.toJson(copy);
        musicDatabase.deleteDBEntry(mApp.get_PLAYLIST_DB_TAG());
        musicDatabase.addData(mApp.get_PLAYLIST_DB_TAG(), json);
    }

    private ArrayList<Songhelper> loadSonghelperList() {
        Gson gson = new Gson();
        Type token = new TypeToken<ArrayList<Songhelper>>() {
        }.getType();
        String jsonentry = musicDatabase.getDBValue(mApp.get_PLAYLIST_DB_TAG());
        // Gson returns null for a null string, which is why both callers check for null.
        return gson.fromJson(jsonentry, token);
    }

    @SuppressLint("SetTextI18n")
    private void updateAB() {
        SpannableString actionBarsstring;
        if (totalDuration == 0) {
            actionBarsstring = new SpannableString(getResources().getString(R.string.title_11));// explicitely not add duration
        } else {
            actionBarsstring = new SpannableString(getResources().getString(R.string.title_11) + " " + getDuration(totalDuration));
        }
        actionBarsstring.setSpan(new RelativeSizeSpan(0.8f), 0, actionBarsstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(actionBarsstring);
    }

    /**
     * Formats milliseconds as hh:mm:ss: 3725000 gives 3725 s, so 5 s, 62 min mod 60 = 2, and 1 h,
     * which yields "01:02:05". Hours do not wrap, so 100 h prints "100".
     */
    private String getDuration(long duration) {
        String sec = String.format(Locale.US, "%02d", (duration / 1000) % 60);
        String min = String.format(Locale.US, "%02d", (duration / 1000 / 60) % 60);
        String hour = String.format(Locale.US, "%02d", (duration / 1000) / 3600);
        return hour + ":" + min + ":" + sec;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
        // check if user want screen on this or not
        if ((dataDatabase.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1)) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
