package com.peldeRa;

/**
 * the app's fixed download cache settings
 */
final class CacheSettings {
	private static final boolean DOWNLOADS_ALLOWED = true;
	private static final boolean PLAY_FROM_CACHE = true;
	private static final boolean AUTO_DOWNLOAD = false;

	private CacheSettings() {
	}

	/**
	 * tracks may be downloaded to, and deleted from, the cache
	 */
	static boolean isAllowed() {
		return DOWNLOADS_ALLOWED;
	}

	/**
	 * a downloaded file stands in for its remote track
	 */
	static boolean isCacheEnabled() {
		return PLAY_FROM_CACHE;
	}

	/**
	 * queued tracks are downloaded without being asked
	 */
	static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD;
	}
}
