/*
 * plays playlists with a MediaPlayer: onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents into play, resume, pause and stop, while bound screens call the public getters and
 * setters. play builds a fresh player per track and prepares it asynchronously; onPrepared starts
 * it and onCompletion moves to the next track. Each state change is mirrored into the playlist and
 * sent as a local broadcast, as are track, text, seek and error events. The static takeOver lets a
 * reloaded copy of the same list replace the one in use.
 */
package com.peldeRa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * plays the screens' playlists with MediaPlayer, driven by intents and by the screens bound to it
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped follows stop, a failure, or a
	 * track end with no next track.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.peldeRa.audio.action.";
	private static final String BROADCAST_PREFIX = "com.peldeRa.broadcast.";
	private static final String TRACK_INDEX_EXTRA = "com.peldeRa.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_EXTRA = "com.peldeRa.extra.PLAYER_TYPE";

	/**
	 * the instance the static takeOver reaches; set in onCreate and cleared in onDestroy only
	 * while it still points to this service.
	 */
	private static AudioService running;
	/**
	 * takeOver may be called from any thread; posting its work here runs it on the main thread,
	 * where onStartCommand and the player callbacks also run.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * where in the track playback starts when the track is prepared and the position is to be restored (ms)
	 */
	public int startPosition;
	private boolean restorePosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private State state = State.Stopped;
	/**
	 * used when no playlist is set; setRepeatMode writes both this and the playlist's mode, and
	 * getRepeatMode prefers the playlist's.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * taken from each bind or start intent that carries the extra, otherwise the last value is
	 * kept; it is echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(PLAYER_TYPE_EXTRA, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a null intent or an intent without an action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(PLAYER_TYPE_EXTRA, playerType);
			if (action.equals(getPlayAction())) {
				int index = intent.getIntExtra(TRACK_INDEX_EXTRA, -1);
				// with no playlist only a paused player can be resumed.
				if (playlist == null) {
					resume();
				} else {
					// with no index in the intent the current track is used, or track 0 when the
					// current index is -1; PLAY on the track that is paused resumes it instead of
					// restarting it.
					if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
					if (state == State.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
						resume();
					} else {
						play(index);
					}
				}
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction())) {
				if (playlist != null && playlist.next(Playlist.ChangeSource.MANUAL)) play(playlist.getCurrentIndex());
			} else if (action.equals(getPreviousAction())) {
				if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
			}
		}
		// after the process is killed the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}

	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	public String getStopAction() { return ACTION_PREFIX + "STOP"; }
	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
	public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * whether startPosition is sought when the next track is prepared
	 */
	public void setRestorePosition(boolean restore) {
		restorePosition = restore;
	}

	public State getState() { return state; }
	public boolean isPlaying() { return state == State.Playing; }
	public boolean isPaused() { return state == State.Paused; }
	public boolean isStopped() { return state == State.Stopped; }

	/**
	 * a track is ready in the player: playing or paused
	 */
	public boolean isPrepared() {
		return player != null && (state == State.Playing || state == State.Paused);
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (!isPrepared()) return;
		player.seekTo(position);
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra("com.peldeRa.extra.SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * a playlist manager loaded a copy of a list: a running service playing that list takes it
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		takeOver(playlist);
	}

	/**
	 * a playlist manager expanded a list: a running service playing that list takes it
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		takeOver(playlist);
	}

	private static void takeOver(final Playlist copy) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// the swap is skipped when nothing is running or playing, the copy is already in
				// use, or it is a different list.
				if (service == null || copy == null || service.playlist == null || service.playlist == copy
						|| !service.playlist.isSameList(copy) || service.currentItem == null) return;
				int index = copy.indexOf(service.currentItem);
				// if the copy no longer holds the current track, the service keeps its old list.
				if (index == -1) return;
				// the index, modes and state move to the copy so next, previous and the shown
				// state carry on where the old list was.
				copy.setCurrentIndex(index);
				copy.repeatMode = service.playlist.repeatMode;
				copy.shuffleMode = service.playlist.shuffleMode;
				copy.playerState = service.state;
				service.playlist = copy;
			}
		});
	}

	private void play(int index) {
		// the old player goes first; its late callbacks then fail the mp != player checks and are
		// ignored.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// with no item at the index, playback ends as Stopped without a broadcast error.
		if (currentItem == null) {
			setState(State.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// an asset is opened under the playlist's folder: folder "music" and uri "a.mp3"
				// give "music/a.mp3"; a null or empty folder uses the uri alone.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				// the descriptor is closed once setDataSource returns; the player keeps its own
				// handle to the data.
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					player.setDataSource(afd);
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// fail releases the player, broadcasts ERROR with the track title and ends in Stopped,
			// so no broadcasts for a track change are sent.
			fail(getString(R.string.error_unable_to_play, currentItem.title));
			return;
		}
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("com.peldeRa.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(text);
		// Preparing is announced before prepareAsync; onPrepared then moves the state to Playing.
		setState(State.Preparing);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) return;
		// the saved position is sought only when restoring is on and it is above 0; 0 starts the
		// track from its beginning.
		if (restorePosition && startPosition > 0) player.seekTo(startPosition);
		player.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		// when the playlist gives no next track for an end-of-track change, playback stops and the
		// player is released.
		if (playlist != null && playlist.next(Playlist.ChangeSource.END_OF_TRACK)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_unable_to_play, getNowPlayingText()));
		// returning true marks the error handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void resume() {
		// resume acts only on a paused player and pause only on a playing one; in every other
		// state each is a no-op.
		if (player == null || state != State.Paused) return;
		player.start();
		setState(State.Playing);
	}

	private void pause() {
		if (player == null || state != State.Playing) return;
		player.pause();
		setState(State.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void fail(String message) {
		releasePlayer();
		Intent error = broadcast("ERROR");
		error.putExtra("com.peldeRa.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(error);
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// the playlist keeps the last state so a copy taking over, or a screen holding the list,
		// sees it.
		if (playlist != null) playlist.playerState = newState;
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra("com.peldeRa.extra.STATE", newState.name());
		intent.putExtra(PLAYER_TYPE_EXTRA, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
