/*
 * Shows a podcast episode list for one playlist and lets the user play, download, share or inspect
 * each episode, or set it as a ringtone, notification or alarm sound. The playlist is either built
 * straight from resource arrays in onCreate or, when those arrays need expanding, loaded or
 * expanded by a playlist manager service that answers with local broadcasts. onStart binds a
 * playback service and a cache service and registers four local broadcast receivers. onStop saves
 * the playlist, unbinds both services and unregisters all four receivers, so either service
 * reference can be null and its uses check for that first. Context-menu entries carry the action
 * as their group id and the track index as their item id, and track details are fetched by
 * background tasks whose callbacks fill shared trackInfo fields before a dialog shows them.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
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
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Implements the callback interfaces declared by EpisodeAdapter. updateAdapter hands this activity
 * to the adapter's constructor, and onItemClick and onCreateItemContextMenu both receive a track
 * index into playlist.
 */
public class Podcast15103 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ContextMenuCreator, EpisodeAdapter.ItemClickListener {
    //region Fields
    private static final int ID_MENU_PLAY = 15;
    /**
     * These action codes, together with ID_MENU_PLAY and the codes in the ringtone region, are
     * context-menu group ids. onCreateItemContextMenu adds each entry with the track index as its
     * item id, and onContextItemSelected switches on the group to pick the action, so every code
     * must stay distinct from the others and from GROUP_MENU_DETAILS (6).
     */
    private static final int ID_MENU_PAUSE = 16;
    private static final int ID_MENU_STOP = 17;
    private static final int ID_MENU_REWIND = 18;
    private static final int ID_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs. The onPrepareDialog of DIALOG_GETTING_TRACK_INFO starts the
     * background fetch behind a progress dialog, and DIALOG_TRACK_INFO shows the result once a
     * callback has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve twice: as the code passed to ActivityCompat.requestPermissions and as the
     * pending action kept in permissionCode, which checkStoragePermission and
     * onRequestPermissionsResult map to ringtone, notification or alarm.
     * MANAGE_WRITE_SETTINGS_REQUEST_CODE tags only the system write-settings screen, so
     * onActivityResult can resume the pending action; it must not equal any of 1 to 3.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so every instance shares it. When it is false, onCreateItemContextMenu leaves out
     * both download entries, while cancel and stream can still appear.
     */
    static private boolean downloadEnabled = true;
    private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

    /**
     * Theme id used to look up the app name for the fallback share text. -1 means not yet
     * resolved, and onCreate resolves it once through AppUtils.
     */
    int themeId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options-menu refresh item. It is null before the menu exists and when the menu was built
     * without it, and startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    /**
     * The one cache-refresh task in flight. Each place that starts a new one cancels the previous
     * one first, and onStop cancels it so that its onPostExecute sees isCancelled and skips the
     * redraw.
     */
    private CacheRefreshTask refreshTask;

    /**
     * Remembers a refresh animation that was requested before refreshItem existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and onCreateOptionsMenu removes the refresh item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo or FetchTrackInfoCallback opens the info dialog until the
     * dialog's OK button or its cancel clears it. It is saved so a recreated screen knows the
     * dialog was up, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's content view, inflated by onCreateDialog. onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The screen's playlist, null until it is built or loaded. It is replaced by the service's own
     * instance when that one matches on connect, and by the manager's playlist on load or expand,
     * so a reference taken before those events may point at a discarded object.
     */
    private Playlist playlist;
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * The bound cache service, null until cacheConnection connects and again after onStop or a
     * disconnect. cacheBindRequested is set as soon as bindService is called and cacheServiceBound
     * only when the connection arrives; together they stop onStart from binding twice.
     */
    private AudioCacheService audioCache;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily by setStatusText and dropped in onStop and playTrack, so the next call
     * finds the view again. statusText keeps the last text even when no view is found, and it is
     * saved and restored with the instance state.
     */
    private TextView trackTitleView;
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * chooses between building the playlist in onCreate and the load, save and expand round trips
     * through the manager service.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready;
     * onServiceConnected and updateAdapter each consume it. onCreate always resets it to false.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1 for none. Whichever of onServiceConnected or
     * updateAdapter first finds both the playlist and the service present consumes it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    //endregion

    // region Activity Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One local broadcast manager; onStart registers all four receivers on it and onStop
        // unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast15103_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        // loadingState becomes true when the saved state shows that the info dialog was open or
        // that a details fetch was pending, and it feeds the max-age choice for the saved playlist
        // below.
        boolean loadingState;
        if (savedInstanceState != null) {
            loadingState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadingState;

            // These keys must match those written in onSaveInstanceState. A missing key gives null
            // for the strings and the parcelable, false for the booleans and 0 for the scroll
            // offset.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                loadingState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingState = false;
        }

        // A missing autoplay extra leaves autoPlayTrack at -1, so nothing starts by itself.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
            intent.getBooleanExtra(FromNotificationKey, false);
        }

        autoStartPending = false;
        // When the manager is not already loading or expanding, this instance decides how to get
        // the playlist. Otherwise an earlier request is still running, and its result is handled
        // by PlaylistManagerReceiver once onStart registers it.
        if (!Podcast15103_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15103_track_types, R.array.Podcast15103_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old. When the track info
                // dialog was showing, or a fetch for it was pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !loadingState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same id, modes and episode screen that expandPlaylist uses, so the list
                // shows without waiting for the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast15103/podcast_playlist_2";
                Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Podcast15103_track_files, R.array.Podcast15103_track_titles, R.array.Podcast15103_track_descriptions, R.array.Podcast15103_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15103_Episode";
                playlist = trackBuilder.build();
                // onCreate runs before onStart binds the cache service, so on first creation the
                // adapter starts without a cache listener until cacheConnection attaches one.
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, the expandable flag is recomputed, and the same value
                // decides whether the menu shows refresh. With saved state, both come from the
                // bundle read above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15103_track_types, R.array.Podcast15103_track_files);
            }

            // refreshItem is still null this early, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Podcast15103_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending track-details fetch and forgets its item and the service reference;
        // onStop has already unbound the service.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On the way back from being stopped, an expandable playlist is refreshed from the
        // manager's recorded status. EXPANDED starts a new expansion, SAVED reloads the saved file
        // if it is at most a day old, and any other status leaves the current list as it is.
        if (playlistExpandable) {
            AdHelper.resetInterstitial();

            PlaylistStatus status = Podcast15103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If the permission is now granted and a
        // ringtone action is pending, the flow goes on to the storage check with the same request
        // code and track; otherwise the pending action is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionCode != -1 && permissionTrack != -1)
                    checkStoragePermission(permissionCode, permissionTrack);

            } else {
                permissionCode = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the playback service once per start. bindRequested stays true until onStop
        // unbinds, so a second onStart before that does not bind again, and the extra passes the
        // same player type 2 that this screen assigns to audioService.playerType.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it, and BIND_IMPORTANT raises its priority while it is bound.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCache != null) {
            audioCache.selectCache("audio_cache.dat");
            audioCache.preload("Podcast15103_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so registrations never stack across start and stop cycles.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receives the manager's answers to loadPlaylist, savePlaylist and expandPlaylist.
        if (managerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null)
                broadcastManager.registerReceiver(managerReceiver, filter);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected final void updateProgress(int progress, int secondaryProgress) {
        if (progress != -1)
            lastValue = progress;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, with the playlist's state and current track, so
        // restoreScrollPosition can return to the same row after a stop or a recreation.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding; an expansion
        // started by expandPlaylist carries SAVE_AFTER_EXPANDING and saves its own result.
        if (playlistExpandable && !Podcast15103_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling here means the task's onPostExecute sees isCancelled and skips its redraw.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound as well.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Cleared before audioCache is nulled below; cacheConnection attaches the listener again
        // on the next connect.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheListener(null);

        // The save is requested while audioCache still holds the bound service, before the unbind
        // below clears the reference.
        AudioCacheService.requestSave(this, audioCache);
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }

        // setStatusText looks trackTitleView up again when it is next needed. seekBar stays null
        // until something assigns it, and the position broadcast and progressUpdater skip their
        // updates while it is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is written only while a fetch is running; onCreate treats its
        // presence as a loading state.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while the dialog shows. When the
        // dialog is closed no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the transport and indicator buttons. Each action that talks to the service does
        // nothing while the service is not yet connected.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the whole playlist to the service and asks it to start at the playlist's
        // current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getString(R.string.Podcast15103_activity_title);
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the screen's playlist index moves and the rows are redrawn to show
            // the new selection, with nothing played.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The same as previous, except that the local move uses the MANUAL advance mode.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // The next mode follows the one in use: the screen's playlist's, else the service's
            // (setRepeatMode writes both).
            Playlist repeatPlaylist = playlist != null ? playlist : (audioService != null ? audioService.getPlaylist() : null);
            Playlist.RepeatMode repeatMode = repeatPlaylist != null && repeatPlaylist.repeatMode != null ? repeatPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for the new mode.
            // A null mode counts as OFF, so the first tap on a fresh playlist gives ONE_TRACK and
            // the message for repeating the current song.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15103_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show when the shared static checker allows them under the key "none".
        return adChecker.isAdEnabled(this, "none");
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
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

    @Override
    public final void onItemClick(int track) {
        // Negative indexes, such as a row with no position, are ignored.
        if (track < 0)
            return;

        Intent intent = new Intent(this, Podcast15103_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);

        // The playlist is stored as the manager's current playlist before the episode screen is
        // launched with FLAG_ACTIVITY_CLEAR_TOP.
        Podcast15103_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is handed to the interstitial helper as an ActivityStarter instead of being
        // started directly.
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;
        // When sharing is on, the share item is forced into the action bar with its icon;
        // otherwise the item is removed.
        if (showShareMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Once the item exists, a
        // refresh animation requested earlier through startProgressWhenReady is started on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final menu and the return value come from the base class's common menu setup.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the go-to-current-track item only when the service holds this playlist and the
        // playlist has a current index. onServiceConnected and the manager receiver invalidate the
        // menu so that this runs again.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean current = playlist.matches(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (current && track != -1)
                    enabled = true;
            }

            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. The repeat entries count as
        // handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track after storing the playlist as the
            // manager's current playlist. Every other case falls through to the no-current-track
            // toast.
            case R.id.goto_current_track: {
                handled = true;
                if (playlist != null && audioService != null) {
                    boolean current = playlist.matches(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (current && track != -1) {
                        Intent intent = new Intent(this, Podcast15103_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);

                        Podcast15103_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences: {
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // The scroll position is saved before expanding, so that updateAdapter can restore the
            // same row when the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast15103_activity_title);
                break;

            // Text comes from the service's track when it has one: the listening_to text around
            // the now-playing title, then a space and the uri. For now playing "Ep 3" and uri
            // "ep3.mp3", that gives listening_to("Ep 3") + " ep3.mp3". Otherwise the playlist's
            // current item goes through buildShareText, and an empty result falls back to
            // listening_to with the app name.
            case R.id.share: {
                handled = true;
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0)
                            title += " ";

                        title += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildShareText(audioItem);
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The repeat entries pass a null message, so no toast shows, unlike the indicator
            // button in onClick.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set by
        // onCreateItemContextMenu. An id of -1 goes to the base class; each recognised group
        // returns true, and an unknown group is also handed to the base class.
        int track = item.getItemId();
        if (track != -1) {
            int groupId = item.getGroupId();
            // Each entry other than the details group is dispatched on its group; the details
            // group starts the track-info fetch instead.
            if (groupId != GROUP_MENU_DETAILS) {
                switch (groupId) {
                    case ID_MENU_SHARE:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(track);
                                if (audioItem != null) {
                                    String title = buildShareText(audioItem);
                                    if (title.length() == 0)
                                        title = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Setting a sound needs two grants in turn. First the write-settings
                    // permission, which on API 23 and later means a trip to the system screen,
                    // then storage. The request code and track are remembered so the flow can
                    // resume from either callback.
                    case ID_MENU_SET_AS_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings())
                                checkStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, track);
                            else
                                requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, track);
                        }
                        break;

                    case ID_MENU_SET_AS_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings())
                                checkStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, track);
                            else
                                requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, track);
                        }
                        break;

                    case ID_MENU_SET_AS_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings())
                                checkStoragePermission(ALARM_PERMISSION_REQUEST_CODE, track);
                            else
                                requestSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, track);
                        }
                        break;

                    // Only remote, non-live items can be downloaded. The PendingIntent plays the
                    // track once the file is in the cache, and a fresh request code keeps it from
                    // being merged with the one for another download.
                    case ID_MENU_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // IdGenerator gives each download its own request code, so that
                                // with flags 0 a new PendingIntent is not matched to an older one.
                                int requestCode = IdGenerator.nextId();
                                PendingIntent onSuccess = createPlayPendingIntent(this, playlist, track, audioItem.title, requestCode);
                                if (onSuccess != null) {
                                    // A bound cache is called directly. Without one, the cache
                                    // service is started with a DOWNLOAD intent that carries the
                                    // same uri, autoplay flag and play PendingIntent.
                                    if (audioCache != null) {
                                        audioCache.downloadFile(audioItem.uri, false, true, onSuccess);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", onSuccess);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getString(R.string.Podcast15103_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // The same as download-and-play but with AUTOPLAY false and no PendingIntent;
                    // the unbound path again goes through a started DOWNLOAD intent.
                    case ID_MENU_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCache != null) {
                                    audioCache.requestDownload(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache; without it the entry does nothing.
                    case ID_MENU_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCache != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null)
                                audioCache.cancelDownload(audioItem.uri);
                        }
                        break;

                    // Stream and play share playTrack, which resumes from the cached progress when
                    // there is one.
                    case ID_MENU_STREAM:
                    case ID_MENU_PLAY:
                        playTrack(track);
                        getEventName();
                        getString(R.string.Podcast15103_activity_title);
                        break;

                    // Pause and stop act only when the chosen track is the service's current one
                    // on this playlist. The playlist is marked active before the action is sent.
                    case ID_MENU_PAUSE:
                        if (audioService != null && playlist != null) {
                            boolean current = playlist.matches(audioService.getPlaylist());
                            if (current && playlist.isCurrentIndex(track)) {
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case ID_MENU_STOP:
                        if (audioService != null && playlist != null) {
                            boolean current = playlist.matches(audioService.getPlaylist());
                            if (current && playlist.isCurrentIndex(track)) {
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // For the service's current track, the player seeks to 0 and the cached
                    // progress is reset. For any other track only the cached progress is reset,
                    // which needs a bound cache. The rows are redrawn only if one of these
                    // happened.
                    case ID_MENU_REWIND:
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            boolean current = playlist.matches(audioService.getPlaylist());
                            if (current && playlist.isCurrentIndex(track)) {
                                audioService.playerType = 2;
                                audioService.setPlaylistActive(true);
                                audioService.seekTo(0);
                                if (audioCache != null)
                                    audioCache.setProgress(playlist.getUri(track), 0);

                                rewound = true;
                            } else if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(track), 0);
                                rewound = true;
                            }

                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    // Deletes the cached copy through the bound cache, or through a started DELETE
                    // intent when the cache is not bound.
                    case ID_MENU_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                if (audioCache != null) {
                                    audioCache.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Builds the entries for one valid track. Every playback and cache entry needs a bound
        // cache, while share depends only on shareEnabled.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache, only the header and the share entry appear.
            if (audioCache != null) {
                boolean isCurrentTrack;
                // Remote items not yet stored in the cache get download, cancel and stream choices
                // from their cache status. Local files and stored items take the else branch, with
                // play, pause and stop choices driven by the playlist's state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCache.isStored(audioItem.uri)) {
                    CacheItem.CacheStatus status;
                    if (downloadEnabled) {
                        // Example: status NONE gives download-and-play, download and stream.
                        // STREAMING gives only download, because download-and-play and stream are
                        // both excluded for it. DOWNLOADING gives cancel and no download or stream
                        // entry.
                        boolean download = audioCache != null && (status = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;

                        if (download) {
                            if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(ID_MENU_DOWNLOAD_AND_PLAY, track, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(ID_MENU_DOWNLOAD, track, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCache != null && audioCache.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading)
                        menu.add(ID_MENU_CANCEL_DOWNLOAD, track, 0, R.string.audio_context_menu_cancel_download);

                    // Stream is offered for statuses other than STREAMING, DOWNLOADING, DOWNLOADED
                    // and PLAYING, so a QUEUED item can still be streamed.
                    boolean stream = audioCache != null && (status = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;

                    if (stream) {
                        menu.add(ID_MENU_STREAM, track, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs this track to be the service's current one on this playlist and
                    // the service to be playing. Stop also needs it to be playing or paused.
                    isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(ID_MENU_PAUSE, track, 0, R.string.audio_context_menu_pause);

                    // Rewind follows the live position for the current track, and the cached
                    // progress for any other track.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ID_MENU_STOP, track, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(ID_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);

                    } else if (audioCache.getProgress(audioItem.uri) > 0) {
                        menu.add(ID_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // Uses playlist.state, which syncPlaylistWithService copies from the service.
                    // Play is offered unless this is the current track and it is Playing; pause
                    // for Playing or Preparing; stop unless Stopped.
                    isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                        menu.add(ID_MENU_PLAY, track, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(ID_MENU_PAUSE, track, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(ID_MENU_STOP, track, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(ID_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);

                    } else if (audioCache.getProgress(audioItem.uri) > 0) {
                        menu.add(ID_MENU_REWIND, track, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a stored copy of the item.
                    if (audioItem != null && audioCache.isStored(audioItem.uri))
                        menu.add(ID_MENU_DELETE, track, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added last, for any valid track, whenever sharing is enabled.
            if (shareEnabled)
                menu.add(ID_MENU_SHARE, track, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The info dialog is inflated once and reused by the managed-dialog machinery. OK and
            // cancel both clear showingTrackInfo, which stops onPrepareDialog from filling the
            // view.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog shows while the fetch runs; cancelling it stops the
            // fetch.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel only acts while a fetch task exists. removeDialog discards
                        // the dialog, so the next showDialog builds a new one and runs
                        // onPrepareDialog, which starts a new fetch.
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on each showDialog. For the info dialog it copies the trackInfo
        // fields into the view, and for the progress dialog it starts a fetch.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the no-title string instead.
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text. All three show when the
                // field is non-empty and all three are set to GONE otherwise, so an empty album,
                // for example, leaves no blank section behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset applies only when a description is shown, since
                        // the description is the only field that is followed by this restore.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has laid out the new text;
                            // scrolling at once would act on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by item type. A live stream asks for its server stats; an asset is
            // read from its file descriptor; anything else is fetched by uri.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals lastHtml skips the network and opens the info
                    // dialog at once with empty stats.
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        final Podcast15103.StatsCallback callback = new StatsCallback(this, audioItem);
                        ImageFetchTask task = new ImageFetchTask(callback);
                        fetchTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // showTrackInfo clears the fetch fields and posts the dialog swap to the
                        // UI handler.
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }

                } else {
                    gettingTrackInfoItem = audioItem;
                    final Podcast15103.FetchTrackInfoCallback callback = new FetchTrackInfoCallback(this, audioItem);
                    // An asset path is prefixed with the playlist's folder when there is one. For
                    // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        fetchTask = task;
                        AssetManager assetManager = getAssets();
                        try {
                            String assetPath = audioItem.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                assetPath = playlist.folder + "/" + assetPath;

                            task.execute(assetManager.openFd(assetPath));

                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog shows with only the item's own title and description.
                            e.printStackTrace();
                            fetchTask = null;
                            gettingTrackInfoItem = null;
                            // Posting defers the removal until the current showDialog call, which
                            // is running this prepare, has returned.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, ShoutcastStats.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Any other item is fetched by uri, and FetchTrackInfoCallback reports the
                        // result.
                        final HtmlFetchTask task = new HtmlFetchTask(callback);
                        fetchTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is removed after this prepare returns
                // and an error toast shows.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast15103.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    // endregion

    // region Menu Methods
    private static final int GROUP_MENU_DETAILS = 6;
    private boolean showShareMenu = true;
    //endregion

    // region Service Communication Methods
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification and alarm actions in onContextItemSelected;
     * shareEnabled gates both the share entry and its action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Created on the thread that builds the activity, the UI thread, so posted runnables run
     * there.
     */
    private final Handler uiHandler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    // Service Connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a weak reference. serviceBound is set even if
            // that reference has already been cleared.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one. A service
                // holding a matching playlist keeps its instance, which the screen adopts so that
                // both share the same current index and state.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                } else {
                    // A non-matching service playlist is left alone, and this screen stays
                    // inactive for broadcasts until the user plays something.
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }

                // A new cache refresh runs against the newly connected service, replacing one that
                // may have started without it.
                if (refreshTask != null)
                    refreshTask.cancel(true);
                refreshTask = new CacheRefreshTask();
                if (refreshTask != null)
                    refreshTask.execute();

                // An explicit autoplay track takes precedence over a pending start of track 0, and
                // both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The menu is rebuilt so that the go-to-current-track item picks up the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService and bindRequested stay set, so onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file and preloads this screen's own file. A LOADED
            // broadcast for either name triggers another refresh in AudioCacheServiceReceiver.
            audioCache.selectCache("audio_cache.dat");
            audioCache.preload("Podcast15103_cache.dat");
            // If the service is already playing a matching playlist, it is marked active again now
            // that the cache is available.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                audioService.setPlaylistActive(true);

            // The adapter gets the cache as its listener here, since at first creation the cache
            // was not yet bound.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheListener(audioCache);

            if (refreshTask != null)
                refreshTask.cancel(true);
            refreshTask = new CacheRefreshTask();
            if (refreshTask != null)
                refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCache = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheListener(null);
        }
    };

    private boolean isCurrentPlaylistActive() {
        // True only when the service is connected, a playlist exists and the service's playlist
        // matches it; broadcasts and the prev and next buttons depend on this.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    protected void playTrack(int track) {
        // The local index moves first, so the playlist handed to the service already points at the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The item is looked up through the adapter, so nothing plays before updateAdapter has
        // created it.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(track);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", track);

            // A cached progress of 0 or more is passed as SEEK_TO, so playback resumes where the
            // track was left.
            if (audioCache != null) {
                int progress = audioCache.getProgress(audioItem.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", progress);
            }

            startService(intent);

            // Force refresh for title
            trackTitleView = null;

            // The play intent also serves for a rebind when the service connection has dropped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setStatusText(String text) {
        // The text is kept even when no view exists yet, so it can be saved and shown later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    // Audio Service Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isCurrentPlaylistActive())
                return;

            // A state change redraws all rows so that their play indicators follow the service.
            if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; while it is null, the time text is not
                // touched either.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }

            } else if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if (!"com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
                // The error message replaces the status text when the broadcast carries one.
                String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }
    // endregion

    // region Set As Ringtone Section
    private static final int ID_MENU_SET_AS_RINGTONE = 1;
    private static final int ID_MENU_SET_AS_NOTIFICATION = 2;
    private static final int ID_MENU_SET_AS_ALARM = 3;
    private static final int ID_MENU_SHARE = 4;
    private static final int ID_MENU_DOWNLOAD = 12;
    private static final int ID_MENU_STREAM = 14;
    private static final int ID_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_MENU_CANCEL_DOWNLOAD = 13;

    /**
     * Intent extra names read in onCreate; the autoplay key selects a track index to start.
     */
    private static final String FromNotificationKey = "fromNotification";
    private static final String AutoPlayTrackKey = "AutoPlayTrack";

    private void checkStoragePermission(int requestCode, int track) {
        // The pending code and track are recorded first, because onRequestPermissionsResult
        // receives only the code and must look up the track here.
        permissionCode = requestCode;
        permissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the dialog is shown first and the request is made
            // only on its positive button; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons. Positive requests the
                                // permission with the stored code, and negative or any other
                                // button clears the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionCode = -1;
                                        permissionTrack = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast15103.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionCode);
                                        break;

                                    default:
                                        permissionCode = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionCode = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                // The storage permission is requested with the caller's code;
                // onRequestPermissionsResult maps it back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already granted, so the sound is set at once. For example, code 2 sets the track as
            // the notification sound.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The pending action is cleared after an immediate grant, as it is in the result
            // callback.
            permissionCode = -1;
            permissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant counts only when the results are not empty and the first one is granted. An
        // empty array, which Android gives for an interrupted request, sets nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared whatever the outcome, including for codes passed to the
        // base class.
        permissionCode = -1;
        permissionTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use one listener, which tells them apart by its which argument; the cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 in both fields means no ringtone action is pending.
     */
    private int permissionCode = -1;
    private int permissionTrack = -1;

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestSettingsPermission(final int requestCode, int track) {
        // The action is remembered before the dialog opens, so onActivityResult can continue it
        // after the system screen returns.
        permissionCode = requestCode;
        permissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package, and the
                                // result comes back to onActivityResult with code 50.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app507460"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionCode = -1;
                                permissionTrack = -1;
                                break;

                            default:
                                permissionCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionCode = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private void setRingtone(int track, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and phone hardware for ringtones. Each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;

                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without a voice radio cannot take a ringtone, though
                        // notification and alarm sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work is done by SetRingtoneService with the item, the playlist folder
                    // and the type; its results arrive as broadcasts for SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three types that the permission flow sends are expected here, and any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Ringtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    // endregion

    // region Private Members
    private SeekBar seekBar;
    private TextView currentTimeText;
    private boolean blinkOn = false;
    /**
     * Reads the service position into the seek bar and the clock text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means no position, so the bar receives -1 and the clock shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Reposts itself every 1000 ms on the seek bar's queue only while the service is
                // playing, so the updates stop on their own when playback pauses or stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each tick flips the clock text between visible and invisible, and does nothing while the
     * view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * One toast is reused by showInfoText.
     */
    private Toast toast = null;
    private int posX = -536870913;
    private int posY = -536870913;
    private int lastValue;

    protected void savePlaylist() {
        // The save goes through the manager service with this screen's playlist file name.
        Intent intent = new Intent(PlaylistManagerServiceActionSave, null, this, Podcast15103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", "Podcast15103_playlist.json");
        // The playlist is stored as the manager's current playlist before the SAVE action is sent.
        Podcast15103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        // Flags 0 return an existing PendingIntent whose request code and intent match, so callers
        // pass a fresh IdGenerator id to get a separate one.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, track, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
        // The PLAY intent carries the track, player type 2, the playlist id when there is a
        // playlist, the manager's action prefix and a non-empty title.
        Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_MANAGER_PREFIX", Podcast15103_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TITLE", title);

        // A nested PendingIntent lets the receiver ask the manager to load this screen's saved
        // playlist file, with its own fresh request code.
        Intent loadIntent = Podcast15103_PlaylistManager.createLoadIntent(context, "Podcast15103_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    private String buildShareText(AudioItem audioItem) {
        // Builds the listening_to text for one item. With a null item the text wraps an empty
        // string.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // A missing title falls back to the uri alone, without the artist, album and year
            // part.
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                    title = audioItem.uri;
                else
                    title = "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Ep 1", artist "Ann", album "Show" and no year give "Ep 1 (Ann,
                // Show) ep1.mp3" for uri "ep1.mp3". A year is parsed with DateParser and shown as
                // an abbreviated date.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                title += audioItem.uri;
            }
        }

        // The result is always wrapped in listening_to, so it is never empty for callers.
        title = getString(R.string.listening_to, title);

        return title;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
        // The fetch fields are cleared at once, and the UI work is posted so that it also runs on
        // the UI thread when a background callback calls this.
        fetchTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            // Removes the progress dialog first, then sets every trackInfo field and only then
            // shows the info dialog, whose prepare reads those fields.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stats other than the one ShoutcastStats.empty() returns, compared by
                    // reference, add the song title under a blank line and a block of server
                    // lines. For item "Radio One" and song "Live Set", the title becomes "Radio
                    // One", an empty line and "Live Set". A serverStatus of 0 gives the offline
                    // line.
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle() : audioItem.title;
                        trackInfoShoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no tags, so artist, album and year are cleared and their dialog
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMessage) {
        // The service and the screen's playlist are updated separately, since they can be
        // different instances.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // The mode is stored by enum name under REPEAT_MODE with commit(), which writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app507460.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options menu keeps quiet.
        if (infoMessage != null && infoMessage.length() > 0)
            showInfoText(infoMessage);
    }

    private void showInfoText(String text) {
        if (text == null || text.length() <= 0)
            return;

        // Reusing one Toast means a new message replaces the text of the one already made rather
        // than creating another.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateAdapter() {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null)
            return;

        // The first call creates the adapter, possibly without a cache. Later calls swap in the
        // new playlist and attach the cache when it is bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast15103));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null)
                    adapter.setCacheListener(audioCache);
            }
        }

        // The saved row is restored each time the list content changes, such as after a refresh.
        restoreScrollPosition();
        // Autoplay runs here only when both the playlist and the service exist; otherwise
        // onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this playlist
                // gives false || (true && false) = false, so nothing plays, yet autoPlayTrack is
                // still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Without an explicit track and with no pending start, the method ends here and
                // leaves autoStartPending untouched.
                if (!autoStartPending)
                    return;

                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active)
                    playTrack(0);
            }

            autoStartPending = false;
        }
    }

    private void restoreScrollPosition() {
        // Reads the row saved by saveScrollPosition, defaulting to the first row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Uses the first completely visible row, so a partly hidden top row is not restored.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means that no row is fully visible, such as in an empty list, and 0 is stored
            // instead.
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playlist's state name and current index are saved with the row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean cachedFileExists(AudioCacheService cache, String filename) {
        // True only for a non-empty file name whose path in the cache exists on disk.
        return cache != null && filename != null && filename.length() > 0 && new File(cache.getFilePath(filename)).exists();
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without voice.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise it records the
        // request so that onCreateOptionsMenu can start it.
        boolean animate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            animate = false;
        }

        startProgressWhenReady = animate;
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh item and clears any recorded request, so a later menu build does
        // not start it again.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent(PlaylistManagerServiceActionLoad, null, this, Podcast15103_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", "Podcast15103_playlist.json");
        // A saved file older than this age is not used; onCreate passes 0 when the info dialog or
        // a fetch was pending.
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent.
        Intent intent = new Intent(PlaylistManagerServiceActionExpand, null, getApplicationContext(), Podcast15103_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast15103/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15103_Episode";
        // A template playlist with the id, modes and episode screen is stored as the manager's
        // current playlist, and the manager fills it from the resource arrays named in the extras.
        Podcast15103_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15103_track_files);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15103_track_titles);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15103_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15103_track_types);

        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", "Podcast15103_playlist.json");
        // The manager saves the expanded playlist itself, which is why onStop skips its own save
        // while an expansion is running.
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }
    // endregion

    // region Cache Refresh Task
    final class CacheRefreshTask extends AsyncTask<Void, Boolean, Boolean> {
        // Taken on the UI thread when the task is made, since the screen replaces its playlist
        // and nulls its services (onStop, onDestroy) while the loop below may still run.
        private final Playlist playlist = Podcast15103.this.playlist;
        private final AudioCacheService audioCache = Podcast15103.this.audioCache;
        private final AudioService audioService = Podcast15103.this.audioService;

        /**
         * Brings cache records into line with the files on disk and with the service. This runs
         * off the UI thread on the references taken above, and it checks isCancelled() before
         * each item.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // true when any record changed, which makes onPostExecute redraw the rows.
            boolean modified = false;
            Playlist currentPlaylist = playlist;
            // Without a playlist or a cache there is nothing to compare, and the result is false.
            if (currentPlaylist != null && audioCache != null) {
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageMounted = FileUtils.isExternalStorageMounted();
                // With a service, statuses are also brought in line with playback; without one,
                // only the file checks run.
                if (audioService != null) {
                    boolean playlistActive = currentPlaylist.matches(audioService.getPlaylist());
                    // The service's current item counts only when the service is playing this
                    // playlist; otherwise the empty item stands in for it.
                    AudioItem currentTrack = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = currentPlaylist.size();
                    int itemIndex = 0;

                    // The size is taken once, and the loop stops early when the task is cancelled.
                    while (itemIndex < playlistSize && !isCancelled()) {
                        final AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean trackActive = audioItem.isSameAs(currentTrack);
                            if (audioCache.isTracked(filePath)) {
                                CacheItem cacheItem = audioCache.getItem(filePath);
                                // Example: a retained record whose file is gone loses retained. A
                                // DOWNLOADED record that is not retained becomes retained when its
                                // file exists, and drops to NONE when it does not. Files count as
                                // missing while external storage is unavailable.
                                if (cacheItem.retained) {
                                    boolean fileExists = storageAvailable && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setRetained(filePath, false);
                                        modified = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setRetained(filePath, true);
                                    } else {
                                        audioCache.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }

                                // The status is read from the record fetched before the changes
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are requested again, only while storage is
                                // mounted and only for remote, non-live items.
                                if (storageMounted && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCache.requestDownload(audioItem.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A record left PLAYING or STREAMING is set to STOPPED unless
                                    // it is the service's current track on this playlist.
                                    if (!playlistActive || !trackActive) {
                                        audioCache.setStatus(filePath, CacheItem.CacheStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's record is then written from the live state.
                            // Playing gives STREAMING or PLAYING, depending on isStreaming; paused
                            // gives PAUSED; any other state leaves the record unchanged.
                            if (playlistActive && trackActive) {
                                CacheItem.CacheStatus state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    audioCache.setStatus(filePath, state);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheStatus.PAUSED;
                                    audioCache.setStatus(filePath, state);
                                    modified = true;
                                }
                            }
                        }

                        ++itemIndex;
                    }

                } else {
                    // Without a service, only the retained and DOWNLOADED checks against the files
                    // run; statuses are not touched.
                    modified = false;
                    int playlistSize = currentPlaylist.size();

                    for(int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); ++itemIndex) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (audioCache.isTracked(filePath)) {
                                CacheItem cacheItem = audioCache.getItem(filePath);
                                boolean fileExists;
                                if (cacheItem.retained) {
                                    fileExists = storageAvailable && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setRetained(filePath, false);
                                        modified = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = storageAvailable && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setRetained(filePath, true);
                                    } else {
                                        audioCache.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or one with no changes skips the redraw.
            if (!isCancelled() && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    // endregion

    // region Playlist Manager Service Methods
    private PlaylistManagerReceiver managerReceiver;

    /**
     * Action names for the manager service; the replies use the matching broadcast names
     * registered in onStart.
     */
    final static String PlaylistManagerServiceActionSave = "com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.action.SAVE";
    final static String PlaylistManagerServiceActionLoad = "com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.action.LOAD";
    final static String PlaylistManagerServiceActionExpand = "com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.action.EXPAND";

    // Playlist Manager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies on the UI thread: a loaded or expanded playlist replaces
         * the screen's, a failed load starts an expansion, and an expansion error stops the
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handToService is decided before the playlist is replaced. It is false with no
                // service, or when the service holds a playlist that does not match the old screen
                // playlist.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    handToService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's result is read from its static current playlist. Repeat is forced
                // to OFF and shuffle comes from getShuffleMode, and the field must hold the new
                // playlist before the service sync, the adapter update and the save that follow.
                Playlist current = Podcast15103_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A loaded playlist is written back through the manager, which an expanded one
                    // skips because the expansion already saved it.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a full expansion.
                expandPlaylist();

            } else if ("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a load, except for the save, and the refresh animation is
                // stopped afterwards.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    handToService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Podcast15103_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when no playlist came back, so the animation never stays on after an
                // expansion.
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev476632.app507460.Podcast15103.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // SAVED needs no action; only ERROR carries a status to inspect.
                    String statusString = intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which ends
                        // the refresh animation.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Keeps the track position of the service's playlist and hands the new playlist to the service.
        private void syncPlaylistWithService(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                // A service without a playlist simply receives the new one below.
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    // Call sites assign the field first, so the service holding this same instance
                    // needs only the state copy.
                    if (current != playlist) {
                        if (!current.matches(newPlaylist))
                            return;

                        // Example: the service's playlist has index 4, but the service is playing
                        // the episode that sits at index 6 of the new list. The item lookup, or
                        // else the uri lookup, yields 6, and only an index that isValidIndex
                        // accepts is applied to the new playlist.
                        int index = current.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1)
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                            } else {
                                index = -1;
                            }
                        }

                        // An index that fails isValidIndex leaves the new playlist's own current
                        // index in place.
                        if (newPlaylist.isValidIndex(index))
                            newPlaylist.setCurrentIndex(index);
                    }

                    // The playback state is copied so that the context menu can read it from the
                    // playlist.
                    newPlaylist.state = audioService.getState();
                }

                // Reached after the match check or when the service had no playlist; a service
                // playlist that does not match has already returned.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }
    }
    // endregion

    // region Audio Cache Methods
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Keeps the list in line with cache events: status changes and reloads redraw the rows, and
     * deletions and errors show toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change for any file redraws every row.
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else  if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);

            } else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast shows only for a uri that belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                        Toast.makeText(Podcast15103.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }

            } else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files that this screen selects restart the refresh; other
                // files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast15103_cache.dat"))) {
                    if (refreshTask != null)
                        refreshTask.cancel(true);
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null)
                        refreshTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
                // Shows the cache service's own message, skipped when it is empty.
                String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15103.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    // endregion

    volatile String lastHtml;
    /**
     * The item whose details are being fetched. It is non-null only while a fetch runs and is
     * saved as a parcelable across recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Scroll offset for the info dialog's description, set to 0 for each new dialog and restored
     * after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, cancelled by onDestroy and the progress dialog's cancel, and cleared when
     * a result arrives.
     */
    FetchTask fetchTask;
    /**
     * The texts that onPrepareDialog copies into the info dialog, all saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Receives stream stats through a weak reference, so a fetch that is still running does not
     * keep a destroyed activity reachable.
     */
    private class StatsCallback implements ImageFetchTask.LoadListener {
        WeakReference<Podcast15103> activityRef;
        AudioItem audioItem;

        public StatsCallback(Podcast15103 activity, AudioItem audioItem) {
            this.activityRef = new WeakReference<Podcast15103>(activity);
            this.audioItem = audioItem;
        }

        /**
         * Passes the stats straight to showTrackInfo, which posts the dialog swap to the UI
         * thread.
         */
        public void onLoaded(ShoutcastStats stats) {
            Podcast15103 activity = activityRef.get();
            if (activity != null)
                activity.showTrackInfo(audioItem, stats);
        }

        /**
         * Called with the failing url and response code; the info dialog still opens, with empty
         * stats.
         */
        public void onError(String url, int responseCode) {
            Podcast15103 activity = activityRef.get();
            if (activity != null) {
                // Only response codes -3 and -1 store the uri in lastHtml, so the stream is not
                // asked again.
                if (responseCode == -3 || responseCode == -1)
                    activity.lastHtml = url;
                activity.showTrackInfo(audioItem, ShoutcastStats.empty());
            }
        }
    }

    /**
     * Receives tag data for assets and ordinary uris, and holds the activity only weakly, as
     * StatsCallback does.
     */
    class FetchTrackInfoCallback implements TrackInfoListener {
        WeakReference<Podcast15103> activityRef;
        AudioItem audioItem;

        public FetchTrackInfoCallback(Podcast15103 activity, AudioItem audioItem) {
            this.activityRef = new WeakReference<Podcast15103>(activity);
            this.audioItem = audioItem;
        }

        public void onTrackInfo(TrackInfo info) {
            Podcast15103 activity = activityRef.get();
            if (activity != null) {
                // Dialog 3 is removed first, and dialog 2 is shown only after every track field
                // has been set. Without tags the fields are cleared.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.fetchTask = null;
                activity.gettingTrackInfoItem = null;
                activity.trackInfoTitle = audioItem.title;
                activity.trackInfoArtist = info != null ? info.artist : "";
                activity.trackInfoAlbum = info != null ? info.album : "";
                activity.trackInfoYear = info != null ? info.year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = audioItem.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml, the stream uri that
     * StatsCallback.onError records after some failures. Example: after a failure with code -1 for
     * "x", a new request for "x" returns false and the stats fetch is skipped; a null uri also
     * returns false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

}
