/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records the latest PlaylistStatus in shared
 * preferences so other components can query it through readStatus and its helpers. The static
 * currentPlaylist carries a loaded playlist into a later EXPAND or SAVE request, so EXPAND needs a
 * prior successful LOAD or a setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand
 * on the main thread, before it is queued, and sets volatile flags that the worker checks after
 * each step.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584882_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once CANCEL arrives, every later LOAD or EXPAND in this service
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the most recent load or save, so CANCEL and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Every action and broadcast name is built by appending a suffix to this prefix.
	 */
	public static String getActionPrefix() {
		return "com.peldeRa.Audio584882.PlaylistManager.";
	}

	public Audio584882_PlaylistManager() {
		super("Audio584882_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is in the middle of a save is left alone, so the write is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null &&
					(storage.isReading() || storage.isWriting())) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL takes effect even while onHandleIntent is busy with
		// an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancels operations running in this service.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String playlistId;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.peldeRa.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			final long maxAgeMillis = intent.getLongExtra("com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after loadPlaylist returns, so a playlist that finished
				// reading while a cancel arrived is discarded and reported as CANCELLED_LOADING.
				if (cancelled || 
						(storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Status here is the reason set by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING), or still LOADING when the loader reported failure without
					// throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot, so a later change to currentPlaylist does not affect this
			// request.
			final Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = loadedPlaylist.id;
			// Each of the four resource ids defaults to 0, and getStringArray throws for an id
			// that does not exist, so the caller must supply all four.
			final int filesResId = intent.getIntExtra("com.peldeRa.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.peldeRa.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.peldeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.peldeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.peldeRa.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, and savePlaylist then reports
			// ERROR_SAVING for it.
			final boolean saveAfterExpanding = !"".equals(filename) && 
								intent.getBooleanExtra("com.peldeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;
			// Checked before the expander is created, so a CANCEL that arrived earlier skips the
			// resource reads entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so CANCEL and onDestroy can reach the expander while
					// addTracks runs.
					expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (expander != null) {
						final String[] trackFiles = resources.getStringArray(filesResId);
			    		final String[] trackTitles = resources.getStringArray(titlesResId);
			    		final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
			    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
			    		
			    		// Copies the playlist metadata so the expanded playlist keeps the
			    		// description, author, category and artwork of the loaded one.
			    		expander.description = loadedPlaylist.description;
						expander.author = loadedPlaylist.author;
						expander.category = loadedPlaylist.category;
			    		expander.artwork = loadedPlaylist.artwork;
			    		
						// The four arrays are passed in parallel, one entry per track.
						expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast goes out, so receivers see a
				// service that already knows the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so a later SAVE writes the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}	
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.peldeRa.PlaylistManager.extra.FILENAME"));
		}
	}
	
	/**
	 * Returns a playlist only when the file is read fully and is fresh enough; in every other case
	 * it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before the read, so time spent reading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				
				storage.read(this, filename);
				
				if (storage.isCancelled() || storage.hasFailed()) {
					// Cancelled or stopped; not treated as an error.
				} else {
					final long ageMillis = now - storage.timestamp;
					// Example: with the one-day default of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, ageMillis exceeds the limit and the file is STALE;
					// a timestamp later than now gives a negative age and is also STALE; a
					// maxAgeMillis of 0 skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = storage.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return newPlaylist;
	}
	
	/**
	 * Ends in exactly one broadcast, SAVED or ERROR; a null playlist, a null or empty filename, or
	 * an IOException all lead to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// A loader built from the playlist replaces storage; because status is SAVING,
				// onDestroy leaves it running.
				storage = new Playlist.PlaylistLoader(playlist);
				if (storage == null) {
					return;
				}
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns here so the error path below runs only on failure or invalid input.
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is written to preferences, so readStatus in another component sees
		// the newest stage.
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		sharedPreferences = getSharedPreferences("com.peldeRa.Audio584882.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences("com.peldeRa.Audio584882.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			final String s = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(s);
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The max age is set to 0, which turns off the age check, so any readable saved playlist is
	 * loaded no matter how old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio584882_PlaylistManager.class);
		intent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.peldeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always attached; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.peldeRa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
