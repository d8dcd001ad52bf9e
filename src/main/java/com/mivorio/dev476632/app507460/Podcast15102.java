/*
 * Shows a podcast's episode list and drives playback, downloads and track-info dialogs for it. At
 * creation the playlist is either built at once from resource arrays, or requested from
 * Podcast15102_PlaylistManager; in that case the list fills in when that service broadcasts the
 * loaded or expanded result. Each onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers, and onStop undoes all of it. On connecting, the audio service is
 * given or shares this screen's Playlist, and a CacheRefreshTask reconciles each row's cache
 * status. The fields playlist, audioService and audioCacheService tie these parts together, so
 * most handlers check them for null first. pendingRequestCode and pendingTrackIndex carry a
 * set-as-sound request across the permission prompts and the system settings screen.
 */
package com.mivorio.dev476632.app507460;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The episode adapter calls back into onCreateItemContextMenu for a long-pressed row and into
 * onItemClick for a tapped row. onClick serves the player buttons of the main layout.
 */
public class Podcast15102 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ContextMenuCreator, EpisodeAdapter.ItemClickListener {
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action waiting on a
     * permission answer. It is -1 when nothing is waiting, and it is reset to -1 on every outcome,
     * whether granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode. onRequestPermissionsResult and
     * onActivityResult read it because the system results carry no track position.
     */
    private int pendingTrackIndex = -1;
    /**
     * Kept so onSaveInstanceState can store the last status message and onCreate can show it again
     * after recreation.
     */
    private String statusText;
    /**
     * The refresh item of the options menu. It is null before the menu is built and whenever
     * refreshNeeded removed the item, so showRefreshProgress must cope with null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu sees it and calls showRefreshProgress once the item is there.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays. It makes onStop save the playlist and onRestart expand or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track (index 0) is played once both the playlist and the audio service
     * are present. The flag is cleared after that attempt, in onServiceConnected or updateList.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Gates the Share entry (group 4) of the episode context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the Share option; when true, the option is forced
     * onto the action bar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Filled in onCreate from R.id.recycler. Most handlers dereference it without a null check, so
     * it must be set before any service connects or broadcast arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static switch for offering the download entries (groups 11 and 12) in the episode context
     * menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Together with the next two flags, gates context groups 1, 2 and 3 in onContextItemSelected.
     * Each starts false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean timeVisible = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight. onStart checks it so that a second bindService is not issued
     * while the first has not connected yet.
     */
    private boolean serviceBinding = false;
    /**
     * Same pair of bound and binding flags as the audio service uses, but for the cache service
     * connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * The running metadata or statistics fetch for the progress dialog (id 3). Cancelling that
     * dialog or destroying the activity cancels it.
     */
    FetchTask trackInfoTask;
    /**
     * Compared by isNewHtml with a stream address. A live stream whose address equals this value
     * skips the statistics fetch. Saved under "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is cleared by the
     * dialog's OK button or by cancelling, and onPrepareDialog fills the dialog only when it is
     * true.
     */
    boolean showingTrackInfo;
    private CacheListener cacheListener;
    /**
     * The last progress passed to updateProgress; a value of -1 leaves it unchanged.
     */
    private int playbackProgress;
    /**
     * The item whose info the progress dialog is fetching. It is parcelled in onSaveInstanceState
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The only CacheRefreshTask that may still be running. startCacheRefresh replaces it and
     * onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Created with the activity, so it posts to the main thread. The fetch callbacks use it to
     * touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to auto-play, taken from the launch intent extra "AutoPlayTrack"; -1 means none. It is
     * consumed by the first of onServiceConnected or updateList that finds both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Resolved once in onCreate and used to put the app name into share text when nothing better
     * is available.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat button replace the message
     * instead of stacking toasts.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int defaultSecondaryColor = -536870913;

    /**
     * Text for the track info dialog. It is written by setTrackInfo or the metadata listener, read
     * by onPrepareDialog, and kept across recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is reset to 0 for each newly fetched track,
     * captured in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Static, so every instance of this screen shares one checker; shouldShowAds asks it with the
     * layout position "none".
     */
    private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

    /**
     * Service connection handler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder or the cast throws. The reference it yields is
            // checked for null below before the playlist is touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Three outcomes follow. If the service holds a non-empty copy of this playlist, the
            // screen adopts the service's instance so both share one current index and state. If
            // the service holds an empty list or none, it is given this screen's list. If it holds
            // a different non-empty playlist, that list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // From here the screen and the service share one Playlist object. Index
                        // changes made through either are visible to both, and the adapter is
                        // repointed at the same object.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                // Runs now because audioService is set, so the refresh can mark the row the
                // service is playing or paused on.
                startCacheRefresh();
                // An explicit track from the launch intent wins over the generic play-first
                // request. Both are cleared so the play happens once; for example, AutoPlayTrack=2
                // plays row 2 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the "go to current track" item reflects the
            // new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, and
            // serviceBinding remains as it was, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection handler.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connection for the download cache. Once it is bound, this screen's cache files are
            // selected and its list rows are given the service for status display.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The shared cache is selected before this screen's own cache file is preloaded. The
            // LOADED broadcast for either file name makes AudioCacheServiceReceiver refresh the
            // rows.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Podcast15102_cache.dat");
            // Only a service already on this same playlist is marked active; a service on another
            // screen's playlist is not touched.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            // A second refresh can be started here, since the audio service may have connected
            // first. startCacheRefresh cancels the earlier task so only the latest result is
            // applied.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Everything that points at the lost service is cleared, and the adapter stops
            // querying it, so rows no longer show cache state.
            audioCacheBound = false;
            audioCacheService = null;
            cacheListener = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };

    /**
     * Blink the current time display.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick toggles the current-time view. timeVisible starts false, so the first tick
        // hides the view and flips the flag, and the next tick shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected final void updateProgress(int progress, int secondaryProgress) {
        // A value of -1 means the caller has no progress to report; the last known value is kept.
        if (progress != -1) {
            playbackProgress = progress;
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // The manager reads the playlist from the static slot set below, so setCurrentPlaylist has
        // to run before startService. The manager answers with PLAYLIST_SAVED or ERROR.
        Intent saveIntent = new Intent("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.action.SAVE", null, this, Podcast15102_PlaylistManager.class);
        String fileName = "Podcast15102_playlist.json";
        saveIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", fileName);
        Podcast15102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Update the seek bar and the current time while the player is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing, and it stops by
        // simply not posting again. It also stops when audioService or seekBar is null.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // "0:00" instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receiver for local broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service that is playing some other playlist are dropped, so this
            // screen only reflects its own playback.
            if (!isPlaylistPlaying()) {
                return;
            }

            // State changes can alter any row's play, pause or stop look, so the whole list is
            // rebound.
            if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // When the extra is missing the position defaults to 0, which moves the bar to
                    // the start.
                    int position = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }

            if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the track title text through setStatusText and is kept for
            // recreation. A null message changes nothing.
            if ("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for local broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any change in a download's status redraws every row, because the adapter reads each
            // status from the cache service while binding.
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fileName);
                }
                return;
            }
            // The toast appears only when the deleted file's address belongs to a row of this
            // playlist; deletions of other screens' files are silent.
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && (playlist != null)) {
                    int trackIndex = playlist.indexOfUri(fileName);
                    if (trackIndex != -1) {
                        String deleted = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast15102.this, deleted, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            // Only the two cache files this screen selects or preloads start a refresh and redraw.
            // LOADED broadcasts for other file names are ignored.
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15102_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            // Errors from the cache are shown only when the message is non-empty.
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if ((errorText != null) && (errorText.length() > 0)) {
                    Toast.makeText(Podcast15102.this, errorText, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Receiver for local broadcasts from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app507460.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for local broadcasts from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both flags must be computed before `playlist` is replaced below, because
                // isSamePlaylist compares the service's list with the list this screen held before
                // the load. A service with no playlist counts as playing this one, so it is handed
                // the new list.
                boolean playlistIsPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                // The repeat and shuffle modes are read before the replacement, and they are
                // applied to the loaded list. Loaded playlists therefore always start with repeat
                // OFF and shuffle SEQUENTIAL.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through the same static slot used for saving. A
                // null value there means nothing is adopted, but the early return still happens.
                Playlist loaded = Podcast15102_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's list is reconciled first, then the adapter is repointed. The
                    // playlist is then saved again so the file holds the reset modes.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (playlistIsPlaying) {
                        // A service that held this playlist, or held none, is handed the new
                        // instance so later index changes are seen by both sides.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            // No usable saved file exists, so the playlist is rebuilt from the resource arrays
            // instead.
            if ("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption steps as PLAYLIST_LOADED, without the save. The expand request asks
            // the manager to save after expanding. The refresh progress is hidden even when
            // nothing was adopted.
            if ("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast15102_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }

            if ("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionResult = intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS");
                if (actionResult != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
                    // stop the refresh progress.
                    PlaylistStatus result = PlaylistStatus.valueOf(actionResult);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Create a PendingIntent that can be used to launch the AudioService.
     * @param context The context to use when creating the PendingIntent.
     * @param playlist The playlist containing the track to play.
     * @param trackIndex The position of the track in the playlist that should be played.
     * @param title The title of the track to play.
     * @param requestCode A request code to use when creating the PendingIntent.
     * @return A PendingIntent for the AudioService.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // PendingIntents with equal intents and the same request code resolve to one existing
        // entry whose extras are not replaced. Callers therefore pass a fresh id, for example from
        // IdGenerator.nextId(), so each track keeps its own index and title.
        Intent serviceIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Create an Intent that can be used to launch the AudioService.
     * @param context The context to use when creating the Intent.
     * @param playlist The playlist containing the track to play.
     * @param trackIndex The position of the track in the playlist that should be played.
     * @param title The title of the track to play; only added when not empty.
     * @return An Intent for the AudioService.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Besides the track, the intent carries a PendingIntent for reloading this screen's
        // playlist file. This gives the service a way to get the list back when it holds no
        // Playlist.
        Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_MANAGER_PREFIX", Podcast15102_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TITLE", title);
        }
        Intent loadIntent = Podcast15102_PlaylistManager.createLoadIntent(context, "Podcast15102_playlist.json");
        // Each load PendingIntent gets its own request code from IdGenerator, so creating a new
        // one does not resolve to an earlier one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Build the description of an audio item for use when sharing it.
     * @param audioItem The AudioItem to describe.
     * @return A String describing what the user is sharing.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        // Examples of the shared text: title "Ep 1", album "Show", artist "Host" and a year give
        // "Ep 1 (Show, Host, <date>) <uri>". Title and artist only give "Ep 1 (Host) <uri>". A
        // title alone gives "Ep 1 <uri>". No title gives just the uri.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;										// First component is the title.
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;			// Optional album component
                String artist = audioItem.artist;			// Optional artist component
                String year = audioItem.year;				// Optional year component
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, and its comma separators depend on which are present.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed to a Date and then shown as an abbreviated
                            // date in the device's locale.
                            Date date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = details + ")";
                }
                // A space separates the (possibly extended) title from the address.
                description = ((title.length() > 0) ? title + " " : title) + audioItem.uri;	// Last component is the URI or filename
            } else {
                String uri = audioItem.uri;				// If no title just share the path
                if ((uri != null) && (uri.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        // The description is wrapped in the listening_to string, so an empty description still
        // yields that string's own text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Load the playlist from a JSON file.
     */
    private void loadPlaylist(long loadedFileMaxAge) {
        // The maximum age is handed to the manager, which answers with PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR. PlaylistManagerReceiver handles each of these.
        Intent loadIntent = new Intent("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.action.LOAD", null, this, Podcast15102_PlaylistManager.class);
        String fileName = "Podcast15102_playlist.json";
        loadIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", loadedFileMaxAge);
        startService(loadIntent);
    }

    // Show the track info dialog once the metadata has been fetched.
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcast) {
        // The task fields are cleared at once, on whatever thread the fetch callback runs. All
        // dialog and field work is posted to the main-thread handler.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog (id 3) so it is rebuilt fresh for the next fetch.
                    // Then the text fields are filled before dialog 2 is shown, because
                    // onPrepareDialog reads them.
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);			// The prepare dialog will set up the dialog based on the track metadata.
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fill in the track info fields from an audio item and its Shoutcast statistics.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastStats shoutcast) {
        String description;
        // empty() is compared by reference, so only that exact instance counts as no statistics.
        if ((shoutcast != null) && (shoutcast != ShoutcastStats.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (shoutcast.getSongTitle().length() > 0)
                    ? audioItem.title + nl + nl + shoutcast.getSongTitle() : audioItem.title;
            // A non-zero serverStatus picks the online text. The following lines list current and
            // unique listeners, peak, maximum and bitrate, one per line.
            description = getString(((shoutcast.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // The tag fields are emptied so values from an earlier track are not shown;
        // onPrepareDialog hides a section whose text is empty.
        trackInfoArtist = "";								// Reset the handled metadata strings
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Return true if the address is not the one last recorded as bad.
     */
    private boolean isNewHtml(String uri) {
        // A null address counts as not new. lastBadHtml is compared with equals, so a null
        // lastBadHtml makes any non-null address new.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Return true if a cached file name is set and the file exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        // The file name is mapped to a full path by the cache service, and its presence on storage
        // is what is checked. Each cheap null and empty test comes first, so a missing name never
        // reaches the file system.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Display a dialog prompting for confirmation.
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing without a button reaches the cancel
        // listener instead.
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Check, and obtain if needed, write external storage permission
     * @param requestCode The requestCode for the operation that needs permission.
     * @param trackIndex The position of the track to use for the operation.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        // The pending pair is stored first, so the rationale dialog and onRequestPermissionsResult
        // can continue with the right track after an asynchronous answer.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says a reason should be shown first. The request is made only if the user
            // presses OK, using the stored code; any other choice clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast15102.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
            } else {
                // The first request, or one made after "don't ask again", goes straight to the
                // system. Its answer comes back in onRequestPermissionsResult with this request
                // code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, the values getSoundTypeName accepts.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already held, so the action ran synchronously and nothing stays
            // pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Bring the service's playlist in line with a newly loaded playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list there is nothing to reconcile. A service that has no
        // playlist simply receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list already matches the screen's playlist, the index search
                // is skipped. When it is another playlist altogether, the method returns without
                // handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index is the
                    // one being played. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by address; for example, a reordered list finds it
                    // at its new position.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A -1 result, or one outside the list, leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied into the playlist because the context menu reads
                // playlist.state, not the service, to choose play, pause and stop.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Show a status message in the track title view.
     */
    private void setStatusText(String text) {
        // The view is looked up lazily and again after onStop or playTrackAt reset it to null.
        // Text set while no view is found is still kept in statusText.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Request write system settings permission.
     * This permission is required to allow setting a ringtone, notification, or alarm.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Same pending bookkeeping as handleStoragePermission. After OK the system settings screen
        // for this package is opened with request code 50, and onActivityResult then continues the
        // action.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app507460"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
    }

    /**
     * Start playing a specific track.
     * @param trackIndex The index of the track within the playlist.
     */
    private void playTrackAt(int trackIndex) {
        // The playlist's index moves first, so the service, which is handed the same object,
        // starts from the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // The play intent goes out only when the adapter yields an item and the service is
        // connected. Otherwise only the index change above takes effect.
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A stored position from the cache service is sent as SEEK_TO so playback resumes
                // there; 0 is also sent, which means starting from the beginning.
                int savedProgress = audioCacheService.getProgress(audioItem.uri);
                if (savedProgress >= 0) {
                    playIntent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", savedProgress);
                }
            }
            startService(playIntent);
            // The cached title view is released so the next status message finds the view again.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent connects this screen
            // once the service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set an audio file as a phone ringtone, notification sound or alarm sound.
     * @param trackIndex The index of the AudioItem within the playlist.
     * @param ringtoneType The type of ringtone to set.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist present, a valid index, the item not a
        // live stream, then the phone check for ringtones only. Each failure shows its own toast
        // and stops. The work itself is done by SetRingtoneService, which reports through local
        // broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds. Only TYPE_RINGTONE needs a phone;
                    // notification and alarm sounds are allowed without one.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String messageText = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            String messageText = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist's folder goes along with the item, so the service can
                            // resolve relative or asset paths.
                            String audioFolder = playlist.folder;
                            setIntent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            setIntent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    String messageText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                }
            } else {
                String messageText = getString(R.string.error_no_playlist);
                Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            String messageText = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name of an Android ringtone type for user display.
     * @param type The ringtone type for which to get the name.
     * @return The name of the type.
     */
    private String getSoundTypeName(int type) {
        // Maps the RingtoneManager constant to the text shown in the error toasts of setAsSound.
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Only these three types are accepted; any other value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Show a time in the current time view.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily because progressUpdater and the receivers may run before it
        // was found; when no view exists the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The repeat mode used for loaded playlists.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // Fixed value, so every loaded or expanded playlist starts with repeat OFF, whatever
        // setRepeatMode last stored in preferences.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Start a task that updates the cache status of the playlist's items.
     */
    private void startCacheRefresh() {
        // An AsyncTask can run only once, so each refresh uses a new instance. The one before is
        // cancelled, so only the latest runs and is kept for cancelling in onStop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Check if the audio service is using the current playlist.
     * @return true if the audio service's playlist is the current playlist.
     */
    private boolean isPlaylistPlaying() {
        // False when either side is missing. Otherwise isSamePlaylist decides whether the service
        // is on this screen's playlist, which routes prev, next and the service broadcasts.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Change the repeat mode, remember it and optionally show a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // The new mode is applied to the service and to the screen's playlist, then stored under
        // REPEAT_MODE in a shared preferences file. commit writes it synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev476632.app507460.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message applies the mode silently; the options menu items use that.
        if ((messageText != null) && (messageText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An out-of-range position yields a menu with no items at all, not even Share.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every play, download, rewind and delete entry depends on the cache service, so
            // without it only Share can appear.
            if (audioCacheService != null) {
                boolean trackIsCurrent = true;
                // Remote items not yet stored in the cache get the download and stream entries.
                // Local or already stored items get the play entries and Delete instead.
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isStored(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while the item is
                        // streaming.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if ((audioCacheService != null) && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service holds this playlist and the
                    // row is its current index. The pause and stop checks below depend on that, so
                    // audioService is non-null whenever they run.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        trackIsCurrent = false;
                    }
                    if (trackIsCurrent && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a playing or paused current row, and Rewind appears only
                    // when it has moved past position 0. A row that is not current gets Rewind
                    // when the cache holds a saved position above 0.
                    if (trackIsCurrent && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        trackIsCurrent = false;
                    }
                    // This branch reads the state copied into the playlist rather than asking the
                    // service, so it shows the state as last synced.
                    AudioService.PlaybackState serviceState = playlist.state;
                    // Play is offered unless this row is current and Playing. Pause appears while
                    // Playing or Preparing, and Stop appears unless Stopped.
                    if (!trackIsCurrent || (serviceState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (trackIsCurrent) {
                        if ((serviceState == AudioService.PlaybackState.Playing) || (serviceState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (serviceState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache reports as stored.
                    if ((audioItem != null) && (audioCacheService.isStored(audioItem.uri))) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    /**
     * Open the episode screen for the chosen track.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as an unbound row, is ignored.
        if (position < 0) {
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the back stack. The playlist
        // travels through the manager's static slot, and the interstitial runs before the
        // ActivityStarter opens the screen.
        Intent episodeIntent = new Intent(this, Podcast15102_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast15102_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, episodeIntent));
    }

    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int buttonId = v.getId();
        // Play hands the service this playlist and sends its current index, or 0 when there is no
        // playlist. Pause and stop are sent only if a service is connected.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
                startService(startIntent);
                getEventKey();
                getString(R.string.Podcast15102_activity_title);
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service is on this playlist it moves to the previous track itself.
            // Otherwise only the screen's current index moves and the rows redraw; nothing starts
            // playing.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String messageText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            // Same split as previous: a service on this playlist skips forward itself, while
            // otherwise the index advances in MANUAL mode and only the list redraws.
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String messageText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, from the mode in use:
            // the screen's playlist's, else the service's (setRepeatMode writes both).
            Playlist repeatPlaylist = (playlist != null) ? playlist : ((audioService != null) ? audioService.getPlaylist() : null);
            Playlist.RepeatMode repeatMode = ((repeatPlaylist != null) && (repeatPlaylist.repeatMode != null)) ? repeatPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles the items of the episode context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item was added with the row position as its item id and the action as its
        // group id. An id of -1 is not one of these and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 records the item and opens the progress dialog (id 3). onPrepareDialog then
        // starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound needs the system settings write permission first, then storage. When
            // settings are not writable yet, the settings screen comes first and onActivityResult
            // carries on to the storage check.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            // When the description is empty, the share text falls back to
                            // "listening to" with the app name for the current theme.
                            String shareText = (description.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads the item and plays it afterwards. The PendingIntent built for
            // this row is handed to the cache, which fires it when the download completes; if the
            // service is not bound, the same request is sent as a DOWNLOAD intent instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Podcast15102_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and local items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and Play both go through playTrackAt, which resumes from any saved position.
            case 14:
            case 15:
                playTrackAt(position);
                getEventKey();
                getString(R.string.Podcast15102_activity_title);
                break;
            // Pause and Stop act only on the row the service is currently playing from this
            // playlist; a stale menu for another row does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinding the current row seeks the player to 0 and clears the saved position. For
            // any other row only the saved position is cleared, so its next play starts from the
            // beginning.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service, or else through a DELETE intent. The
            // DELETED broadcast then triggers the toast in AudioCacheServiceReceiver.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Make sure play and other events have a common prefix.
     */
    private static String getEventKey() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Return false only if the device reports that it has no phone.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return true if external storage is mounted, else return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the progress icon when the main list is being updated.
     */
    private void showRefreshProgress() {
        // With no refresh item yet, because the menu is not built or refresh is not needed, the
        // request is remembered in progressPending. onCreateOptionsMenu then calls this method
        // again.
        boolean waitingForProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitingForProgress = false;
        }
        progressPending = waitingForProgress;
    }

    /**
     * Hide the progress icon when the main list is loaded.
     */
    private void hideRefreshProgress() {
        // progressPending is cleared even when there is no item, so a later menu build does not
        // show a progress that already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // An empty playlist with this screen's id and modes is placed in the manager's static slot
        // before the service starts. The manager fills it from the four resource arrays, saves it,
        // and broadcasts PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15102_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast15102/podcast_playlist_1";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15102_Episode";
        Podcast15102_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15102_track_files);
        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15102_track_titles);
        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15102_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15102_track_types);

        String fileName = "Podcast15102_playlist.json";
        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", fileName);
        expandIntent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshProgress();
    }

    /**
     * Give the current playlist to the list adapter, restore the scroll position
     * and start any pending auto-play.
     */
    private void updateList() {
        // The adapter is created once, with the screen as context-menu and click callback. Later
        // calls only swap in the current playlist and refresh its cache listener.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int itemLayout = R.layout.podcast_list_row_podcast15102;
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, itemLayout);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListener(audioCacheService);
                }
            }
        }

        // The list returns to the first fully visible row saved by saveListState.
        restoreScrollPosition();
        // Auto-play starts only when the service is stopped, or paused on another playlist. A
        // session that is playing, or paused on this playlist, is not interrupted, although the
        // requests are still consumed.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused() && (!isCurrentPlaylist)))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The result is SEQUENTIAL, the mode given to each playlist this screen builds or loads
        // and used for the shuffle button's check.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Restore the saved list scroll position.
     */
    private void restoreScrollPosition() {
        // Uses this activity's own preferences file, with a default of row 0 when nothing was
        // saved.
        SharedPreferences prefs= getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the scroll position and the player state.
     */
    private void saveListState() {
        // Runs on every pause and before a refresh. The playlist's state name and current index
        // are saved beside the scroll position.
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible, as in an empty list, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String playerState = playlist.state.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the app may modify the system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M the permission comes with installation, so the answer is always true
        // there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * On return from the system settings screen, continue the pending operation if the app may now write settings.
     * @param requestCode The request code for the request.
     * @param resultCode The result of the request.
     * @param data Optional data returned with the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If settings are writable on
        // return, the stored request goes on to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {

            // Returning from system settings screen
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the request code submitted when the app requests a permission.
     * @param requestCode The code passed in with requestPermissions().
     * @param permissions An array of the requested permissions.
     * @param grantResults An array of results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result carries no track position, so pendingTrackIndex supplies it. An empty
        // grantResults array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the answer, so a later result cannot replay an old
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded playlist is expanded again. A saved playlist is
        // reloaded if its file is at most DAY_IN_MILLIS (24 h) old. Any other status does nothing.
        if (playlistExpandable) {
            // Re-entering the screen resets the interstitial before the list is refreshed.
            AdHelper.resetInterstitial();
            PlaylistStatus playlistStatus = Podcast15102_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the current state of the activity.
     *
     * @param savedInstanceState Bundle in which to save the current state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only when a fetch was under way. onCreate treats a restored item as
        // an open track info request.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset of the dialog is captured only while the dialog is open;
        // otherwise the earlier value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh-related flags are stored so a recreated screen rebuilds the same menu and
        // progress state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restores the state of the app if previously saved.
     * @param savedInstanceState Bundle in which the previous state was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15102_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        String layoutPos = "none";
        return adChecker.isAdEnabled(this, layoutPos);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share option is forced onto the action bar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress requested earlier
        // is replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass adds its common items and decides the return value.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    /**
     * Shows the "go to current track" item only when the service is playing this playlist and has a current track.
     * @param menu The menu to be prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean hasGoto = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // The item is visible only when the service holds this playlist and that playlist
                // has a current index other than -1.
                int currentTrack = playlist.getCurrentIndex();
                if ((isCurrentPlaylist) && (currentTrack != -1)) {
                    hasGoto = true;
                }
            }
            gotoItem.setVisible(hasGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items; items not handled here go to the super class.
     * @param item The item selected in the menu.
     * @return True if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the track the service is on, with the playlist passed
            // through the manager's static slot. When there is no such track, a toast explains.
            case R.id.goto_current_track: {
                boolean launched = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if ((isCurrentPlaylist) && (trackIndex != -1)) {
                        Intent launchIntent = new Intent(this, Podcast15102_Episode.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast15102_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(launchIntent);
                        launched = true;
                    }
                }
                if (!launched) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            // The scroll position is saved before the expand request, so updateList can restore it
            // once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Podcast15102_activity_title);
                result = true;
                break;
            // The repeat options apply the mode without a toast. With no playlist they stay
            // unhandled and go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String messageText = "";
                // A service with a current track supplies the share text: its now-playing text,
                // unless empty or equal to the no_track string, followed by the item's address.
                // Otherwise the playlist's current item is described by buildTrackDescription.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    messageText = buildTrackDescription(playlist.getCurrentItem());
                }
                String shareText = (messageText.length() == 0)
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : messageText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        // Items handled here return true without asking the superclass.
        return ((result) || (super.onOptionsItemSelected(item)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so they survive the
        // process being killed while in the background.
        saveListState();
        configChanging = false;
    }

    /**
     * Cancel the track info task before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its callback does not post dialogs to a destroyed
        // activity; the references are dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Bind to the audio and cache services and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is reread each time the screen becomes visible, so a change made
        // in PodcastPreferences takes effect on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with BIND_AUTO_CREATE. It keeps running after unbinding
        // only if something else started it, as the play intents do.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it stays alive after onStop unbinds. If
        // it is still bound from before, only this screen's cache files are selected again.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload("Podcast15102_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so one onStart registers each receiver once.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Save the playlist if needed, unbind the services and unregister the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is saving or
        // expanding it.
        if (playlistExpandable && !Podcast15102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // An unfinished refresh is cancelled; its loop checks isCancelled between items and
        // onPostExecute ignores it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Flags are reset with the unbind so the next onStart binds again. A bind still pending, or
        // one whose service disconnected, is unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter stops querying the cache before the service is asked to save and then
        // unbound.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are released and the refresh progress hidden, so lazy lookups and the menu start
        // clean after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the cache status of the playlist's items in line with the files on storage and the player state.
     */
    final class CacheRefreshTask extends AsyncTask {
        // Taken on the UI thread when the task is made, since the screen replaces its playlist
        // and nulls its services (onStop, onDestroy) while the loop below may still run.
        private final Playlist playlist = Podcast15102.this.playlist;
        private final AudioCacheService audioCacheService = Podcast15102.this.audioCacheService;
        private final AudioService audioService = Podcast15102.this.audioService;

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The copies taken at construction are used throughout, so concurrent changes to the
            // activity's fields do not affect this run.
            Playlist currentPlaylist = playlist;
            boolean isUpdated = false;											// Was the cache status of any item changed?

            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // Storage availability decides whether cached files count as present, and a
                // mounted state decides whether queued downloads may be requested.
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean downloadAllowed = FileUtils.isExternalStorageMounted();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // playing one, so no row matches it as current.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = currentPlaylist.size();
                    for (int index = 0; (index < playlistLength) && !isCancelled(); ++index) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            String fileName = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(playingItem);		// Is the current track item the one the player is playing?
                            if (audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // Reconciliation rules: a retained entry whose file is gone loses
                                // retention. A downloaded entry is retained if its file exists,
                                // and otherwise falls back to NONE.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setRetained(fileName, false);
                                        isUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);		// If not, forget that it was in the cache
                                    }
                                    isUpdated = true;
                                }
                                CacheItem.CacheStatus trackStatus = cacheItem.status;
                                // Queued remote, non-live items get their download requested
                                // again. A row marked PLAYING or STREAMING that is not the
                                // service's current track is reset to STOPPED.
                                if (downloadAllowed && (trackStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.requestDownload(trackItem.uri, false);
                                    }
                                } else if (((trackStatus == CacheItem.CacheStatus.PLAYING) || (trackStatus == CacheItem.CacheStatus.STREAMING))
                                        && ((!isCurrentPlaylist) || (!isCurrentTrack))) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    isUpdated = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the row keeps
                            // its status and the loop moves on.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus playingStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(fileName, playingStatus);
                                isUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the stored-file reconciliation runs. Retained
                    // rows whose file exists, and rows not downloaded, are skipped with no change.
                    int playlistLength = currentPlaylist.size();
                    for (int index = 0; (index < playlistLength) && !isCancelled(); ++index) {
                        AudioItem trackItem = currentPlaylist.getItem(index);
                        if (trackItem != null) {
                            String fileName = trackItem.uri;
                            if (audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.retained) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                isUpdated = true;
                            }
                        }
                    }
                }
            }
            // True when any status or retention changed, so the UI thread knows the rows need
            // rebinding.
            return isUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean) result;
            // A cancelled task does not redraw. AsyncTask also calls onCancelled instead of
            // onPostExecute after a cancel that took effect.
            if (!isCancelled() && isUpdated && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Create the track info dialog and the progress dialog shown while the track info is fetched.
     * @param id An identifier for the dialog being created.
     * @return The dialog created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView, so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view. Closing the dialog either
            // way clears showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, closeClickListener).setOnCancelListener(cancelListener).create();
                break;
            }
            // An indeterminate progress dialog. Cancelling it cancels the fetch and removes the
            // dialog, so the next request builds a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    /**
     * Fill in the track info dialog, or start fetching the track info when the progress dialog is shown.
     *
     * @param id The identifier for the dialog being shown.
     * @param d The Dialog being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2: {						// Track Info dialog
                // Filled only while showingTrackInfo is true. The title falls back to
                // track_has_no_title, and each of the artist, album, year, statistics and
                // description sections is hidden (GONE) when its text is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView descText;
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }		// Shoutcast information
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; applied at once it could be lost.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {					// Get track metadata dialog
                // Three fetch paths: statistics for live streams, embedded tags for assets, and a
                // network metadata fetch for anything else. Each path ends by removing this dialog
                // and, when data arrives, showing dialog 2.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    // A live stream whose address matches lastBadHtml skips the network and goes
                    // straight to showTrackInfo with the shared empty statistics, which
                    // setTrackInfo treats as none.
                    if (audioItem.type.isLiveStream()) {			// Shoutcast statistics
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            ImageFetchTask.LoadListener statsListener = new ImageFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(ShoutcastStats stats) {
                                    showTrackInfo(audioItem, stats);
                                }

                                @Override
                                public void onError(String url, int responseCode) {
                                    // A failed request still opens the dialog, just without
                                    // statistics.
                                    showTrackInfo(audioItem, null);
                                }
                            };
                            ImageFetchTask fetchTask = new ImageFetchTask(statsListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, ShoutcastStats.empty());
                        }
                        break;
                    }
                    gettingTrackItem = audioItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result is replaced by an empty TrackInfo, so the dialog still
                            // opens with the item's own title and description.
                            final TrackInfo tags = (info != null) ? info : new TrackInfo();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // The tag title wins only when it is non-empty, and the
                                        // statistics section is emptied because these items have
                                        // none.
                                        trackInfoTitle = ((tags.title != null) && (tags.title.length() > 0)) ? tags.title : audioItem.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(metadataListener);
                        trackInfoTask = assetLoadTask;
                        try {
                            String streamUrl = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;	// asset folder support
                            // An asset path is prefixed by the playlist folder when one is set;
                            // for example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String url = ((folder != null) && (!"".equals(folder))) ? folder + "/" + streamUrl : streamUrl;
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetLoadTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    HtmlFetchTask streamMetadataTask = new HtmlFetchTask(metadataListener);
                    trackInfoTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[] { audioItem.uri });
                } else {
                    // With no item to fetch, for instance after a restore without one, the
                    // progress dialog is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets up the list, restores the saved state and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast15102_activity_title);

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; layoutManager is kept for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean hasTrackInfo;
        // A restored fetch item alone also counts as track info in progress. That makes the
        // playlist load below pass 0 as its maximum age.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the extra is absent, meaning no auto-play; updateList or onServiceConnected
            // consume the value.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Unless the manager is loading or expanding, an expandable playlist is loaded
        // asynchronously and the list fills in on PLAYLIST_LOADED. A non-expandable one is built
        // from the resource arrays right here and shown at once.
        if (!Podcast15102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15102_track_types, R.array.Podcast15102_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The file may be up to DAY_IN_MILLIS (24 h) old. 0 is passed instead when a track
                // info dialog is being restored.
                loadPlaylist((!showingTrackInfo && !hasTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast15102/podcast_playlist_1";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast15102_track_files,
                        R.array.Podcast15102_track_titles, R.array.Podcast15102_track_descriptions,
                        R.array.Podcast15102_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15102_Episode";

                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // While the manager is still loading or expanding, a fresh start only recomputes the
            // flags, and a recreated screen keeps its restored ones. The result broadcast arrives
            // later, and the progress is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15102_track_types, R.array.Podcast15102_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast15102_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
}
