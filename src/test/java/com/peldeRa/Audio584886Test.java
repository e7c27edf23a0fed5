/*
 * checks that artist and album tags of the first podcast episode are shown in the track info, next
 * to the title the playlist gives it.
 */
package com.peldeRa;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio584886Test extends PodcastScreenJobs<Audio584886> {
	@Override
	Class<Audio584886> screen() { return Audio584886.class; }

	@Override
	String[] titles() { return new String[] {"Show Opening", "Episode One", "Episode Two", "Radio Live"}; }

	@Test
	public void showsTheTagsOfAnEpisode() throws Exception {
		// tags are bound to episode1's URL, the track of row 1 in titles()
		DataSource episode = DataSource.toDataSource("http://127.0.0.1:8080/podcast/episode1.mp3",
				Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Talk Hosts");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talk Shows");
		rowMenu(1, TRACK_INFO);
		awaitTrackInfo();
		// no title tag was added, so this is the playlist's own title
		assertEquals("Episode One", trackInfoTitle());
		assertEquals("Talk Hosts", trackInfoText(R.id.artist_text));
		assertEquals("Talk Shows", trackInfoText(R.id.album_text));
	}
}
