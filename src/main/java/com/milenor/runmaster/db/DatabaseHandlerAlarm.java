package com.milenor.runmaster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-table store of the reminder alarms, one row per alarm tag (the PendingIntent request
 * code): repeat interval in days, next trigger time in ms, icon name and activity name. The rows
 * are what BootReceiver reschedules after a reboot. Reads and writes are synchronized on the
 * shared instance.
 */
public class DatabaseHandlerAlarm extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "alarmDatabase";

    // Alarm table name
    private static final String TABLE_DB = "table_data_alarm";

    // Alarm table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_TIME = "time";
    private static final String KEY_ICON = "icon";
    private static final String KEY_ACTIVITY = "activity";

    private final String TAG = this.getClass().getSimpleName();

    private static DatabaseHandlerAlarm instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerAlarm(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized DatabaseHandlerAlarm getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandlerAlarm(context);
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // repeat is the interval in days (0 = once); time is the trigger time in ms.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_DB + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TAG + " INT,"
                + KEY_REPEAT + " INT,"
                + KEY_TIME + " LONG,"
                + KEY_ICON + " TEXT,"
                + KEY_ACTIVITY + " TEXT" + ")";

        db.execSQL(CREATE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DB);

        // Create tables again
        onCreate(db);
    }

    /**
     * add data to the database. Any row with this tag is replaced, so each tag has one row.
     */
    public synchronized void addData(int tag, int repeat, long time, String icon, String activity) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The delete and the insert run in one transaction, so a failure between them rolls
            // both back.
            db.beginTransactionNonExclusive();
            try {
                db.delete(TABLE_DB, KEY_TAG + " =?", new String[]{String.valueOf(tag)});
                ContentValues values = new ContentValues();
                values.put(KEY_TAG, tag);
                values.put(KEY_REPEAT, repeat);
                values.put(KEY_TIME, time);
                values.put(KEY_ICON, icon);
                values.put(KEY_ACTIVITY, activity);
                db.insert(TABLE_DB, null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            } finally {
                db.endTransaction();
                // Each call closes the database, and the next call reopens it.
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * delete data from database.
     */
    public synchronized void deleteData(int tag) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete(TABLE_DB, KEY_TAG + " =?", new String[]{String.valueOf(tag)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            } finally {
                db.endTransaction();
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Get all alarm tags from the database, in the order they were stored.
     *
     * @return the tags. Never null: an empty list means there were no rows or the read failed,
     * because callers use the list without a null check.
     */
    public synchronized List<Integer> getAllData() {
        List<Integer> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + KEY_TAG + " FROM " + TABLE_DB
                    + " WHERE " + KEY_TAG + " IS NOT NULL ORDER BY " + KEY_ID + " ASC";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * @return the repeat interval in days of this alarm, or 0 when there is no such row.
     */
    public synchronized int getRepeat(int tag) {
        String value = readColumn(KEY_REPEAT, tag);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            return 0;
        }
    }

    /**
     * @return the trigger time in ms of this alarm, or 0 when there is no such row.
     */
    public synchronized long getTime(int tag) {
        String value = readColumn(KEY_TIME, tag);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            return 0L;
        }
    }

    /**
     * @return the icon name of this alarm, or null when there is no such row.
     */
    public synchronized String getIcon(int tag) {
        return readColumn(KEY_ICON, tag);
    }

    /**
     * @return the activity name of this alarm, or null when there is no such row.
     */
    public synchronized String getActivity(int tag) {
        return readColumn(KEY_ACTIVITY, tag);
    }

    /**
     * @param column one of the KEY_ constants (never caller text).
     * @return the column of the row with this tag as text, or null when there is no row, the
     * value is NULL or the read fails.
     */
    private String readColumn(String column, int tag) {
        String data = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + column + " FROM " + TABLE_DB
                    + " WHERE " + KEY_TAG + " =? LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tag)});
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    data = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            data = null;
        }
        return data;
    }
}
