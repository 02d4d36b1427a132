package com.milenor.runmaster.db;

import android.content.Context;

/**
 * Key/value store of the app settings (flags, picker values, names) and, under the tag
 * String.valueOf(id), the JSON of the workout in progress. Int values are stored as their decimal
 * text. Reads and writes are synchronized on the shared instance.
 */
public class DatabaseHandlerData extends TagValueDatabase {

    // Database Name
    private static final String DATABASE_NAME = "dataDatabase";

    // Data table name
    private static final String TABLE_DB = "table_data";

    private static DatabaseHandlerData instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerData(Context context) {
        super(context, DATABASE_NAME, TABLE_DB);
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
     * @return the int stored under tag, or defaultValue when there is no row, the value is NULL
     * or the stored text is not an int.
     */
    public synchronized int getDBValue(String tag, int defaultValue) {
        return readInt(tag, defaultValue);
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
        deleteTag(String.valueOf(id));
    }
}
