/*
 * Stores equipment entries as text strings keyed by a numeric tag in one SQLite table, through a
 * single shared helper returned by getInstance. addData updates or inserts by tag, deleteData
 * removes by tag, getAllData lists the tags and getData returns one tag's string. The data methods
 * are synchronized on that instance and open and close the database on every call, so no
 * connection is held between calls and calls on the instance never overlap.
 */
package com.milenor.runmaster.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandlerEquipment extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "equipmentDatabase";

    // Equipment table name
    private static final String TABLE_DB = "table_data_equipment";

    // Equipment table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG = "tag";
    private static final String KEY_DATA = "data";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created by the first getInstance call and never cleared here, so only the Context from that
     * first call is used and later ones are ignored.
     */
    private static DatabaseHandlerEquipment instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerEquipment(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHandlerEquipment getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHandlerEquipment(context);
        }
        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are created in the order id, tag, data, which is why SELECT * reads the tag at
        // index 1 and the data at index 2.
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


    public synchronized String getDataBaseName() {
        return DATABASE_NAME;
    }

    /**
     * add data to the database.
     */
    public synchronized boolean addData(long tag, String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues values = new ContentValues();
                values.put(KEY_TAG, tag);
                values.put(KEY_DATA, data);
                // Tries an update on the row with this tag and inserts only when no row matched,
                // so repeated calls with one tag keep a single row holding the latest data.
                int rows = db.update(TABLE_DB, values, KEY_TAG + " =?", new String[]{String.valueOf(tag)});
                if (rows <= 0) {
                    db.insert(TABLE_DB, null, values);
                }
                // Without this mark, endTransaction rolls back, so an exception before it discards
                // the write and the method returns false.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                return false;
            } finally {
                // Runs even on the early return false, so the transaction is always ended and the
                // database closed.
                db.endTransaction();
                db.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }
        return true;
    }

    /**
     * delete data from database.
     */
    public synchronized void deleteData(long tag) {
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
     * Get the tag (item id) of every row; getData reads each item's stored string.
     */
    public synchronized List<String> getAllData() {
        List<String> list = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // LIKE '%' matches every row whose tag is not NULL.
            String selectQuery = "SELECT * FROM " + TABLE_DB + " WHERE " + KEY_TAG + " LIKE " + "'%'";
            String data = "";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {

                    // Column 1 is the tag, so the list holds the tags as strings, not the stored
                    // data.
                    data = cursor.getString(1);
                    list.add(data);

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // A failure returns null, while an empty table returns an empty list, so callers must
            // check for both.
            list = null;
        }
        return list;
    }

    /**
     * get data from the database.
     */
    public synchronized String getData(long tag) {

        // Unlike addData, deleteData and getAllData, this method does not catch exceptions, so
        // they reach the caller. A tag with no row returns an empty string.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_DB + " WHERE " + KEY_TAG + " =?";
        String data = "";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(tag)});

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            data = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();

        return data;
    }

    /**
     * @return the number of rows in the table.
     */
    public synchronized int getDataCount() {
        String selectQuery = "SELECT * FROM " + TABLE_DB;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The count comes from the full SELECT * cursor, so the whole table is queried.
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }
}
