/*
 * Drives the per-screen playlist managers, each an IntentService, by handing them EXPAND, SAVE,
 * LOAD and CANCEL intents. It then checks three things: the broadcasts recorded by Broadcasts, the
 * status the manager reports, and the current playlist it keeps behind static getCurrentPlaylist
 * and setCurrentPlaylist. Action and broadcast names carry the screen's name, while every manager
 * shares one prefix for extra keys. Feeds are fetched over HTTP from a TestServer on port 8080.
 * Tests set the current playlist before expanding, and the later checks show whether the expansion
 * replaced it.
 */
package com.peldeRa;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key. It is the same for all managers, unlike action names, which
	 * include the screen name.
	 */
	private static final String EXTRA = "com.peldeRa.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * the arrays of a screen whose playlist holds a feed
	 */
	private static final int[] FEED_ARRAYS = {R.array.Audio584882_track_files, R.array.Audio584882_track_titles,
			R.array.Audio584882_track_descriptions, R.array.Audio584882_track_types};

	/**
	 * Reads the four array ids by index as files, titles, descriptions and types, so arrays must
	 * be given in that order. The intent carries the prefixed EXPAND action and is addressed to
	 * the given manager class.
	 */
	private Intent expandIntent(Class<? extends IntentService> manager, String prefix, int[] arrays) {
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
		expand.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
		expand.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
		return expand;
	}

	/**
	 * expands a screen's arrays (its feed fetched over HTTP), saves the result, and loads it back
	 */
	private void expandSaveAndLoad(Class<? extends IntentService> manager, String screen, String folder,
			int[] arrays, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) throws Exception {
		// For screen "Audio584882" the expand action becomes
		// "com.peldeRa.Audio584882.PlaylistManager.action.EXPAND" and the file becomes
		// "Audio584882_playlist.json".
		String prefix = "com.peldeRa." + screen + ".PlaylistManager.";
		String filename = screen + "_playlist.json";
		Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
				prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");
		// a running service plays the bundled track of the list before its feed is expanded
		Playlist playing = new Playlist.PlaylistExpander(folder, "").addTracks(new String[] {"silence.wav"},
				new String[] {app.getResources().getStringArray(arrays[1])[0]}, new String[] {""},
				new String[] {"file"}).build();
		setCurrent.accept(playing);
		Host host = new Host();
		// The service gets the one-track list and a play command, so this playlist is in use while
		// the manager expands it.
		host.audioService.setPlaylist(playing);
		host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction(), null, app, AudioService.class), 0, 1);

		Intent expand = expandIntent(manager, prefix, arrays);
		expand.putExtra(EXTRA + "FILENAME", filename);
		// With this flag one intent expands and then saves, which is why exactly EXPANDED followed
		// by SAVED is expected.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The server is closed as soon as the intent has been handled; every later check works
		// from what was already fetched and saved.
		try (TestServer server = TestServer.sampleContent()) {
			Robolectric.buildIntentService(manager, expand).create().handleIntent();
		}
		assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"),
				broadcasts.actions());
		Playlist expanded = getCurrent.get();
		// Four items are expected. The bundled track stays first and is marked as an asset, and
		// feed entries follow, such as item 2 with its episode2.mp3 address, marked downloadable.
		assertEquals(4, expanded.size());
		// The running service must end up holding the very object the manager made current, not a
		// copy.
		assertSame(expanded, host.audioService.getPlaylist());
		host.audioService.onDestroy();
		assertEquals(folder, expanded.id);
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Episode One", expanded.getItem(1).title);
		assertEquals("The second one.", expanded.getItem(2).description);
		assertEquals("http://127.0.0.1:8080/podcast/episode2.mp3", expanded.getItem(2).uri);
		assertTrue(expanded.getItem(2).isDownloadable());
		assertTrue(app.getFileStreamPath(filename).exists());

		// With the current list cleared, a non-null list after LOAD can only have come from the
		// saved file.
		setCurrent.accept(null);
		Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
		load.putExtra(EXTRA + "FILENAME", filename);
		// One minute: the file was written moments ago, so it is young enough to load.
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		Robolectric.buildIntentService(manager, load).create().handleIntent();
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.actions().get(2));
		Playlist loaded = getCurrent.get();
		assertTrue(loaded.isSameList(expanded));
		assertEquals(folder, loaded.folder);
		// Each item is compared by isSameItem and also by description and type, the fields the
		// JSON round trip must keep.
		for (int i = 0; i < expanded.size(); i++) {
			assertTrue(loaded.getItem(i).isSameItem(expanded.getItem(i)));
			assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
			assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
		}
	}

	@Test
	public void audio530834ManagerExpandsSavesAndLoads() throws Exception {
		// the first screen holds no feed: its manager is shown working on another screen's arrays
		expandSaveAndLoad(Audio530834_PlaylistManager.class, "Audio530834", "Audio530834/playlist_0", FEED_ARRAYS,
				Audio530834_PlaylistManager::setCurrentPlaylist, Audio530834_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio530834_PlaylistManager.readStatus(app));
	}

	@Test
	public void audio584882ManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio584882_PlaylistManager.class, "Audio584882", "Audio584882/playlist_1", FEED_ARRAYS,
				Audio584882_PlaylistManager::setCurrentPlaylist, Audio584882_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio584882_PlaylistManager.readStatus(app));
	}

	@Test
	public void audio584886ManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio584886_PlaylistManager.class, "Audio584886", "Audio584886/playlist_2",
				new int[] {R.array.Audio584886_track_files, R.array.Audio584886_track_titles,
						R.array.Audio584886_track_descriptions, R.array.Audio584886_track_types},
				Audio584886_PlaylistManager::setCurrentPlaylist, Audio584886_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio584886_PlaylistManager.readStatus(app));
	}

	@Test
	public void audio584888ManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio584888_PlaylistManager.class, "Audio584888", "Audio584888/playlist_3",
				new int[] {R.array.Audio584888_track_files, R.array.Audio584888_track_titles,
						R.array.Audio584888_track_descriptions, R.array.Audio584888_track_types},
				Audio584888_PlaylistManager::setCurrentPlaylist, Audio584888_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio584888_PlaylistManager.getStatus(app));
	}

	@Test
	public void audio587993ManagerExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(Audio587993_PlaylistManager.class, "Audio587993", "Audio587993/playlist_4",
				new int[] {R.array.Audio587993_track_files, R.array.Audio587993_track_titles,
						R.array.Audio587993_track_descriptions, R.array.Audio587993_track_types},
				Audio587993_PlaylistManager::setCurrentPlaylist, Audio587993_PlaylistManager::getCurrentPlaylist);
		assertEquals(PlaylistStatus.FRESH, Audio587993_PlaylistManager.readStatus(app));
	}

	@Test
	public void aCancelBeforeAnExpansionStartsEndsIt() {
		String prefix = "com.peldeRa.Audio584886.PlaylistManager.";
		// Only EXPANDED and ERROR are recorded, and just ERROR may arrive.
		Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
		Audio584886_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio584886/playlist_2", "").build());
		Intent expand = expandIntent(Audio584886_PlaylistManager.class, prefix, FEED_ARRAYS);
		Audio584886_PlaylistManager manager = Robolectric.buildIntentService(Audio584886_PlaylistManager.class,
				expand).create().get();
		// create().get() built the service without handling any intent. CANCEL is therefore
		// delivered through onStartCommand before onHandleIntent is called directly, so the
		// manager must already see the cancel when the expansion begins and end with
		// CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio584886_PlaylistManager.class), 0, 1);
		manager.onHandleIntent(expand);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio584886_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), broadcasts.actions());
	}

	/**
	 * Action and broadcast prefix of the Audio530834 manager, used by the remaining tests.
	 */
	private static final String PREFIX = "com.peldeRa.Audio530834.PlaylistManager.";

	/**
	 * MAX_AGE_MILLISECS bounds how old the saved file may be. In loadFollowsTheFilesAge a value of
	 * 0 loads a two-day-old file, so zero sets no limit.
	 */
	private Intent loadIntent(String filename, long maxAge) {
		Intent load = new Intent(PREFIX + "action.LOAD", null, app, Audio530834_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", filename);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	/**
	 * Makes a list built from the Audio530834 arrays current and writes it with SAVE; the load
	 * test later expects its three tracks back.
	 */
	private void saveSample(String filename) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio530834/playlist_0", "Sample");
		Audio530834_PlaylistManager.setCurrentPlaylist(expander.addTracks(app, R.array.Audio530834_track_files,
				R.array.Audio530834_track_titles, R.array.Audio530834_track_descriptions,
				R.array.Audio530834_track_types).build());
		Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio530834_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", filename);
		Robolectric.buildIntentService(Audio530834_PlaylistManager.class, save).create().handleIntent();
	}

	@Test
	public void loadFollowsTheFilesAge() throws Exception {
		Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_SAVED");
		saveSample("aged.json");
		assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
		File file = app.getFileStreamPath("aged.json");
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Back-dates the first timestamp in the saved JSON by two days (2 × 86400000 ms), so a
		// one-day limit finds the file too old.
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+",
				"\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)).getBytes("UTF-8"));
		Audio530834_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day, less than the file's two-day age. The manager must report STALE,
		// send it as the STATUS extra of PLAYLIST_NOT_LOADED, and leave the current list null.
		Robolectric.buildIntentService(Audio530834_PlaylistManager.class, loadIntent("aged.json", 86400000L))
				.create().handleIntent();
		assertEquals(PlaylistStatus.STALE, Audio530834_PlaylistManager.readStatus(app));
		Intent notLoaded = broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio530834_PlaylistManager.getCurrentPlaylist());

		Robolectric.buildIntentService(Audio530834_PlaylistManager.class, loadIntent("aged.json", 0L))
				.create().handleIntent();
		assertEquals(PlaylistStatus.FRESH, Audio530834_PlaylistManager.readStatus(app));
		assertEquals(3, Audio530834_PlaylistManager.getCurrentPlaylist().size());

		// A name with no file behind it gives NOT_FOUND, sent on PLAYLIST_NOT_LOADED rather than
		// on ERROR.
		Robolectric.buildIntentService(Audio530834_PlaylistManager.class, loadIntent("missing.json", 0L))
				.create().handleIntent();
		assertEquals(PlaylistStatus.NOT_FOUND, Audio530834_PlaylistManager.readStatus(app));
		assertEquals("NOT_FOUND", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// An empty name counts as a failed load rather than a missing file: status ERROR_LOADING,
		// sent on the ERROR broadcast.
		Robolectric.buildIntentService(Audio530834_PlaylistManager.class, loadIntent("", 0L)).create().handleIntent();
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio530834_PlaylistManager.readStatus(app));
		assertEquals("ERROR_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aFeedThatCannotBeHadIsAnExpansionError() throws Exception {
		Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
		Audio530834_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio530834/playlist_0", "").build());
		Intent expand = expandIntent(Audio530834_PlaylistManager.class, PREFIX, FEED_ARRAYS);
		// A plain server on 8080 without the sample files, so only the answers set here exist.
		try (TestServer server = new TestServer(8080)) {
			// An HTML page where a feed is expected, and then a 404, must each end as
			// ERROR_EXPANDING.
			server.serve("/podcast/feed.xml", 200, "text/html", "<html><body>Sign in to continue</body></html>");
			Robolectric.buildIntentService(Audio530834_PlaylistManager.class, expand).create().handleIntent();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio530834_PlaylistManager.readStatus(app));
			server.serve("/podcast/feed.xml", 404, "text/plain", "");
			Robolectric.buildIntentService(Audio530834_PlaylistManager.class, expand).create().handleIntent();
			assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio530834_PlaylistManager.readStatus(app));
		}
		assertEquals(Arrays.asList(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.ERROR"), broadcasts.actions());
		// The empty list made current before expanding stays current after both failures.
		assertEquals(0, Audio530834_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		// Saved first, so the load below has a file to read and only the cancel can stop it.
		saveSample("cancel.json");
		Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.ERROR");
		Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio530834_PlaylistManager.class);

		Audio530834_PlaylistManager loading = Robolectric.buildIntentService(Audio530834_PlaylistManager.class,
				loadIntent("cancel.json", 0L)).create().get();
		// CANCEL reaches the service before the load starts, so the load must end as
		// CANCELLED_LOADING and never broadcast PLAYLIST_LOADED.
		loading.onStartCommand(cancel, 0, 1);
		loading.onHandleIntent(loadIntent("cancel.json", 0L));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio530834_PlaylistManager.readStatus(app));

		Audio530834_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio530834/playlist_0", "").build());
		Intent expand = expandIntent(Audio530834_PlaylistManager.class, PREFIX, FEED_ARRAYS);
		Audio530834_PlaylistManager expanding = Robolectric.buildIntentService(Audio530834_PlaylistManager.class,
				expand).create().get();
		try (TestServer server = TestServer.sampleContent()) {
			// the cancel arrives while the feed is being fetched
			server.onRequest("/podcast/feed.xml", () -> expanding.onStartCommand(cancel, 0, 2));
			// The hook runs on the server's thread while onHandleIntent waits for the feed, so the
			// manager is expected to notice a cancel that arrives mid-fetch.
			expanding.onHandleIntent(expand);
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio530834_PlaylistManager.readStatus(app));

		assertFalse(broadcasts.actions().contains(PREFIX + "broadcast.PLAYLIST_LOADED"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
