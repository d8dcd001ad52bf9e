package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as stored and DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME,
 * which is not the selected one, and saves that cache's file. The map registered under the name
 * is used if there is one, else the file is read. Broadcasts SAVED, ERROR, or CANCELLED when the
 * service was stopped first, echoing every extra (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			File file = getFileStreamPath(fileName);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						map.read(in);
					}
				}
			}
			String directory = map.getDirectory() + File.separator;
			if (map.getPartialPath(key).length() == 0 && path.startsWith(directory)) {
				map.setPath(key, path.substring(directory.length()));
			}
			map.setStored(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					map.write(out);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent bcIntent = new Intent("com.mivorio.dev476632.app507460.AudioCacheUpdater.broadcast." + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
