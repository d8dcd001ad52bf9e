/*
 * Runs playlist work on a background service thread: LOAD reads a playlist file through
 * PlaylistLoader, EXPAND rebuilds the held playlist with tracks taken from four string-array
 * resources through Builder, and SAVE writes the held playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from other components. Each outcome is announced by
 * a local broadcast carrying the filename, playlist id or status. A loaded or expanded playlist is
 * kept in a static slot that getCurrentPlaylist reads, and AudioService is told about it. A CANCEL
 * intent is caught early in onStartCommand, which sets flags that the worker checks.
 */
package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev476632.app507460.Playlist.Builder;
import com.mivorio.dev476632.app507460.Playlist.PlaylistLoader;
import com.mivorio.dev476632.app507460.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it queues incoming intents and handles them one at a time on a single worker
 * thread.
 */
public class Podcast15103_PlaylistManager extends IntentService {
    /**
     * Static, so every instance and the static getters share it. It is set after a successful load
     * or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Builder playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Holds the last value written by setStatus; the error and not-loaded broadcasts copy it to
     * report why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age. Without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.action.LOAD", null, context, Podcast15103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Podcast15103_PlaylistManager() {
        super("Podcast15103_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader neither cancels nor fails and the file is young
     * enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or it
     * leaves the caller's LOADING status in place when the loader reports a cancel or a failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlistLoaded = null;
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // This is taken before load, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
                    long age = now - this.playlistLoader.timestamp;
                    // Example with maxAge at DAY_IN_MILLIS (86,400,000): a timestamp 3,600,000 ms
                    // old gives FRESH, and one 90,000,000 ms old gives STALE. A timestamp after
                    // now gives a negative age, which is also STALE. A maxAge of 0 or less skips
                    // the check entirely.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlistLoaded = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistLoaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistLoaded;
    }

    /**
     * A null playlist or a null or empty filename is rejected up front. Otherwise the status moves
     * SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ends at ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader means onDestroy and CANCEL now act on this save loader, but
        // onDestroy leaves it alone while the status is SAVING.
        this.playlistLoader = new PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and IntentService calls onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except during a save, so
        // a file write already under way is not cut off.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only if it exists and is still pending or running.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.";
    }

    /** Names this manager's actions, broadcasts and status prefs; with the playlist slot below, a subclass serves another screen. */
    protected String managerName() { return "com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager"; }

    /**
     * The base slot is the static currentPlaylist, so whatever holdPlaylist stores is also what
     * getCurrentPlaylist returns.
     */
    protected Playlist heldPlaylist() { return currentPlaylist; }

    protected void holdPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * commit writes synchronously, so when a broadcast follows, readStatus in a receiver already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Reads the preferences file named after the base manager and returns UNKNOWN when no STATUS
     * key exists. A stored string that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(managerName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(managerName() + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", playlistFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null, and its extra is then left out. The STATUS extra is always
     * present and comes from the current field, so callers set the status before calling this.
     */
    private void broadcastError(String playlistFileName, String playListId) {
        Intent intent = new Intent();
        intent.setAction(managerName() + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playListId != null) {
            intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which stays until the next setStatus. So LOADING or
     * EXPANDING remains recorded if the process ends partway through an operation.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched against managerName(), so a subclass responds to its own action
            // strings.
            if ((managerName() + ".action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME");
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFileName, intent.getLongExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // A cancel wins over the result: even a successfully loaded playlist is dropped
                // and reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (loadedPlaylist == null) {
                    // Receivers read the STATUS extra to tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, or LOADING when the loader failed.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(managerName() + ".broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", playlistFileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(managerName() + ".broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        holdPlaylist(loadedPlaylist);
                        loadedIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", playlistFileName);
                        loadedIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ((managerName() + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the held playlist, so a successful LOAD or a setCurrentPlaylist
                // call must come first. Otherwise the flow ends at ERROR_EXPANDING with no
                // playlist id.
                Playlist playlist = heldPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each of these IDs is passed to getStringArray, so it must name a
                    // string-array resource. Each defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false. In that
                    // case savePlaylist later reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(playlistFileName) && intent.getBooleanExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The cancelled flag is checked only here, before building. A cancel that
                    // arrives during the build is caught through playlistExpander.isCancelled
                    // below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // The builder starts from the held playlist's id and name and copies
                            // its metadata, so the expanded playlist keeps the same id in its
                            // broadcast, with tracks added from the four resource arrays.
                            this.playlistExpander = new Builder(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] streams = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                Builder builder = this.playlistExpander;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.link = playlist.link;
                                expandedPlaylist = builder.addTracks(streams, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander gives CANCELLED_EXPANDING. Otherwise, if no expanded
                    // playlist was built, the status becomes ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(managerName() + ".broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist is stored before the broadcast, for the
                                // same reason as after a load.
                                holdPlaylist(expandedPlaylist);
                                expandedIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs within this same intent, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((managerName() + ".action.SAVE").equals(action)) {
                // With no held playlist, savePlaylist switches this status at once to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(heldPlaylist(), intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting for the queued work to reach onHandleIntent
        if (intent != null) {
            // This method runs on the main thread as each intent arrives, so the flags take effect
            // while the worker may still be busy with an earlier intent.
            if ((managerName() + ".action.CANCEL").equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The intent is still passed on and queued like any other. In onHandleIntent the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
