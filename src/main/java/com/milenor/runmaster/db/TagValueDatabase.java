package com.milenor.runmaster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single-table key/value store: a text tag maps to one text value; int values are stored as their
 * decimal text. DatabaseHandlerData and DatabaseHandlerMusic are such stores, each in its own
 * database, each with the method names its callers use.
 */
public abstract class TagValueDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    // Holds the value stored under the tag.
    private static final String KEY_DATA = "data";

    private final String TAG = this.getClass().getSimpleName();

    private final String table;

    TagValueDatabase(Context context, String databaseName, String table) {
        super(context, databaseName, null, DATABASE_VERSION);
        this.table = table;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tag is TEXT, so numeric tags such as "112233445566" are matched as text.
        String CREATE_TABLE = "CREATE TABLE " + table + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TAG + " TEXT,"
                + KEY_DATA + " TEXT" + ")";

        db.execSQL(CREATE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + table);

        // Create tables again
        onCreate(db);
    }

    /**
     * @return the value column of the row with this tag, or null when there is no row, the value
     * is NULL or the read fails.
     */
    synchronized String readValue(String tag) {
        String data = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT " + KEY_DATA + " FROM " + table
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
    synchronized int readInt(String tag, int defaultValue) {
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
     * Upsert by tag: update the row with this tag, or insert one when there is none.
     */
    synchronized void writeValue(String tag, String value) {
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
                int rows = db.update(table, values, KEY_TAG + " =?", new String[]{tag});
                if (rows <= 0) {
                    db.insert(table, null, values);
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
    synchronized void deleteTag(String tag) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.delete(table, KEY_TAG + " =?", new String[]{tag});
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
