package com.mivorio.dev476632.app507460;

/**
 * The statistics a Shoutcast server reports for its live stream on its /7.html page:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    /** Non-zero while the stream is up. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no statistics". */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /** Reads a /7.html page; null when it is no statistics line. */
    static ShoutcastStats parse(String page) {
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastStats stats = new ShoutcastStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
