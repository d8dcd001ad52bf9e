package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.putCacheMap registered under FILENAME to the app-private
 * file of that name, then broadcasts SAVED; ERROR when it fails, CANCELLED when no map is
 * registered or the service was stopped first. Started with startForegroundService, so it goes
 * to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification, on the channel AudioCacheService creates, that a save or an update shows. */
	static NotificationCompat.Builder buildNotification(IntentService service) {
		return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		if (map == null || cancelled) {
			result = "CANCELLED";
		} else {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent bcIntent = new Intent("com.mivorio.dev476632.app507460.AudioCacheSaver.broadcast." + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
