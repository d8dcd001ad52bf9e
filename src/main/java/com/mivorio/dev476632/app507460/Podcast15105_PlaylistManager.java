/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step's PlaylistStatus in a private SharedPreferences file so other components can
 * poll it through readStatus and the is* helpers. onHandleIntent dispatches on the action: loading
 * reads a file through Playlist.PlaylistLoader and checks its age, expanding rebuilds
 * currentPlaylist with extra tracks from string-array resources and may then save it, and saving
 * writes currentPlaylist out. Results go out as local broadcasts, and the load and expand paths
 * also store the new playlist in the static currentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
    IntentService to load, expand or save the current playlist in a background thread.
    It exposes status information via SharedPreferences and broadcasts to track the state of the PlaylistManager.
    The IntentService framework handles only one request at a time.

    To perform each action this Service should be called with one of the actions (ACTION_*) then any parameters used by that action
    added as EXTRA_*.

    The Service handles the request in a background thread and when finished it broadcasts a message to report success or failure.
     */
public class Podcast15105_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand instead, so
	 * it takes effect while an earlier request is still running on the worker thread.
	 */
	public static final String ACTION_LOAD =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcasts sent when a request ends; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS
	 * with the status name at the time of sending.
	 */
	public static final String BROADCAST_LOADED_PLAYLIST =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED_PLAYLIST =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED_PLAYLIST =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_UNLOADED_PLAYLIST =
			"com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Keys read from request intents or written to result broadcasts; the *_RES_ID extras name
	 * string-array resources whose contents are passed, array by array, to
	 * Playlist.Builder.addTracks.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app507460.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app507460.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app507460.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app507460.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app507460.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app507460.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app507460.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app507460.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev476632.app507460.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file holding the last status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager";
    /**
     * Static so the loaded or expanded playlist outlives each service instance; written on the
     * worker thread and read through the static accessors from other components.
     */
    private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;

	/**
	 * In-memory copy of the last status; setStatus also persists it for readers outside the
	 * service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL request and not cleared by this class, so once set, each later
	 * load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast15105_PlaylistManager() {
		super("Podcast15105_PlaylistManager");
	}

	//Helper to build playlist load request intents
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, so the file is accepted however old it is;
		// without this extra, onHandleIntent would treat files older than one day as stale.
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast15105_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * @param filename the name of the file to load
	 * @param maxAge the maximum age of the file in milliseconds
	 * @return The new playlist if loaded successfully, or null if not.
	 * If the operation doesn't succeed the playlist status will indicate why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the loader was cancelled or failed, or the file is stale, missing or
		// unreadable; only the fresh path returns a playlist.
		Playlist playlist = null;
		// Kept in the field so a cancel request arriving on the main thread can mark this loader
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAge 86400000 and a file written 90000000 ms ago gives age 90000000 >
					// maxAge, so the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist and handed to AudioService;
						// currentPlaylist is set later, in broadcastLoaded.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						//Send updated Playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other read errors, so receivers
				// of the not-loaded broadcast can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a running service
	 * instance, and gives UNKNOWN when nothing has been saved. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	/**
	 * Common prefix of the action and broadcast strings above; the EXTRA_* keys use a different
	 * prefix without Podcast15105.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev476632.app507460.Podcast15105.PlaylistManager.";
	}

    /**
     * Lets other components replace the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast15105_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * On success it broadcasts SAVED and returns early. A null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field; because status is SAVING by now, onDestroy will not mark
			// this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return; //Return now so we don't report errors!
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field used in broadcast extras and persists the same value for readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

	/**
	 * The status comes from the field, so callers set it first. Filename and playlist id are added
	 * only when non-null: load and save errors pass a filename, and expand errors pass the
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED_PLAYLIST);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding all true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, these read the persisted status, so they reflect the last step of the most
	 * recent request even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor because the service's context is only
		// usable from onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is marked cancelled unless a save is under way, while the expander
	 * is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		//Cancel any background process
		if (status != PlaylistStatus.SAVING /*Do not interrupt saving*/
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread, one queued intent at a time.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any validation, so pollers see activity at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; buildLoadIntent passes 0 to
				// disable the check.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist newPlaylist = loadPlaylist(filename, max_age);
					//If we are cancelled during loading we should set the status and return now
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())
							) {
						// Cancellation takes precedence even when a playlist was returned, so that
						// playlist is neither stored nor announced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (newPlaylist != null) {
						broadcastLoaded(newPlaylist, filename);
					} else {
						// A null result without cancellation is reported with the status set in
						// loadPlaylist as EXTRA_STATUS.
						broadcastUnloaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so a setCurrentPlaylist call during
				// expansion does not change the base being expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;

				// Each id must name a string-array resource; 0 is used when the extra is missing.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a filename other than the empty
				// string; a null filename passes this test and is then rejected by savePlaylist
				// with ERROR_SAVING.
				boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				//If we were cancelled before expanding, report it and skip the expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					//Do the expanding!
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so ACTION_CANCEL or onDestroy on the main thread can
						// cancel the build while it runs.
						expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(files_res_id);
							String[] title_array = res.getStringArray(titles_res_id);
							String[] desc_array = res.getStringArray(descs_res_id);
							String[] type_array = res.getStringArray(types_res_id);

							//Copy fields from the current playlist to the builder.
							expander.author = oldPlaylist.author;
							// Only the tracks come from the resource arrays; id and name were
							// already passed to the builder constructor.
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.description = oldPlaylist.description;
							expander.link = oldPlaylist.link;

							//Do expanding
							newPlaylist = expander.addTracks(filenames, title_array, desc_array, type_array).build();
						}
					}
				}
				//If cancelled at any point then the expansion has been cancelled.
				if (expander != null && expander.isCancelled()) {
					// Checked after building because cancel() can arrive while addTracks or build
					// is running.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}

				if (newPlaylist != null) {
					//Expanding was successful
					setStatus(PlaylistStatus.EXPANDED);
					//Notify AudioService
					AudioService.onPlaylistExpanded(newPlaylist);
					//Update the current playlist now that we know it's not null
					broadcastExpanded(newPlaylist);
					//Save the expanded playlist if requested
					if (save_after_expanding) {
						// Runs after the expanded broadcast, so receivers first get EXPANDED and
						// then, separately, SAVED or an error for the save.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					// Reached when getResources returned null or the builder produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment, from an earlier load or
				// expand or from setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, unlike onHandleIntent, so a
		// cancel reaches a load or expand that is already running. The intent is still passed to
		// super, which queues it, and onHandleIntent then does nothing with it.
		if (intent != null && Podcast15105_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			//Stop the Service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the playlist as currentPlaylist before broadcasting, so receivers can fetch it with
	 * getCurrentPlaylist; the broadcast itself carries only filename and id.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_LOADED_PLAYLIST);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			//Store the loaded playlist
            currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * Like broadcastLoaded, this replaces currentPlaylist first and then sends only the playlist
	 * id.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_EXPANDED_PLAYLIST);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			//Store the expanded playlist
            currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * Includes the status, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastUnloaded(String filename) {
		Intent unloadedIntent = new Intent();
		unloadedIntent.setAction(BROADCAST_UNLOADED_PLAYLIST);
		unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		unloadedIntent.putExtra(EXTRA_STATUS, status.name());
		unloadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(unloadedIntent);
	}
}
