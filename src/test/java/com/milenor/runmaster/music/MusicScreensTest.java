/*
 * Drives the music screens under Robolectric with the app's real music database. The main
 * activity's music page talks to MusicPlayerService by broadcasts, and the playlist list and
 * editor activities store playlists as JSON under database tags. The song picker reads a fake
 * media store, and the player service runs on a controlled clock. setUp clears the playlist tags,
 * marks the user unpaid and grants audio access before each test, and helpers send raw taps,
 * advance the main looper and wait for rows that the editors load on a worker thread.
 */
package com.milenor.runmaster.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.activities.MainActivity;
import com.milenor.runmaster.db.DatabaseHandlerMusic;
import com.milenor.runmaster.service.MusicPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J14 music page, J15 playlists, J16 song picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicScreensTest {

    /**
     * The application singleton and its music database, which every test shares.
     */
    private App app;
    private DatabaseHandlerMusic music;

    @Before
    public void setUp() {
        app = App.getInstance();
        music = app.getdbmusic();
        // Clearing the playlist list, the active playlist and the player's list gives each test no
        // playlists at start. Songs stored under playlist-id keys by earlier tests are not
        // removed.
        for (String tag : new String[]{"playlist_list_db_tag", "playlist_active_tag", app.get_PLAYLIST_DB_TAG()}) {
            music.deleteDBEntry(tag);
        }
        // Flag 0 marks the user as unpaid, so adding a second playlist shows the premium dialog
        // unless a test sets 1.
        app.getdbdata().setDBValue(app.get_FLAG_INAPPBILLING(), 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /** J14: the page sends "play" to the service and shows the service's refresh answer. */
    @Test
    public void musicPageSendsPlayAndShowsRefresh() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        // Records the state extra of every command the page broadcasts, in order.
        final List<String> states = new ArrayList<>();
        final String pkg = app.get_PACKAGE_NAME();
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(pkg + ".state"));
            }
        }, new IntentFilter(app.get_BROADCAST_FROM_MUSIC_FRAGMENT()), ContextCompat.RECEIVER_NOT_EXPORTED);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue("the page asks for the current track", states.contains("refresh"));

        main.findViewById(R.id.iv_music_play).performClick();
        ShadowLooper.idleMainLooper();
        // The last command broadcast after the click must be play.
        assertEquals("play", states.get(states.size() - 1));

        // Mimics the service's reply. Durations are in ms: 65000 shows as 00:01:05 and 185000 as
        // 00:03:05. A state of true means playing, so the button takes the stop label.
        Intent answer = new Intent(app.get_BROADCAST_FROM_MUSIC_SERVICE())
                .putExtra(pkg + ".refresh", "refresh")
                .putExtra(pkg + ".title", "Morning Run")
                .putExtra(pkg + ".artist", "The Pacers")
                .putExtra(pkg + ".folder", "Tempo")
                .putExtra(pkg + ".duration", 185000L)
                .putExtra(pkg + ".position", 65000L)
                .putExtra(pkg + ".state", true)
                .setPackage(app.getPackageName());
        app.sendBroadcast(answer);
        ShadowLooper.idleMainLooper();

        assertEquals("Morning Run", ((TextView) main.findViewById(R.id.tv_music_title)).getText().toString());
        assertEquals("The Pacers", ((TextView) main.findViewById(R.id.tv_music_artist)).getText().toString());
        assertEquals("00:01:05", ((TextView) main.findViewById(R.id.tv_music_position)).getText().toString());
        assertEquals("00:03:05", ((TextView) main.findViewById(R.id.tv_music_duration)).getText().toString());
        assertEquals(main.getString(R.string.music_stop), ((TextView) main.findViewById(R.id.tv_music_play)).getText().toString());
        Screens.save(main, "wtd_01_music_page");
    }

    /**
     * J14/J15 from the app's start with the player running: the chosen playlist plays; deleting it
     * and going back leaves the player's list, so the page still shows its track; an empty
     * playlist chosen then empties the page, and Play stays "Play" as nothing plays.
     */
    @Test
    public void deletingThePlayingPlaylistKeepsThePlayerAndAnEmptyOneEmptiesThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        // Two songs of 120 s and 180 s, whose total of 300000 ms matches mDuration in the playlist
        // entry below.
        ArrayList<Songhelper> songs = new ArrayList<>();
        songs.add(new Songhelper("content://media/external/audio/media/21", "Warm Up", "E", "W", 120000));
        songs.add(new Songhelper("content://media/external/audio/media/22", "Cool Down", "F", "W", 180000));
        for (Songhelper song : songs) {
            // Gives the shadow media player a duration for each URI, so the service can prepare
            // and play these songs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getmUri())),
                    new ShadowMediaPlayer.MediaInfo(song.getmDuration().intValue(), 0));
        }
        // The songs are stored under the playlist's id as key, and the list entry's mID points to
        // it.
        music.addData("1700000000000", new Gson().toJson(songs));
        music.addData("playlist_list_db_tag", "[{\"mName\":\"Intervals\",\"mID\":1700000000000,\"mSongs\":2,\"mDuration\":300000}]");

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // The service is created so that the page's commands reach a player.
        Robolectric.buildService(MusicPlayerService.class).create();
        ShadowLooper.idleMainLooper();
        TextView title = main.findViewById(R.id.tv_music_title);
        TextView play = main.findViewById(R.id.tv_music_play);

        ListView playlists = openPlaylists(mainController).findViewById(R.id.list_view_1);
        // Clicking the first row makes Intervals the active playlist. The restart then brings
        // MainActivity back to the foreground, because openPlaylists paused and stopped it.
        shadowOf(playlists).performItemClick(0);
        mainController.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Warm Up", title.getText().toString());
        main.findViewById(R.id.iv_music_play).performClick();
        // Advances the clock 1.1 s, so anything the click scheduled within a second has run before
        // the label is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(main.getString(R.string.music_stop), play.getText().toString());

        PlaylistListActivity list = openPlaylists(mainController);
        playlists = list.findViewById(R.id.list_view_1);
        // Long-pressing row 0 opens the delete dialog, and its positive button confirms the
        // delete.
        playlists.getOnItemLongClickListener().onItemLongClick(playlists, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back closes the list and returns to the music page.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mainController.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // The player keeps its own list, so the deleted playlist's track still shows and still
        // plays.
        assertEquals("Warm Up", title.getText().toString());
        assertEquals(main.getString(R.string.music_stop), play.getText().toString());
        Screens.save(main, "music_page_after_delete");

        // The list is empty now, so a new empty playlist is made; choosing it empties the player.
        playlists = openPlaylists(mainController).findViewById(R.id.list_view_1);
        shadowOf(playlists).performItemClick(0);
        mainController.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // An empty playlist leaves nothing to show, so the empty label appears.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_music_empty).getVisibility());
        main.findViewById(R.id.iv_music_play).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With nothing to play, the button must keep its play label after the click.
        assertEquals(main.getString(R.string.music_play), play.getText().toString());
    }

    /** The music page's Playlists button opens the list over MainActivity. */
    private static PlaylistListActivity openPlaylists(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.iv_music_playlists).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Fails early if the button starts anything other than the playlist list.
        assertEquals(PlaylistListActivity.class.getName(), next.getComponent().getClassName());
        // The controller pauses and stops MainActivity by hand, as happens behind a new activity.
        // The list is then built from the very intent MainActivity sent.
        main.pause().stop();
        return Robolectric.buildActivity(PlaylistListActivity.class, next).setup().get();
    }

    /** J24: with premium set (by the test), a second playlist is created instead of the premium dialog. */
    @Test
    public void premiumUserCreatesASecondPlaylist() {
        // Flag 1 marks the user as paid.
        app.getdbdata().setDBValue(app.get_FLAG_INAPPBILLING(), 1);
        PlaylistListActivity list = Robolectric.buildActivity(PlaylistListActivity.class).setup().get();
        touch(list.findViewById(R.id.add));
        ShadowLooper.idleMainLooper();
        // No premium dialog and no started activity means the add went straight to creating a
        // playlist.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(list).getNextStartedActivity());
        // Opening the activity made PLAYLIST 1, so the add appends the second entry to the stored
        // JSON array.
        JsonArray stored = JsonParser.parseString(music.getDBValue("playlist_list_db_tag")).getAsJsonArray();
        assertEquals(2, stored.size());
        assertEquals("PLAYLIST 2", stored.get(1).getAsJsonObject().get("mName").getAsString());
        assertEquals(2, ((ListView) list.findViewById(R.id.list_view_1)).getCount());
    }

    /**
     * J15: a playlist is created with the documented format, filled through the picker's result,
     * reordered by drag and chosen as active: the player's tag then holds its songs in that order.
     */
    @Test
    public void playlistCreatedFilledReorderedAndChosen() throws Exception {
        // The controller is kept so the list can be paused and resumed after the editor finishes.
        ActivityController<PlaylistListActivity> listController = Robolectric.buildActivity(PlaylistListActivity.class).setup();
        PlaylistListActivity list = listController.get();

        // The first playlist is created and stored at once: [{mName, mID, mSongs, mDuration}].
        JsonArray stored = JsonParser.parseString(music.getDBValue("playlist_list_db_tag")).getAsJsonArray();
        assertEquals(1, stored.size());
        JsonObject first = stored.get(0).getAsJsonObject();
        assertEquals("PLAYLIST 1", first.get("mName").getAsString());
        assertEquals(0, first.get("mSongs").getAsInt());
        assertEquals(0, first.get("mDuration").getAsLong());
        // This generated id is the key used by the editor's extra and by the active tag below.
        long id = first.get("mID").getAsLong();
        Screens.save(list, "wtd_02_playlist_list");

        // A second playlist needs premium for an unpaid user.
        touch(list.findViewById(R.id.add));
        ShadowLooper.idleMainLooper();
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        // The stored count stays at one while the premium dialog shows.
        assertEquals(1, JsonParser.parseString(music.getDBValue("playlist_list_db_tag")).getAsJsonArray().size());
        premium.dismiss();

        // Edit it: the picker's result adds three songs.
        PlaylistEditActivity edit = Robolectric.buildActivity(PlaylistEditActivity.class,
                new Intent(app, PlaylistEditActivity.class).putExtra("playlistobject", id)).setup().get();
        // The editor gets the playlist id in the playlistobject extra, and its add view starts
        // FileSelectionActivity for a result.
        touch(edit.findViewById(R.id.add));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectionActivity.class.getName(), pick.getComponent().getClassName());
        // The editors drop songs they cannot open, so each picked URI gets a readable stream
        // first.
        readable("content://media/external/audio/media/1", "content://media/external/audio/media/2",
                "content://media/external/audio/media/3");
        ArrayList<Songhelper> picked = new ArrayList<>();
        picked.add(new Songhelper("content://media/external/audio/media/1", "One", "A", "X", 60000));
        picked.add(new Songhelper("content://media/external/audio/media/2", "Two", "B", "X", 120000));
        picked.add(new Songhelper("content://media/external/audio/media/3", "Three", "C", "Y", 180000));
        // Delivers the picker's answer: three songs under the files-to-upload key.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(app.get_FILES_TO_UPLOAD(), picked));
        DragLinearLayout rows = edit.findViewById(R.id.parentView);
        // Rows appear only after the worker thread has loaded the songs.
        waitFor(rows, 3);

        // Drag the first song below the second.
        View row0 = rows.getChildAt(0);
        // The grab point sits at a quarter of the row's width, halfway down its height.
        float x = row0.getWidth() / 4f;
        float y = row0.getTop() + row0.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 0.12 row heights carry the pointer 1.2 rows down, from top + 0.5 h to top +
        // 1.7 h. That passes the middle of row 1 at top + 1.5 h, so the rows swap.
        for (int i = 1; i <= 10; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * row0.getHeight() * 0.12f, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + row0.getHeight() * 1.2f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("Two", ((TextView) rows.getChildAt(0).findViewById(R.id.select1)).getText().toString());
        assertEquals("One", ((TextView) rows.getChildAt(1).findViewById(R.id.select1)).getText().toString());

        ((EditText) edit.findViewById(R.id.editText)).setText("Long run");
        Screens.save(edit, "wtd_03_playlist_edit");
        // OK saves the name and the songs, then finishes the editor.
        touch(edit.findViewById(R.id.ok));
        assertTrue(edit.isFinishing());

        stored = JsonParser.parseString(music.getDBValue("playlist_list_db_tag")).getAsJsonArray();
        assertEquals("Long run", stored.get(0).getAsJsonObject().get("mName").getAsString());
        assertEquals(3, stored.get(0).getAsJsonObject().get("mSongs").getAsInt());
        // 60000 + 120000 + 180000 = 360000 ms for the three songs.
        assertEquals(360000, stored.get(0).getAsJsonObject().get("mDuration").getAsLong());

        // Choose it as active: the player's tag holds its songs, in the dragged order.
        listController.pause().resume();
        // The list activity is paused and resumed first, as on return from the editor, before its
        // first row is chosen.
        ListView lv = list.findViewById(R.id.list_view_1);
        shadowOf(lv).performItemClick(0);
        // The active tag holds the playlist id as a decimal string.
        assertEquals(String.valueOf(id), music.getDBValue("playlist_active_tag"));
        // The player's tag holds the chosen playlist's songs, read back with Gson, in the dragged
        // order.
        ArrayList<Songhelper> playing = new Gson().fromJson(music.getDBValue(app.get_PLAYLIST_DB_TAG()),
                new TypeToken<ArrayList<Songhelper>>() {}.getType());
        assertEquals(3, playing.size());
        assertEquals("Two", playing.get(0).getmTitle());
        assertEquals("One", playing.get(1).getmTitle());
        assertEquals("Three", playing.get(2).getmTitle());
        assertEquals("content://media/external/audio/media/2", playing.get(0).getmUri());
    }

    /** The older single-list editor shows the player's list. */
    @Test
    public void singleListEditorShowsPlayerList() throws Exception {
        // Only the player's tag is filled, and no playlist entry exists, yet the single-list
        // editor must show the song.
        ArrayList<Songhelper> songs = new ArrayList<>();
        songs.add(new Songhelper("content://media/external/audio/media/4", "Hill Song", "D", "Z", 200000));
        music.addData(app.get_PLAYLIST_DB_TAG(), new Gson().toJson(songs));
        readable("content://media/external/audio/media/4");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        DragLinearLayout rows = activity.findViewById(R.id.parentView);
        waitFor(rows, 1);
        assertEquals("Hill Song", ((TextView) rows.getChildAt(0).findViewById(R.id.select1)).getText().toString());
        Screens.save(activity, "wtd_04_playlist_single");
    }

    /**
     * J15: leaving either editor while its songs still load keeps the stored songs; the single-list
     * editor's title then totals the stored songs and the picked ones once each.
     */
    @Test
    public void editorsKeepSongsWhenLeftWhileLoadingAndTotalThemOnce() throws Exception {
        // Songs of 200 s and 100 s, totalling 300000 ms, which matches mDuration in the entry
        // below.
        ArrayList<Songhelper> songs = new ArrayList<>();
        songs.add(new Songhelper("content://media/external/audio/media/4", "Hill Song", "D", "Z", 200000));
        songs.add(new Songhelper("content://media/external/audio/media/5", "Flat Song", "E", "Z", 100000));
        readable("content://media/external/audio/media/4", "content://media/external/audio/media/5",
                "content://media/external/audio/media/6");
        String json = new Gson().toJson(songs);
        music.addData("1700000000001", json);
        music.addData("playlist_list_db_tag", "[{\"mName\":\"Hills\",\"mID\":1700000000001,\"mSongs\":2,\"mDuration\":300000}]");
        PlaylistEditActivity edit = Robolectric.buildActivity(PlaylistEditActivity.class,
                new Intent(app, PlaylistEditActivity.class).putExtra("playlistobject", 1700000000001L)).setup().get();
        // Back is pressed right after setup, while the rows may still be loading. The stored songs
        // and the entry's duration must come through unchanged.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(json, music.getDBValue("1700000000001"));
        assertEquals(300000, JsonParser.parseString(music.getDBValue("playlist_list_db_tag")).getAsJsonArray()
                .get(0).getAsJsonObject().get("mDuration").getAsLong());

        music.addData(app.get_PLAYLIST_DB_TAG(), json);
        // The same holds for the single-list editor: OK pressed at once must not overwrite the
        // player's list.
        touch(Robolectric.buildActivity(PlaylistActivity.class).setup().get().findViewById(R.id.ok));
        assertEquals(json, music.getDBValue(app.get_PLAYLIST_DB_TAG()));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PlaylistActivity single = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        DragLinearLayout rows = single.findViewById(R.id.parentView);
        waitFor(rows, 2);
        // Here the info view starts the picker for a result.
        touch(single.findViewById(R.id.info));
        ArrayList<Songhelper> picked = new ArrayList<>();
        picked.add(new Songhelper("content://media/external/audio/media/6", "Tempo", "F", "Z", 60000));
        shadowOf(single).receiveResult(shadowOf(single).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(app.get_FILES_TO_UPLOAD(), picked));
        waitFor(rows, 3);
        // Stored 200000 + 100000 plus picked 60000 gives 360000 ms, shown as 00:06:00. Counting
        // the stored songs twice would give 660000 ms, shown as 00:11:00.
        assertTrue(single.getSupportActionBar().getTitle().toString().endsWith(" 00:06:00"));
    }

    /** J16: the picker lists audio longer than 10 s from the media store, filters, and returns the checked songs. */
    @Test
    public void songPickerListsFiltersAndReturnsSelection() throws Exception {
        // Routes the MediaStore authority to the fake provider, so the picker's query returns its
        // three rows.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        ListView songs = picker.findViewById(R.id.directorySelectionList);
        assertEquals("the 8 s jingle is left out", 2, songs.getCount());
        Screens.save(picker, "wtd_05_song_picker");

        ((EditText) picker.findViewById(R.id.editText)).setText("beat");
        ShadowLooper.idleMainLooper();
        assertEquals(1, songs.getCount());
        assertEquals("Heartbeat", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.txt)).getText().toString());

        // The preview plays the checked song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("content://media/external/audio/media/12"),
                new ShadowMediaPlayer.MediaInfo(150000, 0));
        // The URI for row id 12 got media info first, so the preview can prepare it. Clicking row
        // 0 checks Heartbeat.
        shadowOf(songs).performItemClick(0);
        touch(picker.findViewById(R.id.ok));
        // 100 ms lets the picker set its result and finish after OK.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<Songhelper> result = (ArrayList<Songhelper>) shadowOf(picker).getResultIntent()
                .getSerializableExtra(app.get_FILES_TO_UPLOAD());
        assertEquals(1, result.size());
        // The result URI is built from the row's id, 12.
        assertEquals("content://media/external/audio/media/12", result.get(0).getmUri());
        assertTrue(picker.isFinishing());
    }

    /** J16: a song without artist or album is listed, and filtering by artist passes over it. */
    @Test
    public void songPickerListsSongsWithoutArtistOrAlbum() {
        // The store has four rows, but the 8 s jingle is dropped, leaving three. One of them has a
        // null artist and album.
        Robolectric.setupContentProvider(UntaggedMediaStore.class, MediaStore.AUTHORITY);
        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        ListView songs = picker.findViewById(R.id.directorySelectionList);
        assertEquals(3, songs.getCount());
        ((Spinner) picker.findViewById(R.id.spinner)).setSelection(1); // by artist
        // Spinner selection 1 filters by artist, and 400 ms of clock lets the change take effect.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, songs.getCount());
        ((EditText) picker.findViewById(R.id.editText)).setText("pulse");
        ShadowLooper.idleMainLooper();
        // pulse matches Heartbeat through its artist Pulse. The untagged song is passed over
        // without an error.
        assertEquals(1, songs.getCount());
    }

    /**
     * J14: a seek made while paused is used up by the resume; each track change keeps one position
     * update a second; a track that fails to play moves on to the next one.
     */
    @Test
    public void playerSeeksOnceKeepsOneClockAndSkipsAFailingTrack() throws Exception {
        // Three tracks of 20 s each, with track 32 set to fail with an IO error 12 s in.
        ArrayList<Songhelper> songs = new ArrayList<>();
        for (int i = 31; i <= 33; i++) {
            songs.add(new Songhelper("content://media/external/audio/media/" + i, "Track " + i, "G", "R", 20000));
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
            if (i == 32) info.scheduleErrorAtOffset(12000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(songs.get(i - 31).getmUri())), info);
        }
        music.addData(app.get_PLAYLIST_DB_TAG(), new Gson().toJson(songs));
        final String pkg = app.get_PACKAGE_NAME();
        // positions collects every position update, and started collects the title of each
        // broadcast that reports playing.
        final List<Long> positions = new ArrayList<>();
        final List<String> started = new ArrayList<>();
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(pkg + ".positionupdate")) positions.add(intent.getLongExtra(pkg + ".positionupdate", -1));
                if (intent.getBooleanExtra(pkg + ".state", false)) started.add(intent.getStringExtra(pkg + ".title"));
            }
        }, new IntentFilter(app.get_BROADCAST_FROM_MUSIC_SERVICE()), ContextCompat.RECEIVER_NOT_EXPORTED);
        Robolectric.buildService(MusicPlayerService.class).create();

        // Play 3 s, pause, seek to 5 s while paused, then play again. The resume must start from 5
        // s, so the first track has 15 s left.
        command(".state", "play");
        playFor(3000);
        command(".state", "stop");
        command(".seek", 5);
        command(".state", "play");
        playFor(16000); // the first track ends after 15 s, the second plays 1 s
        // Counting starts fresh once the second track has run about 1 s.
        positions.clear();
        playFor(4000);
        // Four seconds should give four updates, give or take one. A second running clock would
        // roughly double the count.
        assertEquals("one update a second", 4, positions.size(), 1);
        // The second track is near 5 s, so its last position must be under 6000 ms. A position
        // carried over from the first track would be larger.
        assertTrue("the second track starts at 0: " + positions, positions.get(positions.size() - 1) < 6000);
        playFor(8000); // the second track fails at 12 s
        // The failing track must be followed by the next one, in this order.
        assertEquals(Arrays.asList("Track 32", "Track 33"), started);
    }

    /**
     * Sends a command to the service the way the music page does. An Integer goes as an int extra
     * and any other value is cast to String, so another type throws ClassCastException.
     */
    private void command(String key, Object value) {
        Intent intent = new Intent(app.get_BROADCAST_FROM_MUSIC_FRAGMENT()).setPackage(app.getPackageName());
        app.sendBroadcast(value instanceof Integer ? intent.putExtra(app.get_PACKAGE_NAME() + key, (Integer) value)
                : intent.putExtra(app.get_PACKAGE_NAME() + key, (String) value));
        // Draining the looper delivers the broadcast before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Advances the main looper's clock, running each task as it falls due. This is how playback
     * time passes in these tests.
     */
    private static void playFor(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An empty selection finishes the picker once, without a result. */
    @Test
    public void songPickerEmptySelectionFinishesWithoutResult() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class).setup().get();
        // OK is touched with nothing checked.
        touch(picker.findViewById(R.id.ok));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(picker.isFinishing());
        // No result was set, so the result code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /** The editors drop songs whose file cannot be opened. */
    private void readable(String... uris) {
        // Each URI gets a 16-byte stream, so the content resolver can open it.
        for (String uri : uris) {
            shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(new byte[16]));
        }
    }

    /**
     * Sends a tap as a raw down and up pair at (1, 1), 50 ms apart, then drains the looper so any
     * work it posted runs.
     */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The editors load songs on a worker thread and post the rows back. */
    private static void waitFor(DragLinearLayout rows, int count) throws InterruptedException {
        // At most 100 rounds. Each advances the looper 60 ms and sleeps 20 ms of real time so the
        // worker thread can post its rows.
        for (int i = 0; i < 100 && rows.getChildCount() < count; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(20);
        }
        // A final idle runs any rows posted in the last round. The count must then match exactly,
        // so extra rows fail too.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(count, rows.getChildCount());
    }

    /** The media store's audio table with three songs. */
    public static class FakeMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Fails the test if the picker queries with no projection or an empty URI.
            assertNotNull(projection);
            assertFalse(uri.toString().isEmpty());
            // Columns follow the requested projection, so the cursor holds exactly the columns the
            // picker asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            addRow(cursor, projection, 11, "Tempo Drive", "Runners", "Road", 200000);
            addRow(cursor, projection, 12, "Heartbeat", "Pulse", "Road", 150000);
            // 8000 ms is under 10 s, so the picker must leave this row out.
            addRow(cursor, projection, 13, "Jingle", "Ads", "Short", 8000);
            return cursor;
        }

        /**
         * Fills each requested column from the matching argument, and any column it does not know
         * gets null.
         */
        private static void addRow(MatrixCursor cursor, String[] projection, long id, String title, String artist,
                                   String album, long duration) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Audio.Media._ID: row[i] = id; break;
                    case MediaStore.Audio.Media.TITLE: row[i] = title; break;
                    case MediaStore.Audio.Media.ARTIST: row[i] = artist; break;
                    case MediaStore.Audio.Media.ALBUM: row[i] = album; break;
                    case MediaStore.Audio.Media.DURATION: row[i] = duration; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }

        /**
         * The picker only queries, so the other operations do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The media store with one more song that has neither artist nor album. */
    public static class UntaggedMediaStore extends FakeMediaStore {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Reuses the three parent rows and appends a 30 s song with null artist and album.
            MatrixCursor cursor = (MatrixCursor) super.query(uri, projection, selection, selectionArgs, sortOrder);
            FakeMediaStore.addRow(cursor, projection, 14, "Voice Memo", null, null, 30000);
            return cursor;
        }
    }
}
