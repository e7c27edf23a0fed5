/*
 * Carries one fixed snapshot of a SHOUTcast stream's counters, bitrate and song title; every field
 * is final and set only by the constructor, so an instance never changes after it is created.
 */
package com.peldeRa;

/**
 * the status of a SHOUTcast stream, as its /7.html page tells it
 */
public class StreamInfo {
	/**
	 * One instance, with zero counts and an empty title, returned by every empty() call.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
