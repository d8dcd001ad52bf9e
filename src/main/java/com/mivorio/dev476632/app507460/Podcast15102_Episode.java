package com.mivorio.dev476632.app507460;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Podcast15102's episode screen: Podcast15104's, on the track TRACK_INDEX of Podcast15102's
 * playlist (from its manager), with this screen's title, cache file and play intent.
 */
public class Podcast15102_Episode extends Podcast15104_Episode {
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast15102_activity_title);
    }

    @Override
    protected String getGroupName() {
        return "Podcast15102";
    }

    @Override
    protected Playlist getSharedPlaylist() {
        return Podcast15102_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return Podcast15102.createPlayPendingIntent(context, playlist, index, title, requestCode);
    }
}
