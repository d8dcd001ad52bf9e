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

import com.mivorio.dev476632.app507460.AudioService.PlaybackState;
import com.mivorio.dev476632.app507460.CacheItem.CacheStatus;
import com.mivorio.dev476632.app507460.Playlist.ExpandMode;
import com.mivorio.dev476632.app507460.Playlist.RepeatMode;
import com.mivorio.dev476632.app507460.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The episode adapter calls back into this class for row clicks (onItemClick) and long presses
 * (onCreateItemContextMenu), while onClick serves the player buttons in the main layout.
 */
public class Podcast15105 extends MivorioActivity
    implements View.OnClickListener,
        EpisodeAdapter.ContextMenuCreator, EpisodeAdapter.ItemClickListener {

    /**
     * Static flag read by onCreateItemContextMenu: while true, remote items that are not stored
     * get the download entries that their cache status allows.
     */
    private static boolean showDownloadActions = true;
    /**
     * One checker is shared by every instance of this screen; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();
    /**
     * Set in onCreate; onStart registers all four receivers with it and onStop unregisters them,
     * so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Stays -1 until onCreate resolves it from AppUtils; the share actions pass it to
     * AppUtils.getAppName for the fallback "listening to" text.
     */
    int themeId = -1;
    /**
     * Last text passed to setTitleText; it is saved in onSaveInstanceState and shown again in
     * onCreate, so an error message from the audio service survives a rotation.
     */
    private String statusText;
    /**
     * Ringtone request waiting for a permission: one of the REQUEST_EXTERNAL_STORAGE_* codes, or
     * -1 for none. It is set together with pendingTrack and both are reset to -1 whenever a
     * request is finished, declined or cancelled.
     */
    private int pendingType = -1;

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is sent, so the service works on this exact object; the file name must match the one
     * used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.SAVE", null,
                this, Podcast15105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", "Podcast15105_playlist.json");
        Podcast15105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Track index paired with pendingType; -1 means no ringtone request is waiting.
     */
    private int pendingTrack = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent; the download-and-play menu action gives it
     * to the cache service so playback can start once the download ends. Callers pass a fresh
     * request id, which keeps this PendingIntent from being matched to one created earlier.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestId) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService that names this screen's playlist by id and tells
     * the service how to reach the playlist manager. The embedded load intent lets the service
     * reload the saved playlist file itself, which matters when this screen is gone by the time
     * the intent fires.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", track);
        // The same player type value this screen writes into audioService.playerType everywhere
        // else.
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
        // A null playlist simply leaves out the id extra; the service then gets only the track
        // index, title and load intent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast15105_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TITLE", title);
        }
        Intent loadIntent = Podcast15105_PlaylistManager.buildLoadIntent(context, "Podcast15105_playlist.json");
        // A new request code from IdGenerator is used for the nested load intent too, so it does
        // not take the place of another PendingIntent with the same intent and code.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds "Title (album, artist, date) uri", leaving out empty parts. For example, only an
     * album and a date give "Title (A, D) uri". Album and artist are used as given, while the
     * date (the item's year field) is parsed and formatted as an abbreviated date. With no title only the URI is used, and with neither the
     * result is the bare listening_to text.
     */
    private String buildShareText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                trackName = title;
                if (showAlbum || showArtist || showYear) {
                    trackName = title + " (";
                    if (showAlbum) {
                        trackName += album;
                        if (showArtist) {
                            trackName += ", " + artist;
                        }
                        if (showYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date, so a year field holding a full date is rendered in the
                            // device's locale; the three branches differ only in whether a comma
                            // separates it from what came before.
                            Date date = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showArtist) {
                        trackName += artist;
                        if (showYear) {
                            Date date = DateParser.parse(year);
                            trackName += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (showYear) {
                        Date date = DateParser.parse(year);
                        trackName += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackName += ")";
                }
                // trackName already holds the non-empty title here, so the URI is always set off
                // by one space.
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.uri;
            } else {
                // Without a title only the URI is shared; with neither, trackName stays empty and
                // the formatted string gets an empty argument.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // The listening_to resource is a format string; its single argument is the text built
        // above.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Starts the manager's LOAD action on the shared playlist file; onCreate and onRestart are the
     * callers, passing either one day or 0 as the maximum age. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.LOAD", null,
                this, Podcast15105_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME", "Podcast15105_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * URI whose info fetch returned no ShoutcastStats. Fetch callbacks write it and isNewHtml
     * reads it, so a later info request for the same live stream shows empty stats without
     * fetching again. It is kept across recreation under KEY_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * The fetch task running for the progress dialog; it is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    FetchTask infoTask;
    /**
     * Item whose info is being fetched. A non-null value is what tells onPrepareDialog to start a
     * fetch, and it is saved as a parcelable so a recreated screen fetches again.
     */
    AudioItem pendingItem;
    /**
     * The title, album, artist, year, stream stats and description fields hold the text shown by
     * the track info dialog; showTrackInfo fills them, onPrepareDialog reads them, and they
     * round-trip through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it stays null until that dialog has been created
     * once.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured on save and reapplied
     * after the description is set.
     */
    int infoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Fetch callbacks end here with the item and its stream stats, or null for items that have
     * none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcast) {
        // The task and pending item are cleared at once, so a cancel on the progress dialog that
        // arrives after the fetch finished finds no task and does nothing.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // The UI work is posted through uiHandler, so it runs on the main thread whichever
            // thread delivered the result.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // The comparison is by reference against the shared empty instance, which the
                    // callbacks pass when a fetch produced no stats or was skipped.
                    if (shoutcast != null && shoutcast != ShoutcastStats.empty()) {
                        if (shoutcast.getSongTitle().length() > 0) {
                            // For example an item titled "Radio" with song title "Song" gives
                            // "Radio", two line breaks and "Song"; an empty song title leaves just
                            // "Radio".
                            trackTitle = item.title + newline + newline + shoutcast.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder buf = new StringBuilder();
                        // A non-zero serverStatus selects the online label, zero the offline one;
                        // the listener counts and bitrate follow, one per line.
                        buf.append(getString(shoutcast.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                        .append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners))
                                .append(newline)
                        .append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners))
                                .append(newline)
                        .append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners))
                                .append(newline)
                        .append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        trackShoutcast = buf.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so the dialog shows only the title, the
                    // stream stats when present, and the item's description.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh info dialog starts at the top, unlike one restored after recreation,
                    // which keeps the saved offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening the info dialog runs onPrepareDialog, which copies the fields set
                    // above into its views.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to the service and the playlist when each exists, then stores its name under
     * REPEAT_MODE in preferences shared by name, so the setting holds even with neither object
     * present.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev476632.app507460.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously before the toast is shown.
                editor.commit();
            }
        }
        // The options-menu paths pass null, so they change the mode silently; the repeat button
        // passes a message.
        if (message != null && message.length() > 0) {
            // One toast is created and reused, so repeated taps on the repeat button change its
            // text instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it must tell them apart by the which
     * argument; dismissing with back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; for example a live stream whose
     * earlier fetch failed gives false, and the stats fetch is skipped.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true; from API 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the ringtone request first, because it can only be completed in onActivityResult
     * after the user returns from the system settings screen.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen that grants this package
                                // write-settings access; the result comes back to onActivityResult
                                // under REQUEST_SYSTEM_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app507460"));
                                startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                                break;

                            default:
                                // Cancel drops the waiting request so a later settings result
                                // cannot replay it.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Resumes a ringtone request after the settings screen: if write access is now granted and a
     * request is waiting, the storage permission step runs; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parts must be set; setRingtoneWithPermission stores them again and clears
                // them once it finishes.
                if (pendingType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the ringtone types that setRingtoneWithPermission passed to
     * requestPermissions, so each case maps its code to the matching RingtoneManager type and uses
     * the track saved in pendingTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared after every result, granted or not, including codes
        // passed on to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Second step of a ringtone request, after write-settings access. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, using the type as the request code, and returns;
     * onRequestPermissionsResult finishes the job. With the permission already held it sets the
     * tone at once.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, a confirm dialog explains the
            // need first, and only OK leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, which is how
                                        // onRequestPermissionsResult learns which tone type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Podcast15105.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: the system prompt is shown directly, with the type again as
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already granted; an unknown type falls to the default case and does nothing,
        // and the request is cleared afterwards.
        switch (type) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The view is looked up lazily because onStop and playItem clear titleView; a layout without
     * the view simply ignores the text, which is still kept in statusText.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily like titleView; position broadcasts and progressUpdater call this.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the track current in this playlist even when nothing can be played. Playback needs
     * both an adapter item at that index and a connected service, which then receives this
     * playlist before the play intent is sent.
     */
    private void playItem(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter)adapter;
            item = episodeAdapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast15105.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX", track);
            if (cacheService != null) {
                // A saved progress of 0 or more from the cache service becomes the seek position,
                // so playback resumes where the item was left; a negative value sends no seek.
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Cleared so the next setTitleText looks the view up again.
            titleView = null;
            // If the service is not bound yet, binding with the play intent connects it;
            // onServiceConnected then syncs the playlist.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order with a message for each failure: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and, for the ringtone type only, a
     * device with telephony. Only then does SetRingtoneService get the item, folder and type.
     */
    private void setRingtone(int track, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(track)) {
                    selectedItem = playlist.getItem(track);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Podcast15105.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast15105.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The service gets the item itself plus the playlist folder, which it
                        // needs to find asset-backed files.
                        Intent intent = new Intent(Podcast15105.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast15105.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(Podcast15105.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(Podcast15105.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure messages; any other type
     * throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the one
     * shown here; AudioServiceReceiver and the prev/next buttons depend on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no cellular radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Visibility flag that statusBlinker flips on each run.
     */
    private boolean blinkVisible;

    /**
     * Lowercases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getEventName() { return "Podcast".toLowerCase() + "_event"; }

    // Brings the cache status of every playlist item in line with the files and the player
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the UI thread when the task is made, since the screen replaces its playlist
        // and nulls its services (onStop, onDestroy) while the loop below may still run.
        private final Playlist playlist = Podcast15105.this.playlist;
        private final AudioCacheService cacheService = Podcast15105.this.cacheService;
        private final AudioService audioService = Podcast15105.this.audioService;

        /**
         * Works off the snapshotted playlist and services, and returns whether any status changed
         * so onPostExecute knows whether to redraw. With the audio service present it also aligns
         * playback statuses; without it only the retention checks run.
         */
        @Override protected Boolean doInBackground(Void... params) {
            boolean update = false;
            if (playlist != null && cacheService != null) {
                // cacheEnabled decides whether stored files may be kept as retained; canDownload
                // decides whether queued downloads are requested again.
                boolean cacheEnabled = FileUtils.isExternalStorageAvailable();
                boolean canDownload = FileUtils.isExternalStorageMounted();
                if (audioService != null) {
                    // The current item is taken only when the service plays this playlist;
                    // otherwise the empty placeholder stands in, so isCurrent is computed against
                    // it.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playlistPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop also stops on cancel, which happens when a newer task replaces this
                    // one or the screen stops.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A retained item loses that flag when caching is off, it has no
                                // file name, or its file is gone from disk.
                                if (cacheItem.retained) {
                                    if (!cacheEnabled || cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(cacheService.getFilePath(
                                                    cacheItem.fileName))).exists()) {
                                        cacheService.setRetained(uri, false);
                                        update = true;
                                    }
                                } else {
                                    // A DOWNLOADED item not yet retained becomes retained when its
                                    // file exists, and is reset to NONE otherwise; both cases
                                    // count as a change.
                                    if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cacheService.getFilePath(
                                                        cacheItem.fileName)).exists())) {
                                            cacheService.setRetained(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheStatus.NONE);
                                        }
                                        update = true;
                                    }
                                }
                                CacheStatus status = cacheItem.status;
                                // A QUEUED remote, non-live item has its download requested again;
                                // an item still marked PLAYING or STREAMING that is not the
                                // current track of the playing playlist becomes STOPPED.
                                if (canDownload && status == CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((status == CacheStatus.PLAYING
                                        || status == CacheStatus.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheStatus.STOPPED);
                                    update = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // status as it was.
                            if (playlistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                    update = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheStatus.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retention checks run; playback statuses
                    // are left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.retained) {
                                    if (!cacheEnabled || cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !(new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists())) {
                                        cacheService.setRetained(uri, false);
                                        update = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                        if (cacheEnabled && cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && (new File(cacheService
                                                .getFilePath(cacheItem.fileName)).exists())) {
                                            cacheService.setRetained(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheStatus.NONE);
                                        }
                                        update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService != null) {
                } else {
                }
            }
            return update;
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or one that changed nothing leaves the list as
         * it is.
         */
        @Override
        protected void onPostExecute(Boolean update) {
            if (!isCancelled() && update && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts only while the service is playing this screen's playlist, so broadcasts about other
     * playlists do not touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app507460.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, which picks up the new playing, paused or
                // stopped indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app507460.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar exists only when set elsewhere; without it the position broadcast
                // is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev476632.app507460.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev476632.app507460.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app507460.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev476632.app507460.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title text, and the text survives recreation
                // through statusText.
                String message = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw it, deletions of this
     * playlist's files are announced, and a finished cache load restarts CacheStatusTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast15105.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
                // These are the two names passed to selectCache and preload when the cache service
                // connects, so only loads this screen asked for restart the status task.
                if (cacheName != null
                        && (cacheName.equals("audio_cache.dat")
                        || cacheName.equals("Podcast15105_cache.dat"))) {
                    // The old task is cancelled before a new one starts, so at most one
                    // reconciliation from this receiver runs at a time.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty cache error messages are shown as a long toast.
                String message = intent.getStringExtra(
                        "com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15105.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // the new one is handed over as is, without copying the playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // In the receivers the playlist field already points to newPlaylist, so this asks
                // whether the service's playlist matches the new one; if so the index search is
                // skipped.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with a different playlist keeps it; the method returns
                    // without handing over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched in newPlaylist, first as an object
                    // and then by URI; for example an item at index 5 in the new list gives
                    // position 5 even if the service's index was -1.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem
                            .areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem current
                                = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist
                                        .indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index not found, or out of range, leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show the
                // right indicator before any state broadcast arrives.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, is synced to the service and drawn; a failed load falls back to expansion; an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or plays the old one, so the service is switched to the new object only
                // in those cases.
                boolean wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat off, whatever mode was saved with
                // it.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist rather
                // than in the intent.
                Playlist otherPlaylist = Podcast15105_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved straight back, which writes the repeat and
                    // shuffle modes set above into the file.
                    savePlaylist();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the resource entries are expanded instead, which ends
                // in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, because expandPlaylist already
                // asked the manager to save after expanding; the spinner is stopped here as well.
                boolean wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist otherPlaylist = Podcast15105_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, so valueOf throws IllegalArgumentException
                // for a name PlaylistStatus does not define.
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Found in onCreate from the layout; every receiver and dialog path that touches the adapter
     * uses it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null until onCreateOptionsMenu keeps it; the spinner helpers need
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start it once the menu is built; it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Whether the resource entries need expanding; it drives loading in onCreate, saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start track 0 if autoPlayTrack does not name
     * a track.
     */
    private boolean resumePending;

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and episode
     * activity, then passes the resource array ids for it to expand. The application context keeps
     * the intent from holding this activity, and the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast15105_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast15105/podcast_playlist_4";
        builder.expandMode = ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15105_Episode";
        Podcast15105_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast15105_track_files);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast15105_track_titles);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast15105_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast15105_track_types);
        intent.putExtra(
                "com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME",
                "Podcast15105_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Opens the episode screen for the tapped row, handing over this playlist through the
     * manager's static slot; negative positions, which the adapter may report for rows without a
     * position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15105_Episode.class);
        // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast15105_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts through AdHelper, which may show an interstitial first.
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist and cache
     * listener; then it restores the saved scroll position and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast15105));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListener(cacheService);
                }
            }
        }
        restorePosition();
        if (playlist != null && audioService != null) {
            // Auto-play needs both the playlist and the service. It is cleared after one attempt,
            // so the same request cannot also fire in onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on a different
                // playlist; for example a service paused on this same playlist keeps its paused
                // track.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumePending = false;
            } else if (resumePending) {
                boolean playingPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playItem(0);
                }
                resumePending = false;
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode currentShuffle = ShuffleMode.SEQUENTIAL;
        if (currentShuffle == null) {
            if (playlist != null) {
                currentShuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffle = audioService.getShuffleMode();
            } else {
                currentShuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffle;
    }

    /**
     * Scrolls to the row index saved by savePosition in this activity's own preferences, with 0
     * when nothing was saved.
     */
    private void restorePosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex =
                    prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's state name and current index; onPause and the refresh action call it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the last reported position and ignores -1, which stands for no position.
     */
    @Override
    protected final void updateProgress(int newPosition, int duration) {
        if (newPosition != -1) {
            playPosition = newPosition;
        }
    }

    private int playPosition;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private int lastPlayerState = -536870913;
    private int lastPosition = -536870913;
    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAdEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast15105_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves everything needed to rebuild the track info dialogs and the menu state; onCreate reads
     * the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is under way, and on restore it makes the
        // progress dialog fetch again.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    /**
     * These three codes double as permission request codes and as the tone type of a pending
     * ringtone request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;

    // Context menu group ids
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * With the refresh item available the spinner starts now; otherwise progressPending keeps the
     * request until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a request made before the menu existed is not replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys in this activity's own preferences file, written by savePosition and read by
     * restorePosition.
     */
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";

    @Override
    public void onCreate(Bundle icicle) {
        // The superclass sets the content view, so the recycler view can be found right after.
        super.onCreate(icicle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast15105_activity_title);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; the -1 value means not yet resolved.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean showingNow = false;
        // Restores the dialog fields, status text and menu flags; showingNow also becomes true
        // when a fetch was pending, because the progress dialog will come back.
        if (icicle != null) {
            showingNow = icicle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingNow;
            lastBadHtml = icicle.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem)icicle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingNow = true;
            }
            trackTitle = icicle.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = icicle.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = icicle.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = icicle.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = icicle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = icicle.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = icicle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = icicle.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a track to start once both the playlist and the audio
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Podcast15105_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist can be expanded
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast15105_track_types,
                            R.array.Podcast15105_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The load gets a maximum age of one day, or 0 while a track info dialog is open
                // or pending.
                long maxAge = 0;
                if (!showingTrackInfo && !showingNow) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable entries are read straight from the resource arrays into a
                // playlist with this screen's id, with no manager round trip.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast15105/podcast_playlist_4";
                builder = builder.fromResources(this,
                                R.array.Podcast15105_track_files,
                                R.array.Podcast15105_track_titles,
                                R.array.Podcast15105_track_descriptions,
                                R.array.Podcast15105_track_types);
                builder.expandMode = ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.episodeActivity = "com.mivorio.dev476632.app507460.Podcast15105_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the restored
            // values are kept.
            if (icicle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast15105_track_types,
                                R.array.Podcast15105_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Podcast15105_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in screenRotation.
            screenRotation = display.getRotation();
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private int screenRotation = -1;

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode from preferences is read on every start, so a change made in
        // preferences applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bound but not started, with the START action; serviceBindRequested stops a second bind
        // while the first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app507460.audio.action.START", null,
                    Podcast15105.this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev476632.app507460.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_IMPORTANT |
                            Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.preload("Podcast15105_cache.dat");
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, so a start never registers a receiver
        // twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app507460.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev476632.app507460.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app507460.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }


    /**
     * Coming back to a stopped screen with an expandable playlist: an expanded status leads to a
     * new expansion, a saved one to a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistStatus status = Podcast15105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // The scroll position is saved on every pause, so restorePosition can scroll back after a
        // refresh or return.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Player buttons. Play hands this playlist to the service and starts its current track, or
     * track 0 without a playlist; pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getString(R.string.Podcast15105_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they move this playlist's own cursor and redraw the rows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode newMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The next mode follows the one in use: the screen's playlist's, else the
                // service's (setRepeatMode writes both).
                Playlist repeatPlaylist = playlist != null ? playlist
                        : (audioService != null ? audioService.getPlaylist() : null);
                RepeatMode currentRepeat = repeatPlaylist != null && repeatPlaylist.repeatMode != null
                        ? repeatPlaylist.repeatMode : RepeatMode.OFF;
                // The mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new mode.
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is busy saving or expanding it, in
        // which case the manager's own save is left to finish.
        if (playlistExpandable) {
            if (!Podcast15105_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled first, so a running reconciliation stops before the services are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or one whose service disconnected, is unbound as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter stops listening to the cache service before it is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }
        // The save is requested while cacheService still points to the bound service, before it is
        // cleared below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and looked up again by the setters on the next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Any track info fetch still running is cancelled so its callback does not work on a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The service reference lives until here, while the bind itself ends in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar when shareOptionVisible, or removed; the refresh
     * item is kept only when refreshNeeded, and a spinner request made earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Common entries are added by the superclass and its result is returned.
        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service plays this playlist and it has a current
        // index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean hasCurrent = this.playlist != null && audioService != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist())
                    && this.playlist.getCurrentIndex() != -1;
            gotoItem.setVisible(hasCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent = null;
        switch (id) {
            // Opens the episode screen at the track the service is playing, or shows a toast when
            // there is none.
            case R.id.goto_current_track:
                boolean hasCurrent = this.playlist != null && audioService != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.getCurrentIndex() != -1;
                if (hasCurrent) {
                    int track = playlist.getCurrentIndex();
                    intent = new Intent(this, Podcast15105_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", track);
                    Podcast15105_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // While the service has a track the text comes from it: the now-playing text,
                // unless it is the no_track placeholder, followed by the item URI. For example
                // now-playing "Ep 4" with URI u gives the listening_to text for "Ep 4", a space,
                // then u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0
                            && !itemTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast15105.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll position is saved first, so refreshAdapter can scroll back once the
            // expansion result arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast15105_activity_title);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the superclass.
            // They pass a null message, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the pending item, so
                // showTrackInfo is never reached.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in infoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                infoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  // OK and cancel both clear showingTrackInfo, so a later save
                                  // does not bring the dialog back.
                                  showingTrackInfo = false;
                              }
                          })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               } })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when Android shows it again after
     * recreation; the info dialog is filled from the saved fields here and the progress dialog
     * starts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    TextView label = (TextView)infoView.findViewById(R.id.title_text);
                    if (label != null) {
                        // An empty or null title shows the no-title text.
                        String value = trackTitle != null
                                && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title);
                        label.setText(value);
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)infoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only when its text
                    // is non-empty and hides all three otherwise; album, year, stream stats and
                    // description follow the same pattern.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView album = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView year = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView description = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after the new description is laid
                            // out; scrolling earlier would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // With nothing pending, for example after a cancel, the dialog is removed in a
                // posted runnable, after this prepare call returns.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else {
                    final AudioItem item = pendingItem; // Item is saved on activity change
                    final String url = item.uri;
                    // Live streams get their stats fetched, unless their URI already failed once,
                    // in which case empty stats are shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(url)) {
                            pendingItem = item;
                            FetchTaskCallback callback = new FetchTaskCallback() {
                                @Override
                                public void onPostExecute(Object data) {
                                    // A result that is not ShoutcastStats marks the URI as bad and
                                    // shows the item with empty stats.
                                    if (data instanceof ShoutcastStats) {
                                        showTrackInfo(item, (ShoutcastStats)data);
                                    } else {
                                        lastBadHtml = url;
                                        showTrackInfo(item, ShoutcastStats.empty());
                                    }
                                }
                            };
                            ImageFetchTask newTask = new ImageFetchTask(callback);
                            infoTask = newTask;
                            newTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        // Other items have no stream stats; the callback ignores the fetched data
                        // and shows the item's own title and description.
                        pendingItem = item;
                        FetchTaskCallback callback = new FetchTaskCallback() {
                            @Override
                            public void onPostExecute(Object data) {
                                showTrackInfo(item, null);
                            }
                        };
                        // Asset items open the file inside the playlist folder; for example folder
                        // "audio" and URI "ep1.mp3" give the asset name "audio/ep1.mp3", while a
                        // null or empty folder uses the URI as is.
                        if (item.isAsset()) {
                            AssetLoadTask newTask = new AssetLoadTask(callback);
                            infoTask = newTask;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String assetName = folder != null && !"".equals(folder)
                                        ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                newTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are fetched by URI with HtmlFetchTask.
                            HtmlFetchTask newTask = new HtmlFetchTask(callback);
                            infoTask = newTask;
                            newTask.execute(new String[]{url});
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the long-press menu for one row, with the track index as item id and the action as
     * group id. Without a valid index it shows nothing, and without the cache service only the
     * share entry can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist == null || !playlist.isValidIndex(track)) {
            return;
        }
        AudioItem item = playlist.getItem(track);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Remote items that are neither local files nor stored get download, cancel, stream
            // and playback entries that depend on their cache status.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !cacheService.isStored(item.uri)) {
                if (showDownloadActions) {
                    CacheStatus status = cacheService != null ? cacheService.getStatus(item.uri) : null;
                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play is also left out while it streams. For example a
                    // STREAMING item gets only Download, and an item with no status gets both
                    // download entries and Stream.
                    boolean canDownload = cacheService != null
                            && status != CacheStatus.QUEUED
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri)
                                != CacheStatus.STREAMING) {
                            menu.add(MENU_DOWNLOAD_AND_PLAY, track, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_DOWNLOAD, track, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean downloading = cacheService != null &&
                        cacheService.getStatus(item.uri)
                        == CacheStatus.DOWNLOADING;
                if (downloading) {
                    menu.add(MENU_CANCEL_DOWNLOAD, track, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the item already streams, downloads, is downloaded
                // or is playing.
                CacheStatus streamStatus = cacheService != null ? cacheService.getStatus(item.uri) : null;
                boolean canStream = cacheService != null
                        && streamStatus != CacheStatus.STREAMING
                        && streamStatus != CacheStatus.DOWNLOADING
                        && streamStatus != CacheStatus.DOWNLOADED
                        && streamStatus != CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(MENU_STREAM, track, 0,
                            R.string.audio_context_menu_stream);
                }
                // Pause, stop and rewind need the row to be the current track of the playlist the
                // service plays; other rows get rewind only when the cache holds saved progress
                // for them.
                boolean playingPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(track);
                if (playingTrack && audioService.isPlaying()) {
                    menu.add(MENU_PAUSE, track, 0,
                            R.string.audio_context_menu_pause);
                }
                if (playingTrack &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_STOP, track, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, track, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, track, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Stored or local items: Play is offered unless this row is the current track and
                // playing, and Delete only when the cache stores the file.
                boolean playingPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingTrack = playingPlaylist && playlist.isCurrentIndex(track);
                // This branch reads the playlist's own state, which syncPlaylistWithService and
                // the service connection keep in step with the service.
                PlaybackState playbackState = playlist.state;
                if (!playingTrack || playbackState != PlaybackState.Playing) {
                    menu.add(MENU_PLAY, track, 0,
                            R.string.audio_context_menu_play);
                }
                if (playingTrack) {
                    if (playbackState == PlaybackState.Playing
                            || playbackState == PlaybackState.Preparing) {
                        menu.add(MENU_PAUSE, track, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != PlaybackState.Stopped) {
                        menu.add(MENU_STOP, track, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null &&
                            audioService.getPosition() > 0) {
                        menu.add(MENU_REWIND, track, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(MENU_REWIND, track, 0,
                            R.string.audio_context_menu_rewind);
                }
                if (item != null) {
                    if (cacheService.isStored(item.uri)) {
                        menu.add(MENU_DELETE, track, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
        }
        // Share is added for every valid row while shareEnabled is set, even without the cache
        // service.
        if (shareEnabled) {
            menu.add(MENU_SHARE, track, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id carries the action (see
        // onCreateItemContextMenu). An id of -1 comes from items this class did not add.
        final int track = menuItem.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }

        String uri = null;
        Intent intent = null;
        PendingIntent pendingIntent = null;
        switch (menuItem.getGroupId()) {
            // Sets the item to fetch, then opens the progress dialog, whose onPrepareDialog starts
            // the fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each tone type is offered only when its flag allows it, and goes first through
            // write-settings access and then the storage permission.
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                REQUEST_EXTERNAL_STORAGE_RINGTONE, track);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_RINGTONE,
                                track);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                            REQUEST_EXTERNAL_STORAGE_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_NOTIFICATION,
                                track);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                REQUEST_EXTERNAL_STORAGE_ALARM, track);
                    } else {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_ALARM,
                                track);
                    }
                }
                break;
            // Only remote, non-live items are downloaded. With the cache service bound the request
            // goes to it directly; otherwise a DOWNLOAD intent starts the service with autoplay
            // off.
            case MENU_DOWNLOAD:
                uri = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isRemote() &&
                        !item.type.isLiveStream()) {
                        uri = item.uri;
                    }
                }
                if (uri == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.requestDownload(uri, false);
                } else {
                    intent = new Intent(
                        "com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra(
                        "com.mivorio.dev476632.app507460.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY",
                        false);
                    startService(intent);
                }
                break;
            // Play and Stream both call playItem; the service decides how to reach the file.
            case MENU_PLAY:
            case MENU_STREAM:
                playItem(track);
                getEventName();
                getString(R.string.Podcast15105_activity_title);
                break;
            // The play PendingIntent is built first, and the cache service fires it once the
            // download ends; if it cannot be built a toast reports it and nothing is downloaded.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isRemote() &&
                        !item.type.isLiveStream()) {
                        uri = item.uri;
                        int requestId = IdGenerator.nextId();
                        pendingIntent = buildPlayPendingIntent(this, playlist, track,
                                item.title, requestId);
                        if (pendingIntent == null) {
                            Toast.makeText(Podcast15105.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.downloadFile(uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent(
                                "com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev476632.app507460.extra.FROM_URI", uri);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Podcast15105_activity_title);
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD:
                uri = null;
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        uri = item.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
                break;
            // Pause and stop act only on the current track of the playlist the service plays; for
            // other rows the entry does nothing.
            case MENU_PAUSE:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The current track of the playing playlist is sought to 0 and its saved progress
            // cleared; any other track only has its saved progress cleared, so its next play
            // starts from the beginning.
            case MENU_REWIND:
                boolean refreshAdapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(track)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getUri(track), 0);
                        }
                        refreshAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(
                            playlist.getUri(track), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through the bound cache service, or a DELETE intent when it is not
            // bound; the DELETED broadcast then shows a toast.
            case MENU_DELETE:
                uri = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        uri = item.uri;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(uri);
                        } else {
                            intent = new Intent(
                                "com.mivorio.dev476632.app507460.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev476632.app507460.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // The share text comes from buildShareText with the app-name fallback, and a missing
            // item or playlist gives an error toast instead.
            case MENU_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String text = buildShareText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Podcast15105.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast15105.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Unknown group ids go to the superclass, which decides whether the selection was
            // handled.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Set when the binding connects and cleared only in onDestroy; onServiceDisconnected just
     * marks the binding lost.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect; serviceBindRequested covers the time between bindService and
     * the connection, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;
    /**
     * On connect, an empty or missing service playlist receives this screen's playlist, while a
     * service already playing the same playlist lends its object to this screen. Then the cache
     * status task restarts and any pending auto-play runs.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    audioService =
                            (AudioService)binder.serviceReference.get();
                    serviceBound = true;
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                EpisodeAdapter episodeAdapter
                                        = (EpisodeAdapter)
                                        adapter;
                                episodeAdapter.setPlaylist(playlist);
                            }
                        }
                        // A running task is cancelled and replaced, so the new one sees the
                        // service that just connected.
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheStatusTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        // Unlike refreshAdapter, this path plays without checking whether the
                        // service is stopped or paused.
                        if (autoPlayTrack >= 0) {
                            playItem(autoPlayTrack);
                            autoPlayTrack = -1;
                            resumePending = false;
                        } else if (resumePending) {
                            playItem(0);
                            resumePending = false;
                        }
                    }
                    // Rebuilds the menu so go-to-current reflects the connected service.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * Non-null only while bound; menu actions check it and fall back to intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheListener cacheAdapterData;
    /**
     * On connect it selects the shared cache, preloads this screen's cache file, wires the adapter
     * to the service and restarts the status task; the LOADED broadcast for the preloaded file
     * restarts it once more.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    cacheService = (AudioCacheService)
                            binder.serviceReference.get();
                    cacheBound = true;
                    cacheService.selectCache(
                            "audio_cache.dat");
                    cacheService.preload(
                            "Podcast15105_cache.dat");
                    // A service already playing this playlist is told the playlist is active
                    // again.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setPlaylistActive(true);
                    }
                    RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                    if (adapter != null) {
                        EpisodeAdapter episodeAdapter
                                = (EpisodeAdapter)
                                adapter;
                        episodeAdapter.setCacheListener(cacheService);
                    }
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // cacheService is nulled, so menu actions fall back to intents, and the
                    // adapter stops listening to it.
                    cacheBound = false;
                    cacheService = null;
                    cacheAdapterData = null;
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        EpisodeAdapter episodeAdapter
                                = (EpisodeAdapter)
                                adapter;
                        episodeAdapter.setCacheListener(null);
                    }
                }
            };

    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running reconciliation task; each new one replaces the last after cancelling it.
     */
    private CacheStatusTask cacheTask;
    /**
     * Each run flips the time view between visible and invisible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread; fetch callbacks post their dialog work through
     * it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track to start once the playlist and service are ready, or -1; set from the launching intent
     * and cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Copies the service position into the seek bar and time text, showing "0:00" when the
     * position is -1, and posts itself again one second later while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist shown here; it is replaced by manager broadcasts or by the service's object on
     * connect, and CacheStatusTask takes a snapshot of it.
     */
    private Playlist playlist;
    /**
     * shareOptionVisible places share in the action bar; shareEnabled adds and handles the per-row
     * share entry.
     */
    private boolean shareOptionVisible = true;
    private boolean shareEnabled = true;
    /**
     * Gate the set-ringtone, notification and alarm actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Created on first use by setRepeatMode and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Overwritten in onStart from the preferred play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
