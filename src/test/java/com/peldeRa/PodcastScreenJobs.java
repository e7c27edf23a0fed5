/*
 * Fixes where a podcast screen's bundled, remote and stream rows sit. It adds two checks to the
 * inherited screen jobs: refreshing re-expands the feed, and asking for track info with no track
 * shows a toast.
 */
package com.peldeRa;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * the jobs of a screen whose playlist holds a podcast feed, expanded through the screen's own manager
 */
public abstract class PodcastScreenJobs<T extends Activity> extends AudioScreenJobs<T> {
	@Override
	int assetRow() { return 0; }

	@Override
	int remoteRow() { return 1; }

	@Override
	int streamRow() { return 3; }

	@Test
	public void refreshExpandsThePlaylistAgain() {
		// The refreshed feed holds one episode, so three rows are expected, with row 1 becoming
		// Episode Three. Tapping that row must make the audio service play the episode's enclosure
		// URL.
		stations.serve("/podcast/feed.xml", 200, "application/rss+xml", "<rss><channel>"
				+ "<item><title>Episode Three</title><enclosure url=\"http://127.0.0.1:8080/podcast/episode3.mp3\"/></item>"
				+ "</channel></rss>");
		menu(R.id.refresh);
		assertEquals(3, rows().size());
		View row = rows().get(1);
		assertEquals("Episode Three", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		tapRow(1);
		assertEquals("http://127.0.0.1:8080/podcast/episode3.mp3", host.audioService.getCurrentItem().uri);
	}

	@Test
	public void trackInfoWithoutATrackSaysSo() {
		// Dialog 3 is asked for with no track playing, and once the started services run, the
		// latest toast must say that track info could not be had.
		activity.showDialog(3);
		host.runStartedServices();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
