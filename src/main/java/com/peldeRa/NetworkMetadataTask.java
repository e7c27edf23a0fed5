/*
 * reads the tags of a remote file by its URL on a background thread and hands them to the listener
 * on the main thread. readTags and tag also serve AssetMetadataTask, so both sources give the same
 * TrackInfo fields.
 */
package com.peldeRa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * reads the tags of a remote file
 */
public class NetworkMetadataTask extends LoaderTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public NetworkMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo load(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// the header map is empty; a source the retriever cannot open raises a runtime
			// exception, which load turns into null.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void deliver(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	/**
	 * the tags the retriever found, or null when it found none
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		// five missing or blank tags each give "" and join to "", so no TrackInfo is made; one
		// non-empty tag, such as only a genre, is enough for a result.
		if ((title + artist + album + year + genre).isEmpty()) return null;
		return new TrackInfo(title, artist, album, year, genre);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// trimming makes a tag of only spaces count as empty.
		return value != null ? value.trim() : "";
	}
}
