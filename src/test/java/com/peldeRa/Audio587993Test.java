/*
 * checks that the second episode's album tag reaches the track info and that a tag never added
 * leaves its field empty.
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
public class Audio587993Test extends PodcastScreenJobs<Audio587993> {
	@Override
	Class<Audio587993> screen() { return Audio587993.class; }

	@Override
	String[] titles() { return new String[] {"Story Opening", "Episode One", "Episode Two", "Radio Live"}; }

	@Test
	public void showsTheTagsOfAnEpisode() throws Exception {
		// keyed by episode2's URL, the track of row 2 ("Episode Two")
		DataSource episode = DataSource.toDataSource("http://127.0.0.1:8080/podcast/episode2.mp3",
				Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stories, Vol. 2");
		rowMenu(2, TRACK_INFO);
		awaitTrackInfo();
		assertEquals("Episode Two", trackInfoTitle());
		assertEquals("Stories, Vol. 2", trackInfoText(R.id.album_text));
		// no artist tag was added, so the field reads ""
		assertEquals("", trackInfoText(R.id.artist_text));
	}
}
