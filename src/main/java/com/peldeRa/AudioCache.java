package com.peldeRa;

/**
 * what keeps the download state of a playlist's tracks, and tells of its changes
 */
public interface AudioCache {
	/**
	 * AudioCacheMap calls this only when a status really changes, and outside its lock.
	 */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
