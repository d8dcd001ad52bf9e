package com.mivorio.dev476632.app507460;

/** The tags of a track's media. */
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;
}
