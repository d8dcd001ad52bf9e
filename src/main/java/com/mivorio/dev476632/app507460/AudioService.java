/*
 * Plays a playlist as a service that is both started and bound: each start intent goes through
 * handleIntent to playTrack, which creates a fresh MediaPlayer for each track and prepares it
 * asynchronously, and the prepared, completion and error callbacks then move the PlaybackState on.
 * Every state change passes through setState, which updates the cache status, the playlist's
 * state, a local broadcast and the notification together. On creation the service binds to
 * AudioCacheService to play downloaded files and keep each track's position, and every cache use
 * first checks that the binding has arrived. A PLAY for a playlist the service does not hold is
 * parked in the pending fields until a manager hands that playlist over through onPlaylistLoaded
 * or onPlaylistExpanded.
 */
package com.mivorio.dev476632.app507460;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a remote uri, the cached file of a downloaded
 * track, a local file or an asset under the playlist's folder. Started with the actions below and
 * bound (onBind hands out a ServiceBinder); every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * All actions, broadcasts and extras share the package prefix, so the names stay apart from
     * other apps' intents.
     */
    private static final String PREFIX = "com.mivorio.dev476632.app507460.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    /**
     * The broadcasts go out through LocalBroadcastManager, so only receivers inside this process
     * get them.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Channel id, notification id and tick interval: while a track plays, its position is
     * broadcast once every 1000 ms.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 4711;
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Which kind of screen started the playback (the podcast screens use 2). */
    public int playerType;
    /** Index of the current track in the playlist, -1 for none. */
    public int currentTrackIndex = -1;
    /**
     * Within this class only setState writes this, and setState also broadcasts the change and
     * updates the notification.
     */
    public PlaybackState state = PlaybackState.Stopped;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Runs on the main looper, so position ticks and handed-over playlists run on the same thread
     * as the start and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; every call that needs a prepared player (position,
     * duration, seek, start, pause) checks it first.
     */
    private boolean prepared;
    /**
     * Set by setDataSource; it chooses between the PLAYING and STREAMING cache statuses and drives
     * isStreaming and isPlayingLocal.
     */
    private boolean playingLocal;
    /**
     * A pause that comes while the track is still preparing clears this, so onPrepared stops at
     * Paused; each PLAY sets it back to true.
     */
    private boolean playWhenReady = true;
    /**
     * While false, updateCacheStatus writes nothing, so the cache's track statuses stay as they
     * are.
     */
    private boolean playlistActive;
    /**
     * -1 means no seek; onPrepared seeks only when the value is above 0, so 0 and -1 both start at
     * the beginning.
     */
    private int seekWhenPrepared = -1;
    private AudioItem currentItem;
    private String nowPlayingText;
    /** A PLAY for a playlist the service does not hold waits here until its manager loads it. */
    private String pendingPlaylistId;
    /**
     * Index, seek and title of the parked PLAY, replayed by takePendingPlaylist.
     */
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;
    /**
     * Listens for the manager's failure broadcasts while a PLAY is parked; null otherwise.
     */
    private BroadcastReceiver managerReceiver;
    /** The download cache: plays downloaded tracks from their files and keeps their positions. */
    private AudioCacheService cache;
    /**
     * cache stays null until the asynchronous bind connects, so a track started before then
     * streams from its uri and starts at 0.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service's binder is a ServiceBinder, and the service itself is taken from
            // its serviceReference.
            cache = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Reposts itself every interval while the track plays on a prepared player, and stops by
     * itself once either no longer holds.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && prepared) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** Told by a playlist manager that it loaded a saved playlist. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** Told by a playlist manager that it expanded a playlist. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist playlist) {
        // Posted to the main looper, so takePendingPlaylist runs on the thread that also handles
        // start intents and player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running service, or a null playlist, the offer is dropped.
                if (instance != null && playlist != null) {
                    instance.takePendingPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the running service reachable from the static playlist hooks.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binding is released
        // in onDestroy.
        bindService(new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind with START (or the PLAY they just started), which only names the player.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent comes.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending position ticks go first; saveProgress reads the player, so it runs before
        // releasePlayer, and the cache is unbound last.
        handler.removeCallbacksAndMessages(null);
        saveProgress();
        releasePlayer();
        unregisterManagerReceiver();
        unbindService(cacheConnection);
        cache = null;
        // Clears the static reference only if a newer instance has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // Intents without an action, or a null intent, are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // The player type is taken from any action that carries it, not only PLAY.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Replays the playlist's current index with seek -1, so the chosen track resumes from
            // its saved position.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex(), -1, null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false (no further track in MANUAL mode), nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), -1, null);
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only if the paused track is the one the intent names; a missing item never
            // matches, because areSame is false for null.
            if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
    }

    private void handlePlay(Intent intent) {
        playWhenReady = true;
        // Without an index extra, the playlist's current index is used; with no playlist this
        // gives -1, which playTrack reports as an error.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The PLAY is parked only when both a playlist id and a load intent come along and the id
        // differs from the playlist held now.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Started for a playlist this service does not hold (e.g. from a notification after a
            // download): its manager loads it, then onPlaylistLoaded hands it over.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seekTo;
            pendingTitle = title;
            // The receiver is registered before the load intent is sent, so a failure broadcast
            // cannot arrive before anyone is listening.
            registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the parked PLAY at once and reports the exception.
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        playTrack(index, seekTo, title);
    }

    private void takePendingPlaylist(Playlist loaded) {
        // A loaded playlist with another id, or with no tracks, is ignored, and the PLAY stays
        // parked; e.g. parked "A" and loaded "B" changes nothing.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(loaded);
            playTrack(pendingIndex, pendingSeek, pendingTitle);
        }
    }

    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        // With no manager prefix no failures are heard, so the PLAY waits until the matching
        // playlist is offered.
        if (managerPrefix == null) {
            return;
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The manager could not load the playlist, so the waiting PLAY is dropped.
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    unregisterManagerReceiver();
                    broadcastError(intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
                }
            }
        };
        // Both the manager's not-loaded and error broadcasts drop the parked PLAY.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays a track of the playlist from seekTo ms (or its saved position when seekTo < 0). The
     * current track resumes where it is.
     */
    private void playTrack(int index, int seekTo, String title) {
        // A missing playlist or an index outside it, such as the default -1, only broadcasts an
        // error.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The same track, still loaded: the player is kept, and it only seeks and resumes. While
        // preparing, seekTo stores the seek and onPrepared starts playback, since PLAY set
        // playWhenReady.
        if (player != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // The old track's position is saved while its player still exists, because saveProgress
        // reads it from the player.
        saveProgress();
        // The old track is marked STOPPED before currentItem is replaced, because
        // updateCacheStatus reads currentItem.
        if (state != PlaybackState.Stopped) {
            updateCacheStatus(PlaybackState.Stopped);
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        setNowPlayingText(title != null && title.length() > 0 ? title : item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        // An explicit seek wins; a live stream takes seekTo as given (usually -1, no seek);
        // otherwise the saved position. E.g. seekTo -1 with 90000 saved gives 90000.
        seekWhenPrepared = seekTo >= 0 || item.type.isLiveStream() ? seekTo : getSavedProgress(item);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Preparing is set before prepareAsync, so a pause or seek that comes during
            // preparation is held for onPrepared.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failing data source or prepare call leaves no player behind, and the state goes
            // back to Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.toString());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        String cached = getCachedFile(item);
        // A downloaded copy counts as local play even though the track itself is remote.
        playingLocal = cached != null || !item.isRemote();
        if (cached != null) {
            player.setDataSource(cached);
        } else if (item.isAsset()) {
            // Assets are looked up under the playlist's folder, e.g. folder "tracks" and uri
            // "a.mp3" give "tracks/a.mp3".
            String folder = playlist.folder == null || playlist.folder.length() == 0 ? "" : playlist.folder + "/";
            AssetFileDescriptor fd = getAssets().openFd(folder + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** The downloaded file of a track, when the cache holds it. */
    private String getCachedFile(AudioItem item) {
        // Only remote tracks are looked up, and only when the cache marks them stored and the file
        // still exists; otherwise the track streams.
        if (cache != null && item.isRemote() && cache.isStored(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /** The position the track was left at, 0 when none. */
    private int getSavedProgress(AudioItem item) {
        // A negative stored progress is treated as 0.
        return cache != null ? Math.max(0, cache.getProgress(item.uri)) : 0;
    }

    /** Keeps the current track's position in the cache, so it resumes there. */
    private void saveProgress() {
        // Live streams keep no position; the player must be prepared, because the position is read
        // from it.
        if (cache != null && currentItem != null && prepared && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    /** The playing, paused or stopped status of the current track, for the lists of an active playlist. */
    private void updateCacheStatus(PlaybackState newState) {
        // Only remote tracks of an active playlist get a cache status, and only once the cache is
        // bound.
        if (cache == null || !playlistActive || currentItem == null || !currentItem.isRemote()) {
            return;
        }
        if (newState == PlaybackState.Playing) {
            // A playing track is PLAYING when heard from the device and STREAMING when heard over
            // the network.
            cache.setStatus(currentItem.uri, playingLocal ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
        } else if (newState == PlaybackState.Paused) {
            cache.setStatus(currentItem.uri, CacheItem.CacheStatus.PAUSED);
        } else if (newState == PlaybackState.Stopped) {
            cache.setStatus(currentItem.uri, CacheItem.CacheStatus.STOPPED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an earlier, already replaced player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (seekWhenPrepared > 0) {
            player.seekTo(seekWhenPrepared);
        }
        // Cleared so a later prepare does not repeat the seek.
        seekWhenPrepared = -1;
        if (playWhenReady) {
            resume();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track is reset to 0, so it starts from the beginning next time.
        if (cache != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, 0);
        }
        releasePlayer();
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            // Seek 0 makes the next track start from its beginning instead of its saved position.
            playTrack(playlist.getCurrentIndex(), 0, null);
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("MediaPlayer error " + what + "/" + extra);
        // Returning true tells MediaPlayer the error is handled, so the completion callback is not
        // called afterwards.
        return true;
    }

    private void resume() {
        // Before preparation ends this does nothing; onPrepared starts the track instead.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
            // Removed before posting, so only one chain of position ticks ever runs.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Still preparing: the track stops at Paused once prepared, instead of starting.
            playWhenReady = false;
        }
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service stops only once no clients are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so no later call uses a player that is gone.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The cache status is written before the broadcast, so listeners that read the cache see
        // the new status.
        updateCacheStatus(newState);
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcast(intent);
        updateNotification();
    }

    /** Foreground with a notification while a track plays or loads, in the background otherwise. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped: the service leaves the foreground and its notification is removed.
            stopForeground(true);
            return;
        }
        if (state == PlaybackState.Paused) {
            // Paused: the service leaves the foreground but keeps its notification, which is then
            // updated with notify.
            stopForeground(false);
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification needs its channel to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open;
        // The notification opens the playlist's episode screen at the current track, else the
        // app's launch screen; with neither, it opens nothing.
        if (playlist != null && playlist.episodeActivity != null) {
            open = new Intent().setClassName(this, playlist.episodeActivity)
                    .putExtra("TRACK_INDEX", currentTrackIndex);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = open == null ? null
                : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : null)
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .build();
        if (state == PlaybackState.Paused) {
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            // Preparing and Playing keep the service in the foreground.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_TITLE, text));
    }

    /** Tells the screens the current track's position and keeps it in the cache. */
    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
        // The position is stored on every tick, so the saved value lags at most about one interval
        // behind.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist to play (and keep its cache status); the playing track keeps its place when the list holds it. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Setting a playlist makes it active; setPlaylistActive can switch that off later.
        playlistActive = newPlaylist != null;
        currentTrackIndex = -1;
        // A track still loaded keeps its place when the new list holds it; otherwise the index
        // stays -1.
        if (newPlaylist != null && currentItem != null && state != PlaybackState.Stopped) {
            int index = newPlaylist.indexOf(currentItem);
            if (index >= 0) {
                newPlaylist.setCurrentIndex(index);
                newPlaylist.state = state;
                currentTrackIndex = index;
            }
        }
    }

    /** Whether the playlist is in use by a screen, so its tracks' cache status is kept up to date. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in the current track in ms, -1 when no track is loaded. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, 0 when not known. */
    public int getDuration() {
        // MediaPlayer gives -1 when the length is not known, as for a live stream; that becomes 0
        // here.
        return player != null && prepared ? Math.max(0, player.getDuration()) : 0;
    }

    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == PlaybackState.Preparing) {
            // During preparation the seek is held for onPrepared; with no player and not preparing
            // it is dropped.
            seekWhenPrepared = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // False while stopped, even though currentItem is still set.
        return state != PlaybackState.Stopped && currentItem != null && !playingLocal;
    }

    /** The current track plays from the device: a downloaded, local or asset file. */
    public boolean isPlayingLocal() {
        return state != PlaybackState.Stopped && currentItem != null && playingLocal;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** Never null: the empty item when there is no track. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        // Stopped, or no title set: the no-track text.
        return hasCurrentTrack() && nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, sequential order is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters hand out the ACTION_ constants, for clients that build start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
