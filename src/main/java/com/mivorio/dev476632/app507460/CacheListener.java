package com.mivorio.dev476632.app507460;

/**
 * Read access to cache entries by URI, implemented by AudioCacheService and read by the episode
 * lists.
 */
public interface CacheListener {

	CacheItem.CacheStatus getStatus(String path);

	int getProgress(String path);

	/** Told of every status change of an entry, with the entry's URI. */
	interface StatusListener {
		void onStatusChange(String file, CacheItem.CacheStatus status);
	}
}
