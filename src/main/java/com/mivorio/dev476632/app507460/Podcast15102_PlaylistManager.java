/*
 * Gives one playlist manager its own name and a static playlist slot. The name keys the LOAD
 * action, the action prefix that screens match broadcasts against, and the SharedPreferences file
 * whose "STATUS" string the static helpers read. The same static field backs the overridden
 * heldPlaylist/holdPlaylist and the static getter and setter, so the service and the episode
 * screen see one playlist. The status checks read preferences again on each call, so they follow
 * whatever status was last stored.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * Podcast15102's playlist manager: Podcast15103's LOAD, EXPAND, SAVE and CANCEL under this
 * screen's own action, broadcast and status prefs name, with its own playlist slot.
 */
public class Podcast15102_PlaylistManager extends Podcast15103_PlaylistManager {
    private static final String NAME = "com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager";
    /**
     * Static, so it is shared by every instance of this manager and by callers of
     * getCurrentPlaylist, and it lasts as long as the process.
     */
    private static Playlist currentPlaylist;

    @Override
    protected String managerName() {
        return NAME;
    }

    @Override
    protected Playlist heldPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void holdPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent go to this service whatever other component handles
        // an action with the same text.
        Intent intent = new Intent(NAME + ".action.LOAD", null, context, Podcast15102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", filename);
        // 0 accepts a saved playlist of any age.
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return NAME + ".";
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // With nothing stored this gives UNKNOWN; a stored string that names no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        return PlaylistStatus.valueOf(contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Two separate reads of preferences, so a status written between them can be missed by
        // both checks.
        return isExpanding(contextWrapper) || readStatus(contextWrapper) == PlaylistStatus.LOADING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        return isExpanding(contextWrapper) || readStatus(contextWrapper) == PlaylistStatus.SAVING;
    }
}
