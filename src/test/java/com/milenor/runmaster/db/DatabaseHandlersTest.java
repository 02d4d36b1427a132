/*
 * Uses the database handlers that App hands out to check the stored behaviour other code depends
 * on: data values written under text keys and read back by long id, defaults for missing keys,
 * workouts listed by ascending id with a second add on the same id replacing the first, alarm rows
 * replaced by tag, and music values that read back null when absent.
 */
package com.milenor.runmaster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.milenor.runmaster.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The stored formats that the services and screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlersTest {

    @Test
    public void dataKeepsValuesUnderTextKeysAndLongIds() {
        DatabaseHandlerData db = App.getInstance().getdbdata();
        // The temp workout id is written under its text form and read under the long form, so both
        // must reach the same row; the second write replaces the first.
        long id = App.getInstance().get_LOCATIONOBJECT_TEMP();
        db.setDBValue(String.valueOf(id), "{\"a\":1}");
        db.setDBValue(String.valueOf(id), "{\"a\":2}");
        assertEquals("{\"a\":2}", db.getData(id));
        db.deleteDBEntry(id);
        assertNull(db.getData(id));

        db.setDBValue("flag", 3);
        assertEquals(3, db.getDBValue("flag", 0));
        // A missing key gives back the caller's default, for both the int and the String form.
        assertEquals(7, db.getDBValue("missing", 7));
        assertEquals("x", db.getDBValue("missing", "x"));
        // The premium refresh found no store here: unpaid.
        assertEquals(0, db.getDBValue(App.getInstance().get_FLAG_INAPPBILLING(), 0));
    }

    @Test
    public void locationListsWorkoutsOldestFirstAndUpdatesInPlace() {
        DatabaseHandlerLocation db = App.getInstance().getdblocation();
        // Added out of order, with 2000 twice: the list comes back as 1000 then 2000 with no
        // duplicate, and the later value for 2000 wins.
        db.addData(2000L, "b");
        db.addData(1000L, "a");
        db.addData(2000L, "b2");
        assertEquals(Arrays.asList("1000", "2000"), db.getAllData());
        assertEquals("b2", db.getData(2000L));
    }

    @Test
    public void alarmRowIsReplacedByTag() {
        DatabaseHandlerAlarm db = App.getInstance().getdbalarm();
        db.addData(5, 1, 1000L, "ic_running", "running");
        db.addData(5, 7, 2000L, "ic_walking", "walking");
        // Two adds with tag 5 leave one row, and it holds the second call's repeat, time and
        // activity.
        assertEquals(Arrays.asList(5), db.getAllData());
        assertEquals(7, db.getRepeat(5));
        assertEquals(2000L, db.getTime(5));
        assertEquals("walking", db.getActivity(5));
        db.deleteData(5);
        assertEquals(0, db.getAllData().size());
    }

    @Test
    public void musicAnswersNullForMissingKeys() {
        DatabaseHandlerMusic db = App.getInstance().getdbmusic();
        assertNull(db.getDBValue("playlist_db_tag"));
        db.addData("playlist_db_tag", "[]");
        assertEquals("[]", db.getDBValue("playlist_db_tag"));
        db.deleteDBEntry("playlist_db_tag");
        assertNull(db.getDBValue("playlist_db_tag"));
    }
}
