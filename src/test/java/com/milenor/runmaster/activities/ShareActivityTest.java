/*
 * Stores one generated run in the location database, opens the share screen on it as if from
 * history, and checks that the share button starts a chooser around an ACTION_SEND of a PNG served
 * through the app's FileProvider. The file behind the content URI is read from the cache folder
 * and decoded to confirm a picture 1080 pixels wide. Then the options menu's save-picture item
 * must be visible, and clicking it must write a file of the same name to the pictures folder.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.PopupMenu;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** J8: sharing a saved workout's summary picture as an image through ACTION_SEND; saving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class ShareActivityTest {

    @Test
    public void sharesPictureAsImage() throws Exception {
        // START plus 860 s in milliseconds is the end time Workouts.run stores for this run; the
        // same id keys the row and names the file workout_<id>.png.
        long id = HistoryActivityTest.START + 860_000L;
        App app = App.getInstance();
        // Runs before the share so the provider works out its roots from this test's directories.
        Workouts.resetFileProvider();
        app.getdblocation().addData(id, Workouts.run(HistoryActivityTest.START, "running", "Running"));
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("locationobject", id).putExtra("enableSaveMenu", true)
                .putExtra("fromSaveWorkoutActivity", false).putExtra("fromHistoryActivity", true)).setup().get();
        // Lets the background drawing of the picture finish before the screen is saved and the
        // button pressed.
        Workouts.settle();
        Screens.save(a, "share_workout");

        a.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, which carries the type and the
        // stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.get_PACKAGE_NAME() + ".fileprovider", uri.getAuthority());
        // the provider's cache root: content://<authority>/cache/share/<file>
        assertEquals("/cache/share/workout_" + id + ".png", uri.getPath());
        // Reading the file at the cache path that matches the URI path shows the URI points at a
        // real, decodable PNG.
        byte[] png = Files.readAllBytes(new File(a.getCacheDir(), "share/workout_" + id + ".png").toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(picture);
        assertEquals(1080, picture.getWidth());

        // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the item's
        // visibility can be read.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.button_share)).getMenu();
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_save_picture).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_save_picture);
        assertTrue(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "workout_" + id + ".png").exists());
    }
}
