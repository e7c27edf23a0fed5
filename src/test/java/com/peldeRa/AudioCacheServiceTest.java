/*
 * drives AudioCacheService against a local TestServer: downloads with and without autoplay, error
 * replies, cancelled downloads, deletion, and the ledger being saved, read back in a new host and
 * merged with another. Broadcasts records what the service sends, and the tests check those
 * actions and extras. The last test exercises AudioCacheMap alone, with its size limit and delete
 * callback.
 */
package com.peldeRa;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.example.player.AudioCache.broadcast.";
	/**
	 * 40000 bytes, enough for a real transfer; setUp fills it with 7
	 */
	private static final byte[] EPISODE = new byte[40000];
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private AudioCacheService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		// a constant nonzero byte, so a file of zeros of the right length fails the byte compare
		Arrays.fill(EPISODE, (byte) 7);
		broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
		host = new Host();
		service = host.cacheService;
	}

	/**
	 * polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so posted
	 * work runs; the closing assert turns a timeout into a failure
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * delivers the intent straight to onStartCommand, then has the host run the services that call
	 * started, so the caller can assert at once
	 */
	private void request(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
		Intent intent = new Intent("com.peldeRa.AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra("com.peldeRa.extra.FROM_URI", uri);
		intent.putExtra("com.peldeRa.extra.AUTOPLAY", autoplay);
		if (autoplayIntent != null) intent.putExtra("com.peldeRa.extra.AUTOPLAY_INTENT", autoplayIntent);
		service.onStartCommand(intent, 0, 1);
		host.runStartedServices();
	}

	@Test
	public void downloadsAnEpisodeAndPlaysItWhenAsked() throws Exception {
		try (TestServer server = new TestServer(0)) {
			server.serve("/episode.mp3", 200, "audio/mpeg", EPISODE);
			String url = server.url("/episode.mp3");
			// a one-track playlist whose track 0 is the URL being downloaded, which the PLAY
			// intent below names by index
			host.audioService.setPlaylist(new Playlist.PlaylistExpander("episodes", "").addTracks(new String[] {url},
					new String[] {"Episode"}, new String[] {""}, new String[] {"episode"}).build());
			Intent play = new Intent("com.peldeRa.audio.action.PLAY", null, app, AudioService.class);
			play.putExtra("com.peldeRa.extra.TRACK_INDEX", 0);
			PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
			// autoplay is true with a PendingIntent, so once the file is down the audio service
			// should be playing
			request("DOWNLOAD", url, true, autoplay);

			CacheItem item = service.getItem(url);
			assertEquals(CacheItem.Status.DOWNLOADED, item.status);
			assertTrue(item.pinned);
			assertTrue(service.isCached(url));
			// the cached file must match the served bytes exactly, not just in length
			assertArrayEquals(EPISODE, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
			assertEquals(url, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra("com.example.player.extra.FROM_URI"));
			assertTrue(host.audioService.isPlaying());

			// a second download of a cached URL: the item goes back to READY, ALREADY_IN_CACHE is
			// broadcast, and no foreground notification is shown
			request("DOWNLOAD", url, false, null);
			assertEquals(CacheItem.Status.READY, service.getItem(url).status);
			assertTrue(broadcasts.actions().contains(BROADCAST + "ALREADY_IN_CACHE"));
			assertNull(shadowOf(service).getLastForegroundNotification());
		}
	}

	@Test
	public void aMissingFileOrAWebPageIsADownloadError() throws Exception {
		try (TestServer server = new TestServer(0)) {
			// a 200 reply with an HTML type, so only the content type marks it as not audio
			server.serve("/login.mp3", 200, "text/html; charset=utf-8", "<html>Sign in</html>");
			// /missing.mp3 is never served, so this request fails at the server
			request("DOWNLOAD", server.url("/missing.mp3"), false, null);
			request("DOWNLOAD", server.url("/login.mp3"), false, null);
			assertEquals(CacheItem.Status.ERROR, service.getItem(server.url("/missing.mp3")).status);
			assertEquals(CacheItem.Status.ERROR, service.getItem(server.url("/login.mp3")).status);
			assertFalse(service.isCached(server.url("/login.mp3")));
			assertFalse(new File(service.getFilePath(server.url("/login.mp3"))).exists());
		}
		// exactly two broadcasts, both ERROR, and nothing else
		assertEquals(Arrays.asList(BROADCAST + "ERROR", BROADCAST + "ERROR"), broadcasts.actions());
		// the message names the content type that was rejected
		assertTrue(broadcasts.last(BROADCAST + "ERROR").getStringExtra("com.example.player.extra.ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void aDownloadCanBeCancelled() throws Exception {
		try (TestServer server = new TestServer(0)) {
			String url = server.url("/long.mp3");
			server.serve("/long.mp3", 200, "audio/mpeg", EPISODE);
			// the fetch is driven by hand, so the cancel can land while the transfer is running
			Intent download = new Intent("com.peldeRa.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
			download.putExtra("com.peldeRa.extra.FROM_URI", url);
			service.onStartCommand(download, 0, 1);
			Intent fetch = shadowOf(app).getNextStartedService();
			FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
			// runs when the server receives the request: the cancel is made and its intent
			// delivered to the same downloader mid-transfer
			server.onRequest("/long.mp3", () -> {
				service.cancelDownload(url);
				downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			});
			// runs the fetch on the test thread; it sees the cancel and leaves no file
			downloader.onHandleIntent(fetch);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
			assertFalse(new File(service.getFilePath(url)).exists());

			// a cancel for a download still queued behind another
			String queued = server.url("/queued.mp3");
			server.serve("/queued.mp3", 200, "audio/mpeg", EPISODE);
			download.putExtra("com.peldeRa.extra.FROM_URI", queued);
			service.onStartCommand(download, 0, 3);
			Intent fetchQueued = shadowOf(app).getNextStartedService();
			service.cancelDownload(queued);
			// here the cancel reaches the downloader before the queued fetch starts, the other
			// order from the first case
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
			downloader.onHandleIntent(fetchQueued);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CacheItem.Status.CANCELLED, service.getItem(queued).status);
			assertFalse(new File(service.getFilePath(queued)).exists());
		}
	}

	@Test
	public void deletesACachedFile() throws Exception {
		try (TestServer server = new TestServer(0)) {
			server.serve("/episode.mp3", 200, "audio/mpeg", EPISODE);
			String url = server.url("/episode.mp3");
			request("DOWNLOAD", url, false, null);
			File file = new File(service.getFilePath(url));
			assertTrue(file.exists());

			// deletion finishes later, so the test waits for the DELETED broadcast before checking
			// the file
			request("DELETE", url, false, null);
			waitFor(() -> broadcasts.actions().contains(BROADCAST + "DELETED"));
			assertFalse(file.exists());
			assertFalse(service.isCached(url));
			// the entry stays, back at READY, with its file gone
			assertEquals(CacheItem.Status.READY, service.getItem(url).status);
		}
	}

	@Test
	public void theLedgerIsSavedAndLoadedBackAndAnotherIsMergedIn() throws Exception {
		service.selectCache("audio_cache.dat");
		host.runStartedServices();
		service.setStatus("http://127.0.0.1:8080/podcast/episode1.mp3", CacheItem.Status.DOWNLOADED);
		service.setPinned("http://127.0.0.1:8080/podcast/episode1.mp3", true);
		// SAVE_CACHE writes the selected ledger under the given filename and answers with SAVED
		Intent save = new Intent("com.example.player.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		save.putExtra("com.example.player.extra.FILENAME", "audio_cache.dat");
		service.onStartCommand(save, 0, 2);
		host.runStartedServices();
		assertTrue(broadcasts.actions().contains(BROADCAST + "SAVED"));

		// a second ledger with one QUEUED entry, written straight to a file for the merge below
		AudioCacheMap older = new AudioCacheMap(10, null);
		older.setStatus("http://127.0.0.1:8080/podcast/episode2.mp3", CacheItem.Status.QUEUED);
		older.write(app.getFileStreamPath("Audio584882_cache.dat"));

		// a new process: nothing is registered, the service reads its ledger back
		service.onDestroy();
		host.runStartedServices();
		AudioCacheService.registerMap("audio_cache.dat", null);
		host = new Host();
		service = host.cacheService;
		service.selectCache("audio_cache.dat");
		host.runStartedServices();
		assertTrue(service.isCached("http://127.0.0.1:8080/podcast/episode1.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://127.0.0.1:8080/podcast/episode1.mp3").status);

		// merges the other ledger into the current one and deletes its file; the wait is on that
		// file disappearing
		service.mergeAndDelete("Audio584882_cache.dat");
		host.runStartedServices();
		waitFor(() -> !app.getFileStreamPath("Audio584882_cache.dat").exists());
		assertEquals(CacheItem.Status.QUEUED, service.getItem("http://127.0.0.1:8080/podcast/episode2.mp3").status);
		// the merge adds episode2 and keeps episode1 as it was
		assertTrue(service.isCached("http://127.0.0.1:8080/podcast/episode1.mp3"));
	}

	@Test
	public void theMapDropsItsOldestUnkeptEntriesPastItsSize() throws Exception {
		List<String> deleted = new ArrayList<>();
		// room for two entries; the callback logs the dropped key and whether its file was deleted
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File old = File.createTempFile("old", ".mp3");
		// pinned, so it is passed over even though it is the oldest entry
		map.setPath("kept", "/nowhere/kept.mp3");
		map.setPinned("kept", true);
		map.setPath("old", old.getAbsolutePath());
		// a third entry, one over the limit: "old" is the oldest entry not pinned, so it goes and
		// its temp file is deleted
		map.setStatus("new", CacheItem.Status.QUEUED);
		// eviction happens later, so the test waits for "old true" in the log
		waitFor(() -> deleted.contains("old true"));
		assertFalse(old.exists());
		assertTrue(map.containsKey("kept"));
		assertTrue(map.containsKey("new"));
		assertFalse(map.containsKey("old"));
	}
}
