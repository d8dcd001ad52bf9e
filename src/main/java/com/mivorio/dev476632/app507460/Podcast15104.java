/*
 * Lists one podcast playlist's episodes and lets the user play, stream, download, rewind or delete
 * each one through the audio playback service and the audio cache service, both bound in onStart
 * and unbound in onStop. The playlist is built from resource arrays, or loaded and expanded by the
 * playlist manager service, which returns the result through a static shared slot and a local
 * broadcast handled by PlaylistManagerReceiver. Four local broadcast receivers keep the list in
 * step with the services, and CacheSyncTask checks cache entries against the files on storage and
 * the player state in the background. Long-pressing a row opens a context menu whose group ids
 * pick the action in onContextItemSelected. A track info dialog gathers stream statistics or file
 * tags through fetch tasks, and its fields are saved so it can be rebuilt after recreation.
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
 * List of items to play (audio player only)
 */
public class Podcast15104 extends MivorioActivity
        implements View.OnClickListener, EpisodeAdapter.ContextMenuCreator, EpisodeAdapter.ItemClickListener {
    /**
     * Shared by every instance; while true, the row context menu may offer the two download
     * entries (groups 11 and 12).
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker for all instances; shouldShowAds asks it with the key "none" each time it is
     * called.
     */
    private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();

    /**
     * Cache file preloaded into the cache service after the shared "audio_cache.dat" is selected;
     * a LOADED broadcast naming either file starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "Podcast15104_cache.dat";

    /**
     * File the playlist manager saves to and loads from; it goes into the save, load and expand
     * intents and into the load intent packed with every play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15104_playlist.json";

    /**
     * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) makes onPrepareDialog
     * start the fetch, and its result then opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share text uses it to
     * look up the app name.
     */
    int themeId = -1;

    /**
     * Yields "podcast_event" from the literal "Podcast".
     */
    private static String getEventLabel() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected final boolean isRootActivity() {
    	return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15104_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The result is recomputed on every call rather than cached, so changes seen by the
        // checker take effect on the next check.
        return adChecker.isAdEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void updateProgress(int progress, int secondaryProgress) {
        // -1 leaves the stored progress unchanged.
        if (progress != -1) {
            playbackProgress = progress;
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh the banner is reloaded into this layout's contentAdLayout
        // container.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist travels through the manager's static shared slot, not in the intent, so it is
     * set before the SAVE service start; the manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.action.SAVE", null,
                this, Podcast15104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast15104_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent for the cache service, which fires it once a download-and-play
     * finishes. PendingIntents with equal intents and the same request code are reused with their
     * old extras when flags are 0, so callers pass a fresh IdGenerator id to keep each track's
     * index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex,
                                                 String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, itemIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with player type 2, the track index, the playlist id
     * when a playlist is given, the manager prefix and a non-empty title. It also packs a pending
     * LOAD intent so the service can have the playlist manager read the playlist back from
     * PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15104_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TITLE", title);
        }

        // Pending intent that starts the playlist manager to load the playlist from file.
        Intent loadIntent = Podcast15104_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the "listening to" text for one track. A track with a title gives "title (album,
     * artist, date) uri", with only the parts present; for example title "Intro", no album, artist
     * "Ann" and no year gives "Intro (Ann) " followed by the uri. A track with no title but a uri
     * gives just the uri, and a null track or one with neither gives an empty insert.
     */
    private String buildShareText(AudioItem currentTrack) {
        String listeningTo = "";
        if (currentTrack != null) {
            if (currentTrack.title != null && currentTrack.title.length() > 0) {
                String trackTitle = currentTrack.title;
                String album = currentTrack.album;
                String artist = currentTrack.artist;
                String year = currentTrack.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The bracket is only opened when at least one of album, artist and year is
                // present, so a bare title becomes "title uri".
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            // The year string is parsed to a Date and shown as an abbreviated date
                            // by DateUtils, in the device's locale.
                            Date yearDate = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        trackTitle += artist;
                        if (haveYear) {
                            Date yearDate = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date yearDate = DateParser.parse(year);
                        trackTitle += DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }

                // The title is non-empty here, so a space always separates it from the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += currentTrack.uri;
                listeningTo = trackTitle;
            } else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                listeningTo = currentTrack.uri;
            }
        }
        // The text is wrapped in the listening_to format string; callers check the result's
        // length, which includes this wrapper.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Both are set in onCreate; the layout manager is also used to save and restore the first
     * fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Written only by updateProgress when the given progress is not -1.
     */
    private int playbackProgress;
    /**
     * Made once and reused by setRepeatMode, so quick taps replace the text in one toast instead
     * of queueing several.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * audioBound is true from onServiceConnected until a disconnect or unbind; audioBindRequested
     * is set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Same pair of flags for the cache service connection, with the same meaning as the audio
     * ones.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The sync now running, if any; startCacheSync replaces it and onStop cancels and clears it.
     */
    private Podcast15104.CacheSyncTask cacheSyncTask;

    private int trackPositionSaved = -536870913;
    private int trackDurationSaved = -536870913;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the audio service connects or when refreshAdapter runs with a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playing from track 0; the same places that handle autoPlayTrack clear it, and
     * autoPlayTrack takes precedence.
     */
    private boolean pendingAutoPlay;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    /**
     * The list's playlist. It is replaced by manager broadcasts and, on connection, by the
     * service's own object when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Local broadcast manager used to register and unregister the four receivers; set once in
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * True while the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
	 * then. It is saved across recreation.
	 */
	private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean progressPending;

    /**
     * Decides whether the playlist goes through the manager (load, expand, save in onStop and
     * status checks in onRestart) or is built straight from resources.
     */
    private boolean playlistExpandable;

	private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last status message shown in the title view; saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, saved and restored so a rotated dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the info dialog, saved in onSaveInstanceState so onPrepareDialog can refill
     * it after recreation; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * cleared when the fetch ends or is cancelled. It is saved as a parcelable so a fetch can
     * restart after recreation.
     */
    AudioItem pendingAudioItem;

    /**
     * Running fetch for the info dialog; it is cancelled when the progress dialog is cancelled or
     * in onDestroy.
     */
    FetchTask pendingFetchTask;
    /**
     * Uri of the last live stream whose statistics fetch returned the empty stats; isNewHtml uses
     * it to skip fetching that stream again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Refresh menu item, or null before the menu is built or when the item was removed; the start
     * and stop animation calls check it.
     */
    private MenuItem refreshItem;

    // Set true in onRetainCustomNonConfigurationInstance() and reset in onPause().
    private boolean configRetained;

    /**
     * Flags checked by the ringtone, notification and alarm groups (1 to 3) in
     * onContextItemSelected before any permission step.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * On connection, a non-empty service playlist that is the same playlist replaces the screen's,
     * so the list shows the service's current index and state. An empty or missing service
     * playlist is given the screen's playlist instead. After that a cache sync starts and any
     * pending auto-play is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference yields the AudioService; any
            // other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            usesSeekBar();

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different playlist is left alone: the
                // service keeps playing it and the screen keeps its own.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // From here both share one Playlist object, so index and state changes
                        // made by the service show in the list.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(isCacheEnabled());
                        isCacheEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(isCacheEnabled());
                }
                isCacheEnabled();
                startCacheSync();
                // autoPlayTrack wins over pendingAutoPlay, and both are cleared so the launch
                // request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The menu is rebuilt so onPrepareOptionsMenu can recompute whether goto_current_track
            // is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection, the cache service gets the shared and the screen's cache files, the adapter's
     * rows start listening to it, and a sync runs with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache is selected first and this screen's cache file is then preloaded;
            // onStart repeats both calls when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload(CACHE_FILENAME);
            isCacheEnabled();

            // A connected audio service that plays this playlist is kept in sync.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            // The adapter uses the cache service as listener to show each row's download status.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }

            // CacheSyncTask copies audioCacheService when it is built, so a task built before this
            // connection skipped its work; a new one is started now.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // All references to the cache service are dropped, including the adapter's listener,
            // so rows stop asking a gone service.
            cacheBound = false;
            audioCacheService = null;
            cacheListener = null;
            isCacheEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };

    /**
     * Before Android M there is no runtime write-settings check, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean writeOK = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOK = Settings.System.canWrite(this);
        }
        return writeOK;
    }

    /**
     * Phase of the blinking time display, flipped on each timeBlinker tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Each tick shows or hides the current-time view and flips the phase; nothing happens until
     * the view has been found.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows the service's position on the seek bar and time text. A position of -1 shows "0:00".
     * The runnable posts itself again after 1000 ms only while the service is playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast15104.this.progressUpdater, 1000L);
                    }
                    return;
                }
                usesSeekBar();
            }
        }
    };

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this screen's playlist, whether it is playing, paused or
        // stopped.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Created with the activity on the main thread; fetch callbacks post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    // Fixed settings of this player.
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    /**
     * Delegates to TimeFormatter for the seek-bar time text.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * An AsyncTask runs only once, so every sync builds a new task. The one before is cancelled.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A finished or cancelled AsyncTask cannot run again, so each sync uses a fresh task.
        cacheSyncTask = new Podcast15104.CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The message is stored so onSaveInstanceState can keep it. The view is looked up lazily;
     * playTrack and onStop clear the reference so the next call finds the current view.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as phone-capable; otherwise the device must report a phone
     * type other than NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Returns true unless the given uri is null or equals the last bad stream address (lastBadHtml).
     */
    private boolean isNewHtml(String uri) {
        boolean result = (uri != null);
        if (result && uri.equals(lastBadHtml)) {
            result = false;
        }
        return result;
    }

    /**
     * Action and track waiting on a permission dialog or the settings screen; requestCode 1, 2 or
     * 3 as for requestWriteStorageThenSet, and -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // requestCode: 1 ringtone, 2 notification, 3 alarm.
    private void requestWriteStorageThenSet(int requestCode, int trackIndex) {
        // Stored first, because the rationale dialog and the settings round trip finish this
        // action later from these fields.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the user either sees a rationale first or is asked at once;
        // the request code equals the action code so onRequestPermissionsResult can map it back.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action code is used as the request code, so
                                        // the result is handled as a ringtone, notification or
                                        // alarm request.
                                        ActivityCompat.requestPermissions(Podcast15104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already granted: the track is set at once and the pending fields are
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Always asks through a dialog first. OK opens the system page that grants this package
     * write-settings access, and its result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS; the pending fields stay set until then.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app507460"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Codes 1 to 3 mirror the ringtone, notification and alarm actions. An empty grantResults, as
     * from an interrupted request, counts as denied. The pending fields are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex= -1;
    }

    /**
     * Back from the settings page the check is redone. For example, choosing notification for
     * track 4 without write access runs requestWriteSettingsThenSet(2, 4); once the page grants
     * access this calls requestWriteStorageThenSet(2, 4), which ends in setAsRingtone(4,
     * TYPE_NOTIFICATION).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestWriteStorageThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Before the menu exists only the wish is recorded in progressPending; onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
        if (refreshItem == null) {
            progressPending = true;
        } else {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}

	/**
	 * Collapses the refresh item's action view if it exists and always clears the pending flag, so
	 * a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
	}

	/**
	 * May be called from fetch callbacks, so the dialog work is posted to the main-thread handler.
	 * The pending fields are cleared first so onSaveInstanceState no longer saves a finished
	 * fetch, and the scroll offset is reset so the new info opens at the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
        pendingFetchTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With no stats, or the empty stats object (compared by reference), the dialog shows only the
     * title and description. Otherwise the current song title is added after a blank line and a
     * five-line block is built: online or offline status, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastStats stats) {
        String shoutcast;
        if ((stats == null) || (stats == ShoutcastStats.empty())) {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + stats.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcast = getString((stats.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * trackIndex is a playlist position. The checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, and phone capability.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            // The checks that follow reject a missing playlist, an invalid index, a null item and
            // live streams, each with its own toast.
            if (playlist != null) {
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedAudioItem = playlist.getItem(trackIndex);
                }
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        svc.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast15104_PlaylistManager.class);

        // The manager gets an empty skeleton with this screen's id, manual expansion, no repeat
        // and the episode activity. It fills the tracks from the four resource arrays in the
        // extras, saves to PLAYLIST_FILENAME, and answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast15104/podcast_playlist_3";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15104_Episode";
        Podcast15104_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15104_track_files);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15104_track_titles);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15104_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15104_track_types);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the new playlist and
     * cache listener, then restores the saved scroll row. Auto-play runs only with a playlist and
     * a bound service, and only when the service is stopped, or paused on another playlist, so a
     * track paused in this playlist is not restarted. The auto-play request is used up even when
     * nothing plays.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15104));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListener(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Marks the track current, then plays it only when the adapter has the item and the service is
     * bound. Saved progress from the cache becomes SEEK_TO when it is 0 or more: a progress of 0
     * is sent and starts from the start, while -1 is left out.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", progress);
                }
            }
            // The play command goes through startService so the service keeps running after this
            // screen unbinds in onStop.
            startService(intent);
            // Cleared so the next status message looks the title view up again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent also binds it, and
            // onServiceConnected then syncs the playlist.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial. The playlist goes through
     * the manager's shared slot, and negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15104_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15104_PlaylistManager.setSharedPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the row
     * position, which onContextItemSelected reads back. Remote tracks not yet stored get download,
     * cancel and stream entries; local or stored tracks get play and delete. Both kinds get pause,
     * stop and rewind by player state, and share is added when enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // Remote, not a local file and not stored in the cache: the download and stream
                // branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isStored(audioItem.uri)) {
                    if (downloadsEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // Downloading is offered only when the status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also left out
                        // while the track is streaming.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service holds this playlist and the
                    // row is its current index; audioService is therefore non-null below whenever
                    // isCurrentTrack is true.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // The player state comes from the playlist's state, which
                    // syncPlaylistWithService copies from the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is shown for every track except the current one while it is playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current track in any state but Stopped,
                        // including paused and preparing.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete only appears when the cache holds the file.
                    if (audioItem != null && audioCacheService.isStored(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache service being bound.
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * position. Group 6 starts a track info fetch by opening the progress dialog, whose
     * onPrepareDialog does the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 act only when their flag is set; with write-settings access they go
        // straight to the storage step, otherwise the settings step runs first.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestWriteStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestWriteStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestWriteStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            // Shares the track's text from buildShareText, or the app name in listening_to when
            // that text is empty; a missing playlist or item gets an error toast instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = buildShareText(audioItem);
                            String textShare = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId))
                                    : listeningTo;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textShare);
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
            // Download and play, for remote tracks that are not live streams. A bound cache
            // service is called directly; otherwise a DOWNLOAD intent carries the uri, AUTOPLAY
            // true and the pending play intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A new request code keeps this pending play intent apart from earlier
                        // ones, which flags 0 would otherwise reuse with their old extras.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventLabel();
                            getString(R.string.Podcast15104_activity_title);
                        } else {
                            // An error toast shows only when no pending play intent was made.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same remote and non-live checks, with AUTOPLAY false when the
            // service has to be started.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share the same path: playTrack sends the index and leaves the choice
            // to the service.
            case 14:
            case 15:
                playTrack(itemId);
                getEventLabel();
                getString(R.string.Podcast15104_activity_title);
                break;
            // Pause and stop act only on the current track of the playlist the service holds, and
            // reassert player type 2 and the active flag before sending the command.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinding the current track seeks the service to 0 and clears its saved progress.
            // Other tracks only get their saved progress cleared, which needs the cache service.
            // The list is redrawn when something was rewound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Deletes the cached file directly when the cache service is bound, or with a DELETE
            // intent otherwise; the DELETED broadcast then shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Handles the transport buttons. Play sends the current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they move only
     * the list's current index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventLabel();
                getString(R.string.Podcast15104_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
           }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The next mode follows the one in use: the screen's playlist's, else the service's
            // (setRepeatMode writes both).
            Playlist repeatPlaylist = (playlist != null) ? playlist : ((audioService != null) ? audioService.getPlaylist() : null);
            // A missing playlist or repeat mode counts as OFF, so the first tap turns on
            // single-track repeat.
            Playlist.RepeatMode mode = ((repeatPlaylist != null) && (repeatPlaylist.repeatMode != null)) ? repeatPlaylist.repeatMode : Playlist.RepeatMode.OFF;
        	switch (mode) {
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

    /**
     * Scrolls to the row saved as "listIndex" in this activity's private preferences, or row 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlayerState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, in which case 0 is saved. Nothing is written
            // before the layout manager exists.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) {
                listIndex = firstVisible;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written only with a playlist; commit
                    // writes synchronously before onPause returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle and reads the auto-play
     * request. It then loads, expands or builds the playlist. The services are bound later, in
     * onStart, so auto-play waits for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast15104_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        boolean needPlaylistAutoLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress when the activity was destroyed marks the playlist as needed
            // right away, since onPrepareDialog looks items up in it.
            if (pendingAudioItem != null) {
                needPlaylistAutoLoad = true;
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
                showStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         }

        // Check for auto-play, to be handled after service is bound
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already busy, an expandable playlist is loaded with a maximum
        // age of one day. The age drops to 0 when the info dialog or a pending fetch is being
        // restored. A playlist that cannot be expanded is built at once from the four resource
        // arrays.
        if (!Podcast15104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15104_track_types, R.array.Podcast15104_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needToLoad = showingTrackInfo || needPlaylistAutoLoad;
                long maxPlaylistAgeMillisecs = needToLoad ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAgeMillisecs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast15104/podcast_playlist_3";
                builder = builder.fromResources(this, R.array.Podcast15104_track_files,
                        R.array.Podcast15104_track_titles,
                        R.array.Podcast15104_track_descriptions,
                        R.array.Podcast15104_track_types);

                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15104_Episode";
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy its result comes by broadcast. The refresh flags are
            // computed only on a fresh start, since after recreation they come from the bundle,
            // and the animation is shown only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15104_track_types, R.array.Podcast15104_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast15104_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns SEQUENTIAL; every playlist built or loaded here takes its shuffle mode from this.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the mode on the service and the playlist, saves its name as "REPEAT_MODE" in the shared
     * preferences file named for the sound board activity, and shows the message in the reused
     * toast. A null or empty message keeps the change silent, as the menu items do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app507460.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Binds the audio service with a START intent for player type 2. The cache service is started
     * and then bound with BIND_IMPORTANT; when it is already bound its cache files are selected
     * again instead. Each of the four local receivers is registered only if it is null, and onStop
     * unregisters and nulls it, so registrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preload(CACHE_FILENAME);
        }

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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app507460.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and player state even when the activity is killed after
        // pausing.
        savePlayerState();
        configRetained = false;
    }

    /**
     * Saves the expandable playlist unless the manager is saving or expanding already, cancels the
     * sync, unbinds both services, unregisters the receivers and drops view references. The cache
     * save request comes before the cache unbind, which nulls audioCacheService.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Remember the basic playlist structure for reloading later.
        if (playlistExpandable) {
            if (!Podcast15104_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound as well.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }

        // Takes the current service reference, so it must stay ahead of the unbind block below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after the activity comes back.
        trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED runs the expansion
     * again and returns, while SAVED reloads the file with a one-day maximum age. The interstitial
     * state is reset first.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Podcast15104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is taken from the live dialog view only while the dialog is showing.
     * Otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than the given age. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.action.LOAD",
                null, this, Podcast15104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Stops a running info fetch so its callback does not touch a destroyed activity, and drops
     * the service reference.
     */
    @Override
	public void onDestroy() {
        if (pendingFetchTask != null) {
            pendingFetchTask.cancel(true);
            pendingFetchTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

		super.onDestroy();
 	}

    /**
     * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * it; both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels only a
     * fetch that is still pending, and removes the managed dialog so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingFetchTask != null) {
                            pendingFetchTask.cancel(true);
                            pendingFetchTask = null;
                            pendingAudioItem = null;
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

    /**
     * For the info dialog, each of the title, artist, album, year, statistics and description
     * parts is shown with its heading and line only when its text is non-empty. An empty title
     * shows track_has_no_title instead. For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog's current setup;
                            // the offset was saved from this same scroll view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches its statistics unless its uri is the last one that failed, in
            // which case empty stats are shown at once. An asset is read through an AssetLoadTask
            // and any other item through an HtmlFetchTask; all of them end in the info dialog.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        ImageFetchTask shoutcastTask = new ImageFetchTask(new FetchTaskCallback() {
                            @Override
                            public void onPostExecute(Object result) {
                                ShoutcastStats stats = (ShoutcastStats) result;
                                // Empty stats mark the stream as bad, so the next request for it
                                // skips the fetch.
                                if (stats == ShoutcastStats.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, stats);
                            }
                        });
                        pendingFetchTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastStats.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives null tags, and the title then falls back to the item's
                        // own title.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        pendingFetchTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Dialog work runs on the main thread through the handler,
                                    // since the listener's calling thread is not fixed here.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(trackInfoListener);
                    pendingFetchTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path gets the playlist folder as prefix when there is one:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingFetchTask = null;
                        this.pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    return;
                }
                HtmlFetchTask urlTask = new HtmlFetchTask(trackInfoListener);
                pendingFetchTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is closed and a toast says there is no track
            // info. The removal is posted so it runs after the current showDialog has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast15104.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * canShare gates the share entry in the row menu and its handler; showShareAction pins the
     * toolbar share item as an always-shown icon, and without it the item is removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
 
    /**
     * Keeps the refresh item only for expandable playlists, and starts a refresh animation that
     * was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // goto_current_track is shown only when the service holds this playlist and its current
        // index is not -1.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isAudioPlaylist && (trackIndex != -1)) {
                        isVisible = true;
                    }
                }
            }
            gotoCurrentTrackItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Intent intent = null;
		switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // The scroll row and state are saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventLabel();
                getString(R.string.Podcast15104_activity_title);
                handled = true;
                break;

            // Opens the episode screen at the playing track; with none, a no_current_track toast
            // is shown.
            case R.id.goto_current_track:
                handled = true;
                if ((playlist != null) && (audioService != null)) {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isAudioPlaylist && (trackIndex != -1)) {
                        intent = new Intent(this, Podcast15104_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast15104_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // The repeat menu items need a playlist and change the mode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String listeningTo = "";
                // While the player has a track, its now-playing text is used unless it equals the
                // no_track placeholder, and the track's uri is appended after it.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                String textShare = listeningTo.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId))
                        : listeningTo;
                handled = true;
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, textShare);
                startActivity(intentShare);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Podcast15104.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Ignores every service broadcast unless the service holds this playlist. A state change
	 * redraws the list, a position change updates the seek bar when there is one, and an error is
	 * shown as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
			if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    usesSeekBar();
                }
            } else if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            }
            else if ("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * A status change redraws the list. A deletion shows a toast only for a uri in this playlist.
     * A LOADED broadcast for the shared or the screen's cache file starts a new sync and redraws,
     * and an error with a non-empty message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if ((filename != null) && (filename.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(filename);
                }
			}
			else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOfUri(filename);
                    if (index != -1) {
						Toast.makeText(Podcast15104.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
                }
			}
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
                if ((cacheFilename != null) &&
                        (cacheFilename.equals("audio_cache.dat") ||
                        cacheFilename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast15104.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

	/**
	 * LOADED and EXPANDED take the manager's shared playlist, reset its repeat mode to OFF and its
	 * shuffle mode, copy the service's position and state, and refill the list. LOADED also saves
	 * it again, and EXPANDED ends the refresh animation. NOT_LOADED starts an expansion, and an
	 * ERROR with status ERROR_EXPANDING ends the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided against the old playlist, before it is replaced: the service
                // must have no playlist or the same one.
                boolean needSync = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast15104_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlaysOnLoad();
                    usesSeekBar();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSync = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast15104_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for anything else.
                String message = intent.getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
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

    /**
     * Reconciles cache entries for every playlist track in the background. Retained entries whose
     * file is gone lose retention, downloaded entries become retained or go back to NONE, and
     * queued downloads are requested again while storage is mounted. With the audio service it
     * also marks the current track as playing, streaming or paused and sets stale PLAYING or
     * STREAMING entries to STOPPED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the UI thread when the task is made, since the screen replaces its playlist
        // and nulls its services (onStop, onDestroy) while the loop below may still run.
        private final Playlist playlist = Podcast15104.this.playlist;
        private final AudioCacheService audioCacheService = Podcast15104.this.audioCacheService;
        private final AudioService audioService = Podcast15104.this.audioService;

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedSomething = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean extStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean extStorageMounted = FileUtils.isExternalStorageMounted();

                if (audioService != null) {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in as the
                    // current track.
                    AudioItem currentTrack = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(filename)) {
                                CacheItem item = audioCacheService.getItem(filename);
                                // A retained entry keeps retention only while its file exists on
                                // available external storage.
                                if (item.retained) {
                                    boolean fileExists = false;
                                    if (extStorageAvailable && (audioCacheService != null) && (item.fileName != null) &&
                                            (item.fileName.length() > 0)) {
                                        fileExists = new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setRetained(filename, false);
                                        changedSomething = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (extStorageAvailable && (audioCacheService != null) && (item.fileName != null) &&
                                            (item.fileName.length() > 0)) {
                                        fileExists = new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        audioCacheService.setRetained(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changedSomething = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued entries are requested again only while storage is
                                // mounted.
                                if (extStorageMounted && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Live streams are not downloaded.
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.requestDownload(track.uri, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING))) {
                                    // Only the current track of the active playlist may stay
                                    // PLAYING or STREAMING; others become STOPPED.
                                    if (!isPlaylistActive || !isCurrentTrack) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: streaming or playing
                            // while it plays, and paused while it is paused.
                            if (isPlaylistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changedSomething = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; a retained entry whose
                    // file still exists, and entries in other states, are skipped without counting
                    // as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (audioCacheService.isTracked(filename)) {
                                CacheItem item = audioCacheService.getItem(filename);
                                if (item.retained) {
                                    boolean fileExists = false;
                                    if (extStorageAvailable && (audioCacheService != null) && (item.fileName != null) &&
                                            (item.fileName.length() > 0)) {
                                        fileExists = new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(filename, false);
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (extStorageAvailable && (audioCacheService != null) && (item.fileName != null) &&
                                            (item.fileName.length() > 0)) {
                                        fileExists = new File(audioCacheService.getFilePath(item.fileName)).exists();
                                    }
                                    if (fileExists) {
                                        audioCacheService.setRetained(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changedSomething = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changedSomething);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Boolean changedSomething) {
            if (!isCancelled() && changedSomething) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Brings the service's position and state into a new playlist. If the service holds a
     * different playlist, nothing is touched. Otherwise the current index comes from the service,
     * or from finding its current item in the new playlist by item and then by uri; the state is
     * copied and the service takes the new playlist. A service with no playlist takes the new one
     * at once.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Callers assign the field before calling, so the field already refers to
                // newPlaylist here.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is playing.
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null) {
                            trackIndex = newPlaylist.indexOf(audioTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track missing from the new playlist, -1 here, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

}
