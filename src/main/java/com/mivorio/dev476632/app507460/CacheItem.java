package com.mivorio.dev476632.app507460;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the file an audio URI is cached in, relative to the map's
 * directory, whether that file is kept, the entry's status and its saved playback position.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	/** Path of the cached file relative to the map's directory; "" when none was created. */
	public String fileName = "";
	/** True once the file is downloaded and kept in the cache. */
	public boolean retained;
	/** Saved playback position in milliseconds, -1 when none. */
	public int progress = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
