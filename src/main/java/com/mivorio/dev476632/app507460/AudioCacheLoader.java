package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the app-private file FILENAME, registers it with
 * AudioCacheService.putCacheMap and then broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service was stopped first. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
		String result;
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			try (InputStream in = new FileInputStream(file)) {
				map.read(in);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.putCacheMap(fileName, map);
					result = "LOADED";
				}
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent bcIntent = new Intent("com.mivorio.dev476632.app507460.AudioCacheLoader.broadcast." + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
