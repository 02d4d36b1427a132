/*
 * Holds one playlist's name, id, song count and total duration. Gson stores it by field name
 * inside the playlist-list JSON, so renaming a field changes the stored keys.
 */
package com.milenor.runmaster.music;

import java.io.Serializable;

public class Playlisthelper implements Serializable {
    private String mName;
    private long mID;
    private int mSongs;
    private long mDuration;

    public Playlisthelper(final String _name, final long _id, final int _songs, final long _duration) {
        this.mName = _name;
        this.mID = _id;
        this.mSongs = _songs;
        this.mDuration = _duration;
    }

    /**
     * The getters box the primitive fields into Long or Integer.
     */
    public Long getmDuration() {
        return mDuration;
    }

    public Long getmID() {
        return mID;
    }

    public String getmName() {
        return mName;
    }

    public Integer getmSongs() {
        return mSongs;
    }

    /**
     * The Long setters unbox their argument, so passing null throws NullPointerException.
     */
    public void setmDuration(Long mDuration) {
        this.mDuration = mDuration;
    }

    public void setmID(Long mID) {
        this.mID = mID;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmSongs(int mSongs) {
        this.mSongs = mSongs;
    }
}
