package com.milenor.runmaster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single-table key/value store for the music player: a text tag maps to one text value (playlist
 * lists and song lists as JSON, player flags). Reads and writes are synchronized on the shared
 * instance.
 */
public class DatabaseHandlerMusic extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "musicDatabase";

    // Music table name
    private static final String TABLE_DB = "table_data_music";

    // Music table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    // Holds the value stored under the tag.
    private static final String KEY_DATA = "data";

    private final String TAG = this.getClass().getSimpleName();

    private static DatabaseHandlerMusic instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerMusic(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized DatabaseHandlerMusic getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandlerMusic(context);
        }
        return instance;
    }

    /**
     * Second name of getInstance(), used by App. Both return the same instance.
     */
    public static synchronized DatabaseHandlerMusic getDb1(Context context) {
        return getInstance(context);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_DB + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TAG + " TEXT,"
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
     * @return the text stored under tag, or null when there is no row, the value is NULL or the
     * read fails.
     */
    public synchronized String getDBValue(String tag) {
        String data = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + KEY_DATA + " FROM " + TABLE_DB
                    + " WHERE " + KEY_TAG + " =? LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, new String[]{tag});
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    data = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Each call closes the database, and the next call reopens it.
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            data = null;
        }
        return data;
    }

    /**
     * @return the int stored under tag, or defaultValue when there is no row, the value is NULL
     * or the stored text is not an int.
     */
    public synchronized int getDBValue(String tag, int defaultValue) {
        String value = getDBValue(tag);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
            return defaultValue;
        }
    }

    /**
     * add data to the database. A row that already has this tag is updated.
     */
    public synchronized void addData(String tag, String data) {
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
                int rows = db.update(TABLE_DB, values, KEY_TAG + " =?", new String[]{tag});
                if (rows <= 0) {
                    db.insert(TABLE_DB, null, values);
                }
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
     * delete the row with this tag.
     */
    public synchronized void deleteDBEntry(String tag) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete(TABLE_DB, KEY_TAG + " =?", new String[]{tag});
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
}
