/*
 * Robolectric tests that drive AudioService directly: intents go to onStartCommand, the main
 * looper is idled, and results are read from the service, its Playlist and the local broadcasts it
 * sends. setUp registers media info so the shadow player loads the bundled asset as a 3000 ms
 * track and the remote URL as a 5000 ms one. The third URL has no media info, and the tests expect
 * it to fail. The service is then given a three-track playlist built through PlaylistExpander. The
 * last two tests instead run SetRingtoneService on playlist items and check the default system
 * sounds and the broadcasts that follow.
 */
package com.peldeRa;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The asset is registered by its file descriptor, so a player that opens this same asset gets
	 * the 3000 ms info.
	 */
	private static final String ASSET = "Audio530834/playlist_0/silence.wav";
	private static final String REMOTE = "http://127.0.0.1:8080/audio/sample.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		// The descriptor is used only to build the DataSource key and is closed right after.
		try (AssetFileDescriptor afd = app.getAssets().openFd(ASSET)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
				new Intent("com.peldeRa.audio.action.START")).create();
		// The service instance is taken back out of the binder that onBind returns, through its
		// serviceRef.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio530834/playlist_0", "Test");
		// Track 0 is the asset, 1 is the remote song and 2 is an unregistered URL. The four arrays
		// run in parallel, one entry per track.
		expander.addTracks(new String[] {"silence.wav", REMOTE, "http://127.0.0.1:8080/unknown.mp3"},
				new String[] {"Quiet", "Song", "Missing"}, new String[] {"", "", ""},
				new String[] {"file", "file", "file"});
		playlist = expander.build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves out the track-index extra, for actions that work on the current
		// track.
		if (index >= 0) intent.putExtra("com.peldeRa.extra.TRACK_INDEX", index);
		// Calls onStartCommand directly instead of starting the service. It then idles the main
		// looper so posted work and local broadcasts arrive before the caller asserts.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// Six seconds of looper time is longer than both registered durations (3000 and 5000 ms),
		// so the current track reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		Broadcasts broadcasts = new Broadcasts("com.peldeRa.broadcast.STATE_CHANGED",
				"com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.peldeRa.broadcast.POSITION_CHANGED");
		// Playing index 1 loads the 5000 ms remote song titled Song.
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals("Song", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertEquals("Song", broadcasts.last("com.peldeRa.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.getStringExtra("com.peldeRa.extra.NOW_PLAYING_TEXT"));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertEquals("Paused", broadcasts.last("com.peldeRa.broadcast.STATE_CHANGED").getStringExtra("com.peldeRa.extra.STATE"));
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());

		// seekTo is called on the service itself and needs an idle looper before the position and
		// its broadcast are checked.
		service.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, service.getPosition());
		assertEquals(2000, broadcasts.last("com.peldeRa.broadcast.POSITION_CHANGED")
				.getIntExtra("com.peldeRa.extra.SEEK_POSITION", -1));

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped service must report position -1.
		assertEquals(-1, service.getPosition());
		// Every state change is broadcast in order, with Preparing before the first Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states(broadcasts));
	}

	private static List<String> states(Broadcasts broadcasts) {
		List<String> states = new ArrayList<>();
		// Flushes pending deliveries before the received list is read.
		broadcasts.actions();
		for (Intent intent : broadcasts.received) {
			if (intent.getAction().equals("com.peldeRa.broadcast.STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.peldeRa.extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsABundledAssetFromItsPlaylistsFolder() {
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(3000, service.getDuration());
		assertFalse(service.isStreaming());
	}

	@Test
	public void aTrackThatCannotBePlayedIsAnError() {
		Broadcasts broadcasts = new Broadcasts("com.peldeRa.broadcast.ERROR");
		// Index 2 has no media info, so the play attempt must end stopped with an error naming the
		// track's title.
		send(service.getPlayAction(), 2);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Missing", broadcasts.last("com.peldeRa.broadcast.ERROR")
				.getStringExtra("com.peldeRa.extra.ERROR_MESSAGE"));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// Traced on three tracks: next from 1 goes to 2, and next from 2 with repeat off stays at
		// 2. With ALL_TRACKS, next wraps to 0 and previous wraps back to 2. With repeat off,
		// previous from 0 stays at 0 and keeps playing.
		send(service.getPlayAction(), 1);
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals("the last track has no next track with repeat off", 2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		// ONE_TRACK replays track 1 at its end, and OFF moves from track 0 on to track 1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 0);
		finishTrack();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Two copies of the 5000 ms song make a short list. Ending the last track with repeat off
		// stops, and with ALL_TRACKS set straight on the playlist it wraps to index 0.
		Playlist twoTracks = new Playlist.PlaylistExpander("two", "").addTracks(new String[] {REMOTE, REMOTE},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
		service.setPlaylist(twoTracks);
		send(service.getPlayAction(), 1);
		finishTrack();
		assertTrue("repeat off stops after the last track", service.isStopped());

		twoTracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals(0, twoTracks.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceBeforeTheOrderEnds() {
		// Starting at 1, the loop records each index that next moves to until next reports no
		// further track. Once sorted, each of the three indexes must appear exactly once.
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> visited = new ArrayList<>(Arrays.asList(1));
		while (playlist.next(Playlist.ChangeSource.MANUAL)) visited.add(playlist.getCurrentIndex());
		visited.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), visited);
	}

	@Test
	public void aRunningServiceTakesANewCopyOfTheListItPlays() {
		// The copy puts the playing remote song at index 2 instead of 1. After onPlaylistExpanded
		// the service must hold the copy, with its current index following the song to 2.
		send(service.getPlayAction(), 1);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio530834/playlist_0", "Test");
		Playlist copy = expander.addTracks(new String[] {"new.mp3", "silence.wav", REMOTE},
				new String[] {"New", "Quiet", "Song"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
		AudioService.onPlaylistExpanded(copy);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == copy);
		assertEquals("the current track is kept", 2, copy.getCurrentIndex());

		Playlist other = new Playlist.PlaylistExpander("another", "").addTracks(new String[] {REMOTE},
				new String[] {"Song"}, new String[] {""}, new String[] {"file"}).build();
		// A different playlist passed to onPlaylistLoaded must not replace the one in use.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist() == copy);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		Broadcasts broadcasts = new Broadcasts("com.peldeRa.SetRingtoneService.RINGTONE_SET",
				"com.peldeRa.SetRingtoneService.ERROR");
		// For each of the three sound types, the intent service runs synchronously on track 0, the
		// asset. The resulting default uri must then open to 8044 bytes.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			Intent intent = new Intent(app, SetRingtoneService.class);
			intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
			intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.peldeRa.SetRingtoneService.RINGTONE_TYPE", type);
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			assertNotNull(sound);
			try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
				assertEquals(8044, in.readAllBytes().length);
			}
		}
		// There must be one success broadcast per type and no error.
		assertEquals(Arrays.asList("com.peldeRa.SetRingtoneService.RINGTONE_SET",
				"com.peldeRa.SetRingtoneService.RINGTONE_SET", "com.peldeRa.SetRingtoneService.RINGTONE_SET"),
				broadcasts.actions());
	}

	@Test
	public void aTrackThatCannotBeCopiedIsARingtoneError() {
		Broadcasts broadcasts = new Broadcasts("com.peldeRa.SetRingtoneService.RINGTONE_SET",
				"com.peldeRa.SetRingtoneService.ERROR");
		Intent intent = new Intent(app, SetRingtoneService.class);
		// Track 2 is an unregistered URL, so only the error broadcast may arrive, and no alarm
		// sound is set.
		intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_ITEM", playlist.getItem(2));
		intent.putExtra("com.peldeRa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.peldeRa.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		assertEquals(Arrays.asList("com.peldeRa.SetRingtoneService.ERROR"), broadcasts.actions());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
