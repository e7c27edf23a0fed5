package com.peldeRa;

/**
 * receives the tags read from a track, or null when none could be read
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
