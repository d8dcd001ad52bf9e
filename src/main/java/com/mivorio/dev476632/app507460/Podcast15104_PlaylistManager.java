/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. It also records the current stage as a status
 * name in private shared preferences, so other components can poll it through readStatus and the
 * is* helpers. A load reads a file through a PlaylistLoader, rejects the result as stale when it
 * is older than the requested age, and otherwise publishes it as the static shared playlist. An
 * expand builds a fuller playlist from that shared one plus four resource string arrays, and can
 * save it afterwards. A save writes the shared playlist to a named file. Cancel requests are
 * caught in onStartCommand on the main thread, so they can flag the loader or builder while a
 * worker call is still busy.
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

public class Podcast15104_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix and extra keys on the next one, so the
	 * two families stay distinct even for the same suffix.
	 */
	private static final String k_packagePrefix = "com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager.";
	private static final String k_extraPrefix = "com.mivorio.dev476632.app507460.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under k_statusPref;
	 * readStatus and saveStatusPref both open this same file.
	 */
	private static final String k_prefsName = "com.mivorio.dev476632.app507460.Podcast15104.PlaylistManager";
	private static final String k_statusPref = "STATUS";
	public static final String action_load = k_packagePrefix + "action.LOAD";
	public static final String action_save = k_packagePrefix + "action.SAVE";
	public static final String action_expand = k_packagePrefix + "action.EXPAND";
	public static final String action_cancel = k_packagePrefix + "action.CANCEL";
	public static final String broadcast_loaded = k_packagePrefix + "broadcast.PLAYLIST_LOADED";
	public static final String broadcast_saved = k_packagePrefix + "broadcast.PLAYLIST_SAVED";
	public static final String broadcast_expanded = k_packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String broadcast_not_loaded = k_packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcast_error = k_packagePrefix + "broadcast.ERROR";
	private static final String extra_filename = k_extraPrefix + "extra.FILENAME";
	/**
	 * Maximum accepted age of a loaded file in milliseconds; a load intent without it defaults to
	 * one day, and zero or less turns the age check off.
	 */
	private static final String extra_max_age = k_extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String extra_files_res_id = k_extraPrefix + "extra.FILES_RES_ID";
	private static final String extra_track_types_res_id = k_extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String extra_titles_res_id = k_extraPrefix + "extra.TITLES_RES_ID";
	private static final String extra_descriptions_res_id = k_extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String extra_save_after_expanding = k_extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String extra_status = k_extraPrefix + "extra.STATUS";
	public static final String extra_playlist_id = k_extraPrefix + "extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives each service instance; set by a successful load or expand broadcast
	 * or by setSharedPlaylist, and read as the source for expand and save.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * its name also travels in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and builder of the current job are kept in fields so onStartCommand and onDestroy can
	 * cancel work in flight from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	public Podcast15104_PlaylistManager() {
		super("Podcast15104_PlaylistManager");	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method sends through this manager, so broadcasts stay inside the app
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// The status becomes LOADING before the filename is checked, so pollers see the attempt
		// even when a missing or empty name then ends as ERROR_LOADING.
		if (action_load.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(extra_filename);
			final long maxAgeMillis = intent.getLongExtra(extra_max_age, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel that arrives during the load wins over its result: even a playlist that
				// did load is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// A null result carries the status left by loadPlaylist, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcast_not_loaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extra_status, status.name());
					broadcastIntent.putExtra(extra_filename, filename);
				   	localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (action_expand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The static playlist is read once into a local, so the whole expand works on the same
			// source.
			final Playlist sourcePlaylist = sharedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;
			// All four ids are expected to name string arrays; an absent extra reads as 0.
			final int filesResId = intent.getIntExtra(extra_files_res_id, 0);
			final int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
			final int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
			final int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
			final String filename = intent.getStringExtra(extra_filename);
			// An empty filename turns saving off; a null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(extra_save_after_expanding, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is stored in the field before the arrays are read, so a cancel
					// from the main thread can reach it during the build.
					playlistExpander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);		
						// Metadata comes from the source playlist, while the tracks come from the
						// four arrays passed together to addTracks.
						playlistExpander.author = sourcePlaylist.author;
						playlistExpander.imageUrl = sourcePlaylist.imageUrl;
						playlistExpander.name = sourcePlaylist.name;
						playlistExpander.description = sourcePlaylist.description;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after the build, so a cancel during addTracks or build discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the broadcast then replaces the shared playlist, so
				// a later save action writes the expanded version.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				// Saving runs in the same worker call, so its SAVING then SAVED or ERROR_SAVING
				// statuses follow EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}
		else if (action_save.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is shared at this moment; a null playlist or filename ends
			// as ERROR_SAVING.
			savePlaylist(sharedPlaylist, intent.getStringExtra(extra_filename));
		}
		else if (action_cancel.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file loads, the loader has neither failed nor been
	 * cancelled, and the file is fresh enough; every other path returns null and leaves a status
	 * behind.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The clock is read before loading, so time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long ageMillis = now - playlistLoader.timestamp;
				// With maxAgeMillis of one day (86,400,000) and a file stamped 90,000,000 ms ago,
				// the age exceeds the limit and the status becomes STALE; a future timestamp gives
				// a negative age and is stale too, while a maxAgeMillis of 0 accepts any age.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before the loaded broadcast publishes
					// it as shared.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist and is stored in the shared field,
	 * which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so destroying the service does not
		// cancel a save; a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action_cancel.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPackagePrefix() {
		return k_packagePrefix;
	}

	/**
	 * Reads the last status written by any instance and returns UNKNOWN when none is stored;
	 * valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(k_prefsName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(k_statusPref)) {
				String name = sharedPreferences.getString(k_statusPref, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * Updates the field, then persists its name, so the broadcast that follows and any readStatus
	 * caller see the same stage.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(k_statusPref, this.status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_loaded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Publishing here makes a successfully loaded playlist the source for later expand and
		// save actions.
		sharedPlaylist = playlist;
		broadcastIntent.putExtra(extra_filename, filename);
		broadcastIntent.putExtra(extra_playlist_id, playlist.id);
	   	localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_expanded);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		broadcastIntent.putExtra(extra_playlist_id, playlist.id);
	   	localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_saved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_filename, filename);
	   	localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(broadcast_error);	
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extra_status, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extra_filename, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extra_playlist_id, playlistId);
		}
	   	localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(final String prefName, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(k_prefsName, Context.MODE_PRIVATE);
	    if (sharedPreferences == null) {
	    	return;
	    }
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (editor == null) {
	    	return;
	    }
	    editor.putString(prefName, status.name());
	    // commit writes synchronously, so the new status is on disk before setStatus returns.
	    editor.commit();		
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Sets max age to 0, which turns off the age check in loadPlaylist, so a saved file of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {	
		Intent intent = new Intent(action_load, null, context, Podcast15104_PlaylistManager.class); 
		intent.putExtra(extra_filename, filename);
		intent.putExtra(extra_max_age, 0L);
		return intent;
	}

	/**
	 * These helpers reread preferences on every call, so they reflect the last stage written even
	 * after the service has stopped.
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

}
