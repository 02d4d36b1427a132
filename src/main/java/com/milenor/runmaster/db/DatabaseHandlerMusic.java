package com.milenor.runmaster.db;

import android.content.Context;

/**
 * Key/value store for the music player: a text tag maps to one text value (playlist lists and
 * song lists as JSON, player flags). Reads and writes are synchronized on the shared instance.
 */
public class DatabaseHandlerMusic extends TagValueDatabase {

    // Database Name
    private static final String DATABASE_NAME = "musicDatabase";

    // Music table name
    private static final String TABLE_DB = "table_data_music";

    private static DatabaseHandlerMusic instance = null;

    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DatabaseHandlerMusic(Context context) {
        super(context, DATABASE_NAME, TABLE_DB);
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
     * @return the text stored under tag, or null when there is no row, the value is NULL or the
     * read fails.
     */
    public synchronized String getDBValue(String tag) {
        return readValue(tag);
    }

    /**
     * @return the int stored under tag, or defaultValue when there is no row, the value is NULL
     * or the stored text is not an int.
     */
    public synchronized int getDBValue(String tag, int defaultValue) {
        return readInt(tag, defaultValue);
    }

    /**
     * add data to the database. A row that already has this tag is updated.
     */
    public synchronized void addData(String tag, String data) {
        writeValue(tag, data);
    }

    /**
     * delete the row with this tag.
     */
    public synchronized void deleteDBEntry(String tag) {
        deleteTag(tag);
    }
}
