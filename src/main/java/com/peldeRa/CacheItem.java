package com.peldeRa;

/**
 * one entry of the download cache: where its file is, how far it has come, and whether it is kept
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = "";
	public String tempPath = "";
	public Status status = Status.NONE;
	public int progress;
	/**
	 * the file is downloaded and kept in the cache
	 */
	public boolean pinned;

	public static CacheItem empty() {
		return EMPTY;
	}
}
