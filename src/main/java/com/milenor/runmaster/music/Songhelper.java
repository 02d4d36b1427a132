/*
 * Holds one immutable playlist song: its URI string, title, artist, album and duration in
 * milliseconds. It is Serializable so lists can travel as intent extras, and Gson stores them as
 * JSON.
 */
package com.milenor.runmaster.music;

import java.io.Serializable;

public class Songhelper implements Serializable {
    private final String mUri, mTitle, mArtist, mAlbum ;
    private final long mDuration;

    public Songhelper(String uri, String title, String artist, String album, long duration) {
        mUri = uri ;
        mTitle = title ;
        mArtist = artist ;
        mAlbum = album ;
        mDuration = duration ;
    }

    public String getmUri() { return mUri ;}
    public String getmTitle() { return mTitle ; }
    public String getmArtist() { return mArtist ; }
    public String getmAlbum()  { return mAlbum ; }
    /**
     * Returns the primitive field boxed as a Long.
     */
    public Long getmDuration() {
        return mDuration ;
    }
}
