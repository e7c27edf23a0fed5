/*
 * checks that a track bundled as an asset shows its tag title beside its playlist title in the
 * track info. The overrides name the screen, the titles of its rows in order and which row is an
 * asset, a remote file or a stream.
 */
package com.peldeRa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio530834Test extends AudioScreenJobs<Audio530834> {
	@Override
	Class<Audio530834> screen() { return Audio530834.class; }

	@Override
	String[] titles() { return new String[] {"Quiet Start", "Sample Song", "Radio Live"}; }

	/**
	 * indices into titles(): 0 is "Quiet Start", 1 "Sample Song", 2 "Radio Live"
	 */
	@Override
	int assetRow() { return 0; }

	@Override
	int remoteRow() { return 1; }

	@Override
	int streamRow() { return 2; }

	@Test
	public void showsTheTagTitleOfABundledFile() throws Exception {
		// the asset's descriptor is opened by the screen: its tags are known by offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio530834/playlist_0/silence.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Hush");
		}
		rowMenu(0, TRACK_INFO);
		awaitTrackInfo();
		// the playlist title, a blank line, then the title tag
		assertEquals("Quiet Start\n\nHush", trackInfoTitle());
		assertEquals("A short quiet track that comes with the app.", trackInfoText(R.id.description_text));
	}
}
