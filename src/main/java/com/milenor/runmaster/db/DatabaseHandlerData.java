package com.milenor.runmaster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single-table key/value store: a text tag maps to one text value. It holds the app settings
 * (flags, picker values, names) and, under the tag String.valueOf(id), the JSON of the workout in
 * progress. Int values are stored as their decimal text. Reads and writes are synchronized on the
 * shared instance.
 */
public class DatabaseHandlerData extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "dataDatabase";

    // Data table name
    private static final String TABLE_DB = "table_data";

    // Data table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    // Holds the value stored under the tag.
    private static final String KEY_DATA = "data";

    private final String TAG = this.getClass().getSimpleName();

    private static DatabaseHandlerData instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first caller's context builds the instance, and later contexts are ignored.
     */
    public static synchronized DatabaseHandlerData getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandlerData(context);
        }
        return instance;
    }

    /**
     * Second name of getInstance(), used by App. Both return the same instance.
     */
    public static synchronized DatabaseHandlerData getDb1(Context context) {
        return getInstance(context);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tag is TEXT, so numeric tags such as "112233445566" are matched as text.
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
     * @return the int stored under tag, or defaultValue when there is no row, the value is NULL
     * or the stored text is not an int.
     */
    public synchronized int getDBValue(String tag, int defaultValue) {
        String value = readValue(tag);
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
     * @return the text stored under tag, or defaultValue when there is no row or the value is
     * NULL.
     */
    public synchronized String getDBValue(String tag, String defaultValue) {
        String value = readValue(tag);
        return value == null ? defaultValue : value;
    }

    /**
     * Store an int under tag, as its decimal text.
     */
    public synchronized void setDBValue(String tag, int value) {
        writeValue(tag, String.valueOf(value));
    }

    /**
     * Store a text under tag.
     */
    public synchronized void setDBValue(String tag, String value) {
        writeValue(tag, value);
    }

    /**
     * get data from the database.
     *
     * @return the text stored under the tag String.valueOf(id) (written with
     * setDBValue(String.valueOf(id), json)), or null when there is no such row.
     */
    public synchronized String getData(long id) {
        return readValue(String.valueOf(id));
    }

    /**
     * delete the row whose tag is String.valueOf(id).
     */
    public synchronized void deleteDBEntry(long id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete(TABLE_DB, KEY_TAG + " =?", new String[]{String.valueOf(id)});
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
     * @return the value column of the row with this tag, or null when there is no row, the value
     * is NULL or the read fails.
     */
    private String readValue(String tag) {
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
     * Upsert by tag: update the row with this tag, or insert one when there is none.
     */
    private void writeValue(String tag, String value) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The update and the conditional insert run in one transaction, so a failure between
            // them rolls both back.
            db.beginTransactionNonExclusive();
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TAG, tag);
                values.put(KEY_DATA, value);
                // The table has no unique constraint, so tag uniqueness holds only while every
                // write goes through here.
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
}
