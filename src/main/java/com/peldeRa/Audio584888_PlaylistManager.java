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
 * An {@link IntentService} subclass for making asynchronous
 * playlist-related work requests.
 * 
 */
public class Audio584888_PlaylistManager extends IntentService 
{
	// Actions supported by this service
	private static final String ACTION_PREFIX = "com.peldeRa.Audio584888.PlaylistManager.";
	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast messages sent by this service
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Parameters for the actions:
	private static final String EXTRA_PREFIX  		= "com.peldeRa.PlaylistManager.extra.";
	/**
	 * Extras use a different prefix from actions, so receivers must use these exact keys.
	 */
	private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME		= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 		   = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS = 86400000L;

	// Key for storing the status in the self-managed preferences
	private static final String KEY_STATUS        = "STATUS";
	
	// My currently loaded playlist:
	private static Playlist currentPlaylist 					= null;
	
	// Loader to load the playlist asynchronously
	private volatile Playlist.PlaylistLoader loader = null;

	// PlaylistExpander to expand the playlist asynchronously
	private volatile Playlist.PlaylistExpander expander = null;

	// Manager for sending status to the UI
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;
	/**
	 * Never cleared in this instance; once set, it marks every later load or expand as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	// Sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Retrieves the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	* Constructor.
	 */	
	public Audio584888_PlaylistManager() {

		super("Audio584888_PlaylistManager");
	}
	
	// Local broadcast manager setup:
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel any running loader unless it is saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && 
			   (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread right away,
			// while onHandleIntent works through queued intents one at a time; a cancel queued
			// behind a long load would otherwise arrive only after that load had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// This will call onDestroy(), but only
				// after the current command completes.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 
	 * @param intent
	 *            The value passed to {@link #startService(Intent)}.
	 * 
	 * One of the following:
	 * 
	 * 1) A request to load a playlist,
	 * 
	 * 2) A request to expand the current playlist with offline data or,
	 * 
	 * 3) A request to save the current playlist.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the one-day default applies.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, DEFAULT_MAX_AGE_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist from the file
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns and overrides any result, so a
				// cancelled load never replaces currentPlaylist.
				if (cancelled || 
					( loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} else {
					if (loaded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Takes a snapshot because the static field can be replaced through
				// setCurrentPlaylist while this work runs.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentId = current.id;
				// All four resource IDs must be supplied. A missing extra reads as 0, which is not
				// a valid resource ID for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander is stored in the field before building, so onStartCommand
						// and onDestroy can cancel it while it is still running.
						expander = new Playlist.PlaylistExpander(current.id, current.folder);
						if (expander != null) {
							String[] files         = r.getStringArray(filesResId); 
							String[] titles        = r.getStringArray(titlesResId);
							String[] descriptions  = r.getStringArray(descriptionsResId);
							String[] tracktypes    = r.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander builder = expander;
							builder.baseUrl = current.baseUrl;
							builder.imagesUrl = current.imagesUrl;
							builder.thumbsUrl = current.thumbsUrl;
							builder.cacheFolder = current.cacheDir;
							expanded = builder
								.addTracks(files, titles, descriptions, tracktypes)
								.build();
						}				
					}
				}
				// A cancelled expansion is reported as cancelled even if build() returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Update the AudioService mediaplayer playlist
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// If requested, save it
					if (save)
						savePlaylist(expanded, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. When it is null, an error is broadcast.
				final Playlist output = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(output, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Load and return the playlist of the specified filename.
	 * 
	 * Returns null if the playlist is older than the given maximum age
	 * (a maximum age of 0 or less disables this check) or cannot be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.read(Audio584888_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the moment before reading, so the time spent reading
					// does not count. Example: timestamp 1000, start 86,401,000 gives age
					// 86,400,000, which equals the one-day default and is still fresh, because the
					// test is strictly greater.
					final long currentTime = startTime;
					final long age = currentTime - loader.timestamp;
					// A maximum age of 0 or less skips the check. When the check is on, a
					// timestamp in the future (negative age) counts as stale too.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						// Too old. Do nothing
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.buildPlaylist(Audio584888_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH); 
						// Immediately update the AudioService playlist so it can update its UI
						AudioService.onPlaylistLoaded(loaded);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Saves the given playlist to a local file and broadcasts
	 * success or failure.
	 */
	private void savePlaylist(Playlist output, String filename) {
		if (output != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing. onDestroy leaves it running because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(output);
			if (loader != null) {
				try {
					loader.write(Audio584888_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
			
					// Notify the UI that we have written the file:
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached both for a null or empty input and when the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the status variable for the UI 
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Status is persisted so other components can read it through getStatus. commit() writes
		// synchronously, so a read that follows sees the new value.
		putStatus(KEY_STATUS, status);
	}
	// Stores a status value in the self-managed preferences
	private void putStatus(String key, PlaylistStatus value)
	{
		// The preferences file name is ACTION_PREFIX without its trailing dot. It must stay
		// identical to the one used in getStatus.
		final SharedPreferences prefs  = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs  = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		// When no status has been stored yet, this returns UNKNOWN.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String str_status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum constant names are persisted, so renaming a PlaylistStatus constant makes
			// valueOf throw for a value that is already stored.
			status = PlaylistStatus.valueOf(str_status);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Provide Intent for starting the load service from the player:
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio584888_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
		return intent;
	}

	// Lets other classes build the action and broadcast names:
	public static String getActionPrefix() {
		// The prefix includes its trailing dot.
		return ACTION_PREFIX;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell which operation failed and why.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
}
