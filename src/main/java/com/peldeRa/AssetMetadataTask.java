/*
 * reads the tags of an asset opened as a file descriptor on a background thread and hands them to
 * the listener on the main thread; tag parsing is shared with NetworkMetadataTask.readTags, and a
 * retriever error or an asset with no tags gives null.
 */
package com.peldeRa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * reads the tags of a bundled asset
 */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo load(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// the offset and length bound the read to this asset's bytes within the file the
			// descriptor opens.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return NetworkMetadataTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void deliver(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
