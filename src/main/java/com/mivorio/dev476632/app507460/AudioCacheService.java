/*
 * Keeps a map of cached audio files, keyed by source URI, for the currently selected cache file,
 * and moves that map between named cache files through separate saver, loader and updater
 * services. Commands arrive through onStartCommand or through direct calls on a bound instance.
 * Downloads go to a downloader service, and its local broadcasts update the map, the foreground
 * notification and the activeDownloads count. A static name-to-map registry holds maps by
 * cache-file name, and startSave registers a map there before it passes only the name to the
 * saver. A save is needed only when lastChangeTime is later than lastSaveTime. The receivers
 * registered in onCreate carry every asynchronous result back, and onDestroy unregisters them.
 */
package com.mivorio.dev476632.app507460;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * Raised once by showForegroundNotification for each downloadFile call that gets past the
	 * pending check. Lowered when that request starts no download, or when a downloader or updater
	 * broadcast ends a pending URI. Reaching zero triggers saveIfChanged and removes the
	 * foreground notification.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Name of the selected cache file. It stays empty until selectCache or switchTo sets it, and
	 * while it is empty startSave refuses to save.
	 */
	private String currentFilename = "";

	// static cacheMaps maps file names to AudioCacheMaps
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the save in flight, or "" when none. startSave ignores a second request for the same
	 * name until the saver reports SAVED, CANCELLED or ERROR.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the load in flight, or "". The loader's CANCELLED, FILE_NOT_FOUND and ERROR results
	 * are acted on only when they name this file.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * A cache file to load once the running save ends. Each saver outcome starts loading it and
	 * then clears it, and startLoad clears it when it is started directly.
	 */
	private String pendingFilename = "";

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs handed to the downloader that have not finished. Each removal sets the field back to
	 * null when the set empties, so isPending must treat null as "none".
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager broadcastManager;
	/**
	 * Both times are System.currentTimeMillis values. Example: a change at 1000, a save started at
	 * 1200 and another change at 1300; SAVED sets lastSaveTime to 1200, and since 1300 > 1200 the
	 * later change still counts as unsaved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/** When the save in flight started; SAVED makes it lastSaveTime, so later changes stay pending. */
	private long saveStartTime;

	/**
	 * Optional outside observer; mapStatusListener passes each status change on to it when it is
	 * non-null.
	 */
	private CacheListener.StatusListener listener;

    /**
     * Reports the outcome of deletions started by a map: a DELETED broadcast on success, or an
     * ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

	// currentMap is the AudioCacheMap selected by currentFilename
	private AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

	/**
	 * Stamping lastChangeTime here is what makes any status change in the attached map count as
	 * unsaved for hasPendingChanges.
	 */
	private CacheListener.StatusListener mapStatusListener = (file, status) -> {
		lastChangeTime = System.currentTimeMillis();
		AudioCacheService.this.broadcastStatusChange(file, status);
		if (listener != null) {
			listener.onStatusChange(file, status);
		}
	};

	/**
	 * The only place the counter is raised, so each call needs exactly one matching decrement to
	 * keep it in step.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive this instance wrapped in a binder and call its public methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the notification channel, but only on API 26+ because the channels classes only exist on
			// API 26+
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, with no lights, vibration, badge or lockscreen display, keeps the
			// download notification quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// currentMap is set to null in onDestroy, so a new map replaces a null or EMPTY one before
		// listeners are attached.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
		}
		// Attaching the listener makes map changes broadcast and mark the cache as unsaved.
		currentMap.statusListener = mapStatusListener;

		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and nulls the field again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in flight when the saver receiver is first registered.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The start intent and its action must be non-null, because equals is called on the action
		// directly.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
			// An absent or empty FILENAME extra falls back to the selected cache file. If both are
			// empty, startSave ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				fileName = currentFilename;
			}
			// With ONLY_IF_CHANGED set, as requestSave sends it, the save runs only when something
			// changed after the last completed save.
			if (!intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				fileName = currentFilename;
			}
			startLoad(fileName);
		} else if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.DOWNLOAD")) {
			// The boolean result of downloadFile is dropped here; progress is reported only
			// through broadcasts.
			downloadFile(intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev476632.app507460.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI"));
		}
		// START_NOT_STICKY: the system does not recreate the service to redeliver a command after
		// it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are detached before the final save, then the map's listeners are cleared so a
		// map kept in the static registry no longer calls into this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a saver for the current map only when hasPendingChanges is true and
		// currentFilename is non-empty.
		saveIfChanged();
        if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

    @Override
    public void onLowMemory() {
		super.onLowMemory();
    }

    /**
     * Writes a "notfound_"-prefixed flag for the name into private preferences, and preload then
     * skips that name. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	// Current Cache Functions
	public final String getCacheDirectory() {
		// Each getter and setter below works on currentMap and falls back to a neutral value ("",
		// empty item, NONE, -1 or false) when no map is set.
		if (currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String fromUri) {
		if (currentMap != null) {
			return currentMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String path) {
		if (currentMap != null) {
			return currentMap.getStatus(path);
		}
		return CacheItem.CacheStatus.NONE;
	}

	public final void setStatus(String path, CacheItem.CacheStatus status) {
		if (currentMap != null) {
			currentMap.setStatus(path, status);
		}
	}

	@Override
	public final int getProgress(String path) {
		if (currentMap != null) {
			return currentMap.getProgress(path);
		}
		return -1;
	}
	public final void setProgressStatus(String path, int progress, CacheItem.CacheStatus status) {
		if (currentMap != null) {
			currentMap.setProgress(path, progress, status);
		}
	}
	public final void setProgress(String path, int progress) {
		if (currentMap != null) {
			currentMap.setProgress(path, progress);
		}
	}

	public final boolean isTracked(String path) {
		if (currentMap != null) {
			return currentMap.isTracked(path);
		}
		return false;
	}

	public final boolean isStored(String path) {
		if (currentMap != null) {
			return currentMap.isStored(path);
		}
		return false;
	}

	public final String getFilePath(String path) {
		if (currentMap != null) {
			return currentMap.getFilePath(path);
		}
		return "";
	}

	public final String getPartialPath(String path) {
		if (currentMap != null) {
			return currentMap.getPartialPath(path);
		}
		return "";
	}

	/**
	 * Returns null for a null or empty name, or while no map has ever been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * The registry is a ConcurrentHashMap created on first use. A null map removes the name's
	 * entry, and a null or empty name is ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Built once and reused. PROGRESS updates set text and progress on this same builder, so later
	 * builds keep the last progress values unless they are changed again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The name must be non-null. Selecting the current name does nothing. With a named current
	 * map, that map is registered and saved before switching without merge. With no name yet,
	 * switching with merge carries the unnamed entries over into the new file.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					putCacheMap(currentFilename, currentMap);
					saveFile(currentFilename);
				} else {
					switchTo(filename, true);
					return;
				}
			}
			switchTo(filename, false);
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE, so that the loader
	 * receiver folds it into the current map. Names flagged by markNotFound and the selected name
	 * are skipped.
	 */
	public final void preload(String filename) {
		if (!filename.isEmpty()) {
			boolean markedNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					markedNotFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!markedNotFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

    private void saveFile(String filename) {
		startSave(filename, currentMap);
    }

	/**
	 * A null or empty name, or a null map, is ignored. The start time is kept so SAVED can mark
	 * changes up to this moment as saved. ContextCompat uses startForegroundService on API 26 and
	 * later, and startService below that.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (filename.equals(savingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, map);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Being a set, a URI already present is not added twice.
	 */
	private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from);
    }


	// AudioCacheService Functions
	public final boolean requestDownload(String key, boolean autoplay) {
		// Plain request: no overwrite and no PendingIntent for autoplay.
		return downloadFile(key, false, autoplay, null);
	}

	final boolean isPending(String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Returns true when the URI is already in flight, already cached, or queued. Returns false
	 * when there is no map, the URI is empty, or external storage is not mounted. The notification
	 * and the counter are raised before these checks, and lowered again when no download starts.
	 */
	public final boolean downloadFile(String from, boolean override, boolean autoplay, PendingIntent playIntent) {
		// A URI already in flight returns true without touching the notification or the counter.
		if (isPending(from)) {
			return true;
		}

		// Show download notification
		Notification notification = getNotificationBuilder().setContentText("")
                .build();
		// The counter goes up before any checks, so each early exit below must call
		// lowerActiveDownloads.
		showForegroundNotification(notification);

		if (currentMap != null && from != null && from.length() > 0) {
			// check if already downloaded already in cache
			if (!override) {
				if (currentMap.isStored(from)) {
					String filePath = currentMap.getFilePath(from);
					File file = new File(filePath);
					if (file.exists()) {
						currentMap.setStatus(from, CacheItem.CacheStatus.READY);
						broadcastAlreadyInCache(from, filePath);
						lowerActiveDownloads();
						return true;
					}
				}
			}
			// The map status goes to QUEUED before the downloader starts, and DOWNLOADING arrives
			// later by broadcast.
			if (FileUtils.isExternalStorageMounted()) {
				currentMap.setStatus(from, CacheItem.CacheStatus.QUEUED);
				File downloadFolder = new File(currentMap.getDirectory());
				// The cache directory is created if needed; mkdirs' result is not checked.
				downloadFolder.mkdirs();
				// The path chosen by createPath is recorded in the map, so getFilePath below
				// returns it as the download target.
				String partialPath = currentMap.createPath(from);
				currentMap.setPath(from, partialPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", from);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", currentMap.getFilePath(from));
				intent.putExtra("com.mivorio.dev476632.app507460.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", autoplay);
				// The cache-file name travels with the download so the receiver can tell whether
				// its result belongs to the map that is then selected.
				intent.putExtra("com.mivorio.dev476632.app507460.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev476632.app507460.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					intent.putExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT", playIntent);
				}
				intent.putExtra("com.mivorio.dev476632.app507460.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// A text/html response is listed as unacceptable for an audio download.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev476632.app507460.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Marked pending only after the downloader has been started.
				addPendingDownload(from);
				return true;
			}
		}

		// Reached when there is no map, the URI is null or empty, or external storage is not
		// mounted.
		lowerActiveDownloads();
		return false;
	}

	/**
	 * Lowers the count for a request that started no download, as a finished download does.
	 */
	private void lowerActiveDownloads() {
		// Clamped at zero. At zero, unsaved changes are saved and stopForeground(true) also
		// removes the notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns true once storage is mounted and the URI is stored, even if the recorded path is
	 * empty. An existing file is deleted asynchronously, and the callback updates the map captured
	 * at call time even if another map has been selected since. A file already gone is marked not
	 * stored at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (currentMap == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (FileUtils.isExternalStorageMounted() && currentMap.isStored(uri)) {
			final String path = currentMap.getFilePath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					final AudioCacheMap map = currentMap;
					FileDeleteTask task = new FileDeleteTask(success -> {
						if (success) {
							map.setStored(uri, false);
							map.setStatus(uri, CacheItem.CacheStatus.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
						}
					});
					task.execute(path);
				} else {
					currentMap.setStored(uri, false);
					currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the map's stored flag for the URI directly, without touching any file.
	 */
	public final void setRetained(String from, boolean value) {
		if (currentMap != null) {
			currentMap.setStored(from, value);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast then
	 * updates the map and the counter.
	 */
	public final void cancelDownload(String from) {
		if (currentMap == null || from == null || from.length() <= 0) {
			return;
		}
		CacheItem.CacheStatus status = currentMap.getStatus(from);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev476632.app507460.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", from);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev476632.app507460.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Each broadcast method sends through LocalBroadcastManager, so only receivers inside this app
	 * process get it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error: the FILE extra is empty and no message is attached.
	 */
	final void broadcastError() {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String fromUri, String message) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum constant name.
	 */
	private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String fileName) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
	}

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A result counts as selected when its cache-file name equals currentFilename. Otherwise it
	 * still updates the current map if that map tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isSelected = false;
			String cacheFilename = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.AUDIO_CACHE_FILENAME");
			if (cacheFilename != null) {
				if (cacheFilename.equals(currentFilename)) {
					isSelected = true;
				}
			}
			if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isSelected || currentMap.isTracked(from)) {
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.TO_PATH");
						currentMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
						// Adding the URI here makes later isPending checks true even for downloads
						// started elsewhere.
						addPendingDownload(from);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", from);
						broadcastIntent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			// The DOWNLOADING block above ends without else, so each action is also tested against
			// this chain.
			if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isSelected || currentMap.isTracked(from)) {
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.TO_PATH");
						// Marked stored before the DOWNLOADED status change, so status listeners
						// already see a stored entry.
						currentMap.setStored(from, true);
						currentMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									// A PendingIntent that was cancelled is ignored, and playback
									// simply does not start.
									playIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Read before the URI is removed from the set, since removal would make
						// isPending false.
						boolean pending = isSelected || isPending(from);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, toPath);
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache file goes to the updater service, with the
					// original extras plus the cache name, key and path, so that file's map
					// records the download. Its SAVED broadcast is handled in
					// AudioCacheUpdaterReceiver.
					if (!isSelected) {
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.TO_PATH");
						if ((cacheFilename != null) && (cacheFilename.length() > 0) && (from != null) && (from.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
							Intent updaterIntent = new Intent("com.mivorio.dev476632.app507460.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev476632.app507460.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.mivorio.dev476632.app507460.extra.KEY", from);
							updaterIntent.putExtra("com.mivorio.dev476632.app507460.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isSelected || currentMap.isTracked(from)) {
						long current = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.TO_PATH");
						String message = "";
						if (toPath != null) {
							message = toPath;
							int pos = message.lastIndexOf('/');
							if (pos < 0) {
								pos = message.lastIndexOf('\\');
							}
							if (pos >= 0) {
								message = message.substring(pos + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(message)
								.setProgress((int) total, (int) current, false)
								.build();
						// The same id as startForeground, so this replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isSelected || currentMap.isTracked(from)) {
						currentMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
						// Only a counted request lowers the counter; the set entry is removed
						// first so isPending turns false for it.
						boolean pending = isSelected || isPending(from);
						if (pending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isSelected || currentMap.isTracked(from)) {
						currentMap.setStatus(from, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE");
						// An error with a message is broadcast with it, and an error without one
						// falls back to the generic broadcast.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.mivorio.dev476632.app507460.extra.FILE", from);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						boolean pending = isSelected || isPending(from);
						if (pending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's reports for downloads that belonged to another cache file, keyed by
	 * KEY. SAVED broadcasts DOWNLOADED in both branches; only a pending key also lowers the
	 * counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.KEY");
				if (from != null && from.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app507460.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					boolean pending = isPending(from);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(from, toPath);
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.KEY");
				if (from != null && from.length() > 0) {
					boolean pending = isPending(from);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.KEY");
				if (from != null && from.length() > 0) {
					boolean pending = isPending(from);
					if (pending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only results naming savingFilename are handled. SAVED moves lastSaveTime to saveStartTime,
	 * not to now, so changes made during the save stay pending. Each outcome clears savingFilename
	 * and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev476632.app507460.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					AudioCacheService.this.broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE comes from preload. The loaded map absorbs the current entries,
	 * becomes current under currentFilename, its file is deleted and flagged not found, and its
	 * registry entry is dropped. Without the flag, a load is used only if it is for the selected
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.MERGE_AND_DELETE", false)) {
						boolean changed = false;
						if (!fileName.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {
								map.deleteListener = mapDeleteListener;
								map.statusListener = mapStatusListener;
								if (map != currentMap && currentMap != null) {
									map.merge(currentMap);
								}
								currentMap = map;
								// Registers the merged map under the selected name; with an empty
								// currentFilename, putCacheMap ignores the call.
								AudioCacheService.putCacheMap(currentFilename, currentMap);
								// The merged file lives in the app's private files directory, and
								// its deletion result is ignored.
								File file = getFileStreamPath(fileName);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(success -> {
									});
									task.execute(filePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								changed = true;
							}
						}
						if (changed) {
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFilename)) {
						// With merge, entries collected in the placeholder map while loading are
						// folded into the loaded map.
						switchTo(fileName, true);
						if (fileName.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				// A missing file for a merge is flagged so preload does not ask for it again. For
				// a normal load it is reported as an error only if that load is still in flight.
				if (intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
				// Loader errors during a merge are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFilename)) {
						AudioCacheService.this.broadcastError();
						loadingFilename = "";
					}
				}
            }
		}
	}

	final void startLoad(String fileName) {
		// A repeat request for the load already in flight is ignored. loadingFilename is set
		// before the loader starts, so its results can be matched.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.FILENAME", fileName);
			loadingFilename = fileName;
			startService(intent);
			if (fileName.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

    /**
     * An unknown name gets a fresh, empty map (with merge, the current one) registered under it,
     * and a load is started; the LOADED result then calls back here with merge. A known map is
     * reused with its listeners reattached. currentFilename changes last.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map;
        map = getCacheMap(filename);
        if (map == null) {
            // With merge, the entries gathered so far are the placeholder the LOADED result merges.
            if (!merge) {
                // Without merge, a fresh empty map replaces the current one; with merge, the
                // current map is kept and registered under the new name.
                currentMap = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
            }
            currentMap.statusListener = mapStatusListener;
            AudioCacheService.putCacheMap(filename, currentMap);
            startLoad(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
			if (merge) {
				if (currentMap != null && map != currentMap) {
					map.merge(currentMap);
				}
			}
            currentMap = map;
        }
        // The LOADED handler compares against currentFilename, so it has to name the new file by
        // the time the asynchronous load reports back.
        currentFilename = filename;
    }

	/**
	 * Saves the selected map under its name only when hasPendingChanges is true.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSave(currentFilename, currentMap);
		}
	}

	/**
	 * With a live instance the check runs directly. Otherwise a SAVE_CACHE intent with
	 * ONLY_IF_CHANGED starts the service, which then saves only if its state shows unsaved
	 * changes.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent("com.mivorio.dev476632.app507460.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev476632.app507460.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
    }

}
