/*
 * Runs the three metadata lookups under Robolectric and checks what reaches their listeners.
 * OnlineMetadataTask reads a live stream's status page from a local TestServer. AssetMetadataTask
 * and NetworkMetadataTask read the tags that ShadowMediaMetadataRetriever was told to return for a
 * given data source. Both listeners append to one shared results list, so each test asserts by
 * position, in the order the callbacks fired. Each task is driven to its end by finish before any
 * assertion.
 */
package com.peldeRa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	/**
	 * Filled by both listeners in callback order. It is fresh for every test, because JUnit
	 * creates a new instance of the class for each test method.
	 */
	private final List<Object> results = new ArrayList<>();

	/**
	 * An error is stored as the source and the code joined by a space, e.g. stream + " -1", so it
	 * can be compared as one string.
	 */
	private final OnlineMetadataTask.Listener streamListener = new OnlineMetadataTask.Listener() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String source, int code) {
			results.add(source + " " + code);
		}
	};

	/**
	 * A null TrackInfo, which the lookup gives when the file's tags cannot be read, is recorded as
	 * the text "no tags".
	 */
	private final TrackInfoListener tagListener = info -> results.add(info == null ? "no tags" : info);

	/**
	 * Waits for the background work, then runs the main looper's pending messages. AsyncTask posts
	 * its result callback to the main thread, so without the idle the listener would not yet have
	 * been called when the assertions run.
	 */
	private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsALiveStreamsStatus() throws Exception {
		try (TestServer server = new TestServer(0)) {
			// The page is served at /7.html while the task is given /stream, so the task is
			// expected to find the page from the stream's address. The body's fields are read in
			// order as current listeners, status, peak, max, unique, bitrate and title. The title
			// keeps its own comma, so everything after the sixth comma belongs to it.
			server.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
			finish(new OnlineMetadataTask(streamListener).execute(server.url("/stream")));
		}
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getSongTitle());
	}

	@Test
	public void aMissingOrMalformedStatusPageIsReportedAndStillEndsTheLookup() throws Exception {
		try (TestServer server = new TestServer(0)) {
			String stream = server.url("/stream");
			// Nothing is served yet, so TestServer answers 404, which is expected as code -1. The
			// next two pages, one with no commas and one with non-numeric fields, are both
			// expected as -3.
			finish(new OnlineMetadataTask(streamListener).execute(stream));
			server.serve("/7.html", 200, "text/html", "<html><body>Server is down</body></html>");
			finish(new OnlineMetadataTask(streamListener).execute(stream));
			server.serve("/7.html", 200, "text/html", "<html><body>a,b,c,d,e,f,g</body></html>");
			finish(new OnlineMetadataTask(streamListener).execute(stream));
			// Each failed lookup reports its error and then still delivers an empty StreamInfo.
			// That is why errors sit at even positions and empty infos at odd ones.
			assertEquals(stream + " -1", results.get(0));
			assertEquals(stream + " -3", results.get(2));
			assertEquals(stream + " -3", results.get(4));
		}
		// assertSame: every failure must hand over the one shared empty instance, not an equal
		// copy.
		assertSame(StreamInfo.empty(), results.get(1));
		assertSame(StreamInfo.empty(), results.get(3));
		assertSame(StreamInfo.empty(), results.get(5));
	}

	@Test
	public void readsTheTagsOfABundledAsset() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio530834/playlist_0/silence.wav");
		// The shadow keys its canned metadata by data source, so this must equal the descriptor,
		// offset and length the task passes to the retriever.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet Ones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hush");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		finish(new AssetMetadataTask(tagListener).execute(afd));
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("The Quiet Ones", info.artist);
		assertEquals("Hush", info.album);
		assertEquals("Ambient", info.genre);
		// No year was registered, and the task is expected to turn the missing value into an empty
		// string rather than null.
		assertEquals("", info.year);
	}

	@Test
	public void readsTheTagsOfARemoteFile() throws Exception {
		String url = "http://127.0.0.1:8080/audio/sample.mp3";
		// Built with an empty header map, to equal the data source the task is expected to open
		// for this URL.
		DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sample Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		finish(new NetworkMetadataTask(tagListener).execute(url));
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Sample Song", info.title);
		assertEquals("1999", info.year);
	}

	@Test
	public void aFileWithoutTagsGivesNullAndACancelledTaskCallsNothing() throws Exception {
		String url = "http://127.0.0.1:8080/audio/untagged.mp3";
		// Makes the retriever throw for this URL, as it would for a file that is not audio. The
		// task must absorb the exception and give the listener null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
				new IllegalArgumentException("not audio"));
		finish(new NetworkMetadataTask(tagListener).execute(url));
		assertEquals("no tags", results.get(0));

		NetworkMetadataTask task = new NetworkMetadataTask(tagListener);
		// Cancelled before execute, so AsyncTask ends through onCancelled instead of
		// onPostExecute. After the looper is idled, the list must still hold only the first
		// result.
		task.cancel(true);
		task.execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		assertTrue(task.isCancelled());
	}
}
