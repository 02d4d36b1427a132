/*
 * Shows the saved playlists in a list and lets the user add one, delete one or pick one. The list
 * is stored in the music database as Gson JSON under playlist_list_db_tag. onCreate and onResume
 * read it into tempPlaylistlist, and each add, delete, back or Up writes the whole list back.
 * Picking a row records its id as the active playlist and copies the songs stored under that id to
 * the player's playlist tag, then closes the screen. The listeners reach the activity's state
 * through the static accessors at the end, passing PlaylistListActivity.this.
 */
package com.milenor.runmaster.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.activities.PremiumActivity;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.helper.CustomAdapter4;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.helper.TransitionHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The unchecked warnings come from getTempPlaylist returning a raw ArrayList, which is then passed
 * where ArrayList<Playlisthelper> is expected.
 */
@SuppressWarnings("unchecked")
public class PlaylistListActivity extends AppCompatActivity {
    private Context context;
    /**
     * Set in onPause so that onResume reloads the list only when the user returns to this screen,
     * not on the first resume after onCreate.
     */
    private boolean toresume;
    private final String TAG = PlaylistListActivity.class.getSimpleName();
    /**
     * Loading view, shown until createListViewAdapter has attached the adapter.
     */
    private LinearLayoutCompat avi;
    private DatabaseHandlerMusic dbMusic;
    private DatabaseHandlerData db;
    private ListView lv;
    private CustomAdapter4 adapter;
    /**
     * In-memory copy of the stored playlists. The adapter and the click listeners are given this
     * same instance, so it must be changed in place rather than replaced.
     */
    private ArrayList<Playlisthelper> tempPlaylistlist;
    private AppCompatImageView iv_ok, iv_ca, iv_add;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_playlist_list);

        final SpannableString s1 = new SpannableString(getResources().getString(R.string.title_11));
        s1.setSpan(new RelativeSizeSpan(0.8f), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final ActionBar actionBar = getSupportActionBar();
        // Set the scaled-down title
        Objects.requireNonNull(actionBar).setTitle(s1);
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        context = this;

        App application = (App) getApplication();
        db = application.getdbdata();
        dbMusic = application.getdbmusic();

        tempPlaylistlist = new ArrayList<>();

        lv = findViewById(R.id.list_view_1);
        // The list stays hidden behind the loading view until the adapter is set and the list
        // fades in.
        lv.setVisibility(View.INVISIBLE);
        avi = findViewById(R.id.avi);
        avi.setVisibility(View.VISIBLE);

        iv_ok = findViewById(R.id.ok);
        iv_ca = findViewById(R.id.cancel);
        iv_add = findViewById(R.id.add);
        iv_ok.setOnTouchListener(new MyTouchListener());
        iv_ca.setOnTouchListener(new MyTouchListener());
        iv_add.setOnTouchListener(new MyTouchListener());

        // Nothing stored yet makes Gson return null, and the list then stays empty.
        if (loadHelperList() != null)
            tempPlaylistlist.addAll(loadHelperList());

        // A first start with no stored playlists gets one default entry, which is saved at once.
        // The premium check in addPlaylist lets this through because lv has no adapter yet and
        // reports a count of 0.
        if (tempPlaylistlist.size() == 0) {
            addPlaylist();
            save(tempPlaylistlist);
        }

        adapter = new CustomAdapter4(context, this, tempPlaylistlist);

        createListViewAdapter(adapter, tempPlaylistlist);
    }

    /**
     * Attaches the adapter and wires the row gestures: a long press offers deletion and a tap
     * activates the playlist. The list passed in is the one the listeners read and change. The
     * step ends by swapping the loading view for the list with a 100 ms fade to full alpha.
     */
    private void createListViewAdapter(CustomAdapter4 adapter, final ArrayList<Playlisthelper> list) {
        lv.setAdapter(adapter);
        // The list takes focus before its rows' child views do.
        lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        lv.setLongClickable(true);
        lv.setHapticFeedbackEnabled(true);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                openDeleteDialog(PlaylistListActivity.this, list, position);
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                long pid = list.get(pos).getmID();
                // An entry whose id is 0 is ignored: nothing becomes active and the screen stays
                // open.
                if (pid == 0) {
                    return;
                }
                // Each key is replaced by deleting it and then adding it again, the same pattern
                // save uses.
                getMusicDb(PlaylistListActivity.this).deleteDBEntry("playlist_active_tag");
                getMusicDb(PlaylistListActivity.this).addData("playlist_active_tag", String.valueOf(pid));
                // The player plays the songs stored under the playlist tag: the chosen playlist's
                // songs are copied there in the same format, as an empty list for a playlist never
                // filled (the player reads the tag and fails on a missing list).
                String songs = getMusicDb(PlaylistListActivity.this).getDBValue(String.valueOf(pid));
                getMusicDb(PlaylistListActivity.this).deleteDBEntry(App.getInstance().get_PLAYLIST_DB_TAG());
                getMusicDb(PlaylistListActivity.this).addData(App.getInstance().get_PLAYLIST_DB_TAG(), songs != null ? songs : "[]");
                // The list is saved before leaving, as on back and Up.
                saveList(PlaylistListActivity.this, list);
                exitFromActivity(PlaylistListActivity.this);
            }
        });
        avi.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        lv.animate().alpha(1f).setDuration(100).start();
    }

    /**
     * Asks before deleting the row at pos, which is the index of the long press when the dialog
     * opened. On OK it removes the songs stored under that playlist's id, drops the row, rebuilds
     * the adapter and saves the list; cancel changes nothing.
     */
    private void deleteDialog(final int pos, final ArrayList<Playlisthelper> list) {

        final AlertDialog dialog = new MaterialAlertDialogBuilder(context).create();
        dialog.setMessage(getString(R.string.dialog_delete_entry));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                long pid = list.get(pos).getmID();
                getMusicDb(PlaylistListActivity.this).deleteDBEntry(String.valueOf(pid));
                list.remove(pos);
                refreshList(PlaylistListActivity.this, list);
                saveList(PlaylistListActivity.this, list);
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Finishes the screen, then uses TransitionHelper on SDK 34 and above or a platform fade on
     * older versions.
     */
    private void exitActivity() {
        this.finish();
        if (Build.VERSION.SDK_INT >= 34) {
            TransitionHelper.applyCloseTransition(this);
        } else {
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Drives the three toolbar buttons from raw touches. Each button dims to half alpha on press
     * and returns to full on release or cancel, and only the add button acts on release. Returning
     * true consumes every event, so the views' own click handling does not run.
     */
    public class MyTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getId() == R.id.cancel) {
                    getCancelButton(PlaylistListActivity.this).setAlpha(0.5f);
                } else if (view.getId() == R.id.ok) {
                    getOkButton(PlaylistListActivity.this).setAlpha(0.5f);
                } else if (view.getId() == R.id.add) {
                    getAddButton(PlaylistListActivity.this).setAlpha(0.5f);
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (view.getId() == R.id.cancel) {
                    getCancelButton(PlaylistListActivity.this).setAlpha(1.0f);
                } else if (view.getId() == R.id.ok) {
                    getOkButton(PlaylistListActivity.this).setAlpha(1.0f);
                } else if (view.getId() == R.id.add) {
                    getAddButton(PlaylistListActivity.this).setAlpha(1.0f);
                    // Caps the list at ten rows: with 9 rows one more is added, and with 10 a
                    // toast shows instead. If addPlaylist shows the premium dialog and adds
                    // nothing, the refresh and save just rewrite the unchanged list.
                    if (getListView(PlaylistListActivity.this).getCount() < 10) {
                        invokeAddPlaylist(PlaylistListActivity.this);
                        refreshList(PlaylistListActivity.this, getTempPlaylist(PlaylistListActivity.this));
                        saveList(PlaylistListActivity.this, getTempPlaylist(PlaylistListActivity.this));
                    } else {
                        new ToastHelper(getActivityContext(PlaylistListActivity.this)).showtoast(getText(R.string.playlist_max).toString(), Toast.LENGTH_LONG);
                    }
                }
            }

            // A cancelled gesture may have started on any button, so all three are restored.
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                getCancelButton(PlaylistListActivity.this).setAlpha(1.0f);
                getOkButton(PlaylistListActivity.this).setAlpha(1.0f);
                getAddButton(PlaylistListActivity.this).setAlpha(1.0f);

            }
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back saves the list before exiting and is consumed; every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            save(tempPlaylistlist);
            exitActivity();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like back: the list is saved before the screen closes.
                save(tempPlaylistlist);
                exitActivity();
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        toresume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");

        // On return from another screen the stored list is read again, since it may have changed
        // meanwhile.
        if (toresume) {
            if (loadHelperList() != null) {
                // Cleared and refilled rather than replaced, so the list captured by the row
                // listeners stays the one shown.
                tempPlaylistlist.clear();
                tempPlaylistlist.addAll(loadHelperList());
                updateList(tempPlaylistlist);
            }

            toresume = false;
        }

        // A stored flag_app_screen_on of 1 keeps the display on while this screen is shown; any
        // other value clears the flag.
        if (db.getDBValue("flag_app_screen_on", 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Appends a playlist whose id is the current time in milliseconds, with zero songs and zero
     * duration. That id later serves as the music-database key for its songs.
     */
    private void addPlaylist() {
        // Without the in-app purchase only one playlist is allowed
        if (lv.getCount() > 0 && (db.getDBValue("flag_inappbilling", 0) == 0)) {
            premiumDialog();
        } else {
            // Name is the uppercased playlist string plus size + 1, so with 2 entries already
            // present the new name ends in 3.
            Playlisthelper phlist = new Playlisthelper(getString(R.string.music_playlist).toUpperCase() +
                    (tempPlaylistlist.size() + 1),
                    System.currentTimeMillis(), 0, 0);
            tempPlaylistlist.add(phlist);
        }
    }

    /**
     * Builds a new adapter over the given list each time instead of reusing the old one.
     */
    private void updateList(ArrayList<Playlisthelper> list) {
        adapter = new CustomAdapter4(context, this, list);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);
    }

    /**
     * Starts the given activity with the same SDK-dependent transition that exitActivity uses.
     */
    private void startActivity(Class<?> c) {
        startActivity(new Intent().setClass(context, c));
        if (Build.VERSION.SDK_INT >= 34) {
            TransitionHelper.applyOpenTransition(this);
        } else {
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Offers the premium screen when a further playlist needs the purchase. The neutral button
     * only closes the dialog.
     */
    private void premiumDialog() {
        final AlertDialog dialog = new MaterialAlertDialogBuilder(context).create();
        dialog.setMessage(getString(R.string.dialog_premium_playlist));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "★ Premium ★", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openPremium(PlaylistListActivity.this);
                dialog.dismiss();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void save(ArrayList<Playlisthelper> list) {
        saveHelperList(list);
    }

    /**
     * Serializes a shallow copy of the whole list with Gson and replaces the stored value by
     * deleting the key and adding it again.
     */
    private void saveHelperList(ArrayList<Playlisthelper> list) {
        ArrayList<Playlisthelper> _list;
        _list = new ArrayList<>(list);
        String json = new Gson().toJson(_list);
        dbMusic.deleteDBEntry("playlist_list_db_tag");
        dbMusic.addData("playlist_list_db_tag", json);
    }

    private ArrayList<Playlisthelper> loadHelperList() {
        Type type = new TypeToken<ArrayList<Playlisthelper>>() {
        }.getType();
        // The result may be null, which callers check.
        return new Gson().fromJson(dbMusic.getDBValue("playlist_list_db_tag"), type);
    }

    /**
     * Static accessors that take the activity explicitly. Within this file the inner listeners
     * call them with PlaylistListActivity.this.
     */
    public static Context getActivityContext(PlaylistListActivity activity) {
        return activity.context;
    }

    public static void exitFromActivity(PlaylistListActivity activity) {
        activity.exitActivity();
    }

    /**
     * Returns the raw list type, which is where the class-level unchecked warnings come from.
     */
    public static ArrayList getTempPlaylist(PlaylistListActivity activity) {
        return activity.tempPlaylistlist;
    }

    public static void saveList(PlaylistListActivity activity, ArrayList<Playlisthelper> list) {
        activity.save(list);
    }

    public static void invokeAddPlaylist(PlaylistListActivity activity) {
        activity.addPlaylist();
    }

    public static void refreshList(PlaylistListActivity activity, ArrayList<Playlisthelper> list) {
        activity.updateList(list);
    }

    public static void openDeleteDialog(PlaylistListActivity activity, ArrayList<Playlisthelper> list, int pos) {
        activity.deleteDialog(pos, list);
    }

    public static ListView getListView(PlaylistListActivity activity) {
        return activity.lv;
    }

    public static AppCompatImageView getAddButton(PlaylistListActivity activity) {
        return activity.iv_add;
    }

    public static AppCompatImageView getCancelButton(PlaylistListActivity activity) {
        return activity.iv_ca;
    }

    public static AppCompatImageView getOkButton(PlaylistListActivity activity) {
        return activity.iv_ok;
    }

    public static DatabaseHandlerMusic getMusicDb(PlaylistListActivity activity) {
        return activity.dbMusic;
    }

    /**
     * Opens PremiumActivity and always uses TransitionHelper for the animation, whatever the SDK
     * level.
     */
    public static void openPremium(PlaylistListActivity activity) {
        activity.startActivity(new Intent(activity, PremiumActivity.class));
        TransitionHelper.applyOpenTransition(activity);
    }
}
