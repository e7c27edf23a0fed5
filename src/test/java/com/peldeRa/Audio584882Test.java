/*
 * checks that a podcast episode's artist and year tags, along with its playlist description, reach
 * the track info.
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
public class Audio584882Test extends PodcastScreenJobs<Audio584882> {
	@Override
	Class<Audio584882> screen() { return Audio584882.class; }

	@Override
	String[] titles() { return new String[] {"Station Jingle", "Episode One", "Episode Two", "Radio Live"}; }

	@Test
	public void showsTheTagsOfAnEpisode() throws Exception {
		// keyed by the episode's URL with no headers, so the retriever returns these tags when
		// that URL is read
		DataSource episode = DataSource.toDataSource("http://127.0.0.1:8080/podcast/episode1.mp3",
				Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		rowMenu(1, TRACK_INFO);
		awaitTrackInfo();
		// no title tag is added, so the title shown is the playlist's "Episode One"
		assertEquals("Episode One", trackInfoTitle());
		assertEquals("The Hosts", trackInfoText(R.id.artist_text));
		assertEquals("2026", trackInfoText(R.id.year_text));
		assertEquals("The first one.", trackInfoText(R.id.description_text));
	}
}
