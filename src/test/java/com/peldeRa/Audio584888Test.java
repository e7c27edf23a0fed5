/*
 * checks the genre tag of the first episode in the track info, and that the year field comes out
 * empty.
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
public class Audio584888Test extends PodcastScreenJobs<Audio584888> {
	@Override
	Class<Audio584888> screen() { return Audio584888.class; }

	@Override
	String[] titles() { return new String[] {"Hour Opening", "Episode One", "Episode Two", "Radio Live"}; }

	@Test
	public void showsTheGenreOfAnEpisodeAndHidesAnEmptyOne() throws Exception {
		// tags are keyed by episode1's URL, the track behind row 1
		DataSource first = DataSource.toDataSource("http://127.0.0.1:8080/podcast/episode1.mp3",
				Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
		rowMenu(1, TRACK_INFO);
		awaitTrackInfo();
		assertEquals("Episode One", trackInfoTitle());
		assertEquals("Jazz", trackInfoText(R.id.genre_text));
		// the year field is expected empty even though a year tag was added
		assertEquals("", trackInfoText(R.id.year_text));
		assertEquals("The first one.", trackInfoText(R.id.description_text));
	}
}
