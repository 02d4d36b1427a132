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
 * Single-table store of the saved workouts: the tag is the workout's end time in ms and the data
 * is the LocationObject as JSON. Reads and writes are synchronized on the shared instance.
 */
public class DatabaseHandlerLocation extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "locationDatabase";

    // Location table name
    private static final String TABLE_DB = "table_data_location";

    // Location table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    private static final String KEY_DATA = "data";

    private final String TAG = this.getClass().getSimpleName();

    private static DatabaseHandlerLocation instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerLocation(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized DatabaseHandlerLocation getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandlerLocation(context);
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A declared type of LONG gives the tag column NUMERIC affinity in SQLite, so tags are
        // stored as integers and sort by time.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_DB + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TAG + " LONG,"
                + KEY_DATA + " TEXT" + ")";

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
     * add data to the database. A row that already has this tag is updated, so this also
     * rewrites a stored workout.
     */
    public synchronized void addData(long tag, String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The update and the conditional insert run in one transaction, so a failure between
            // them rolls both back.
            db.beginTransactionNonExclusive();
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TAG, tag);
                values.put(KEY_DATA, data);
                // This acts as an upsert by tag. The table has no unique constraint, so tag
                // uniqueness holds only while every write goes through here.
                int rows = db.update(TABLE_DB, values, KEY_TAG + " =?", new String[]{String.valueOf(tag)});
                if (rows <= 0) {
                    db.insert(TABLE_DB, null, values);
                }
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
     * Get all tags from the database, oldest workout first.
     *
     * @return the tags (end times in ms) as decimal strings. Never null: an empty list means there
     * were no rows or the read failed, because callers use the list without a null check.
     */
    public synchronized List<String> getAllData() {
        List<String> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + KEY_TAG + " FROM " + TABLE_DB
                    + " WHERE " + KEY_TAG + " IS NOT NULL ORDER BY " + KEY_TAG + " ASC";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getString(0));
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
     * get data from the database.
     *
     * @return the JSON stored under this tag, or null when there is no such row.
     */
    public synchronized String getData(long tag) {
        String data = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + KEY_DATA + " FROM " + TABLE_DB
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
