/*
 * Runs as an Android service that owns the active audio cache map, which holds the file info for
 * each cached URI key, and keeps it in step with helper services that download files
 * (FileDownloader), read and write map files (AudioCacheLoader, AudioCacheSaver) and update maps
 * that are not active (AudioCacheUpdater). Requests arrive as start intents or direct calls, and
 * results come back as local broadcasts. The inner receivers handle those broadcasts and update
 * the map, the pending-download set and the foreground counter, then send AudioCache broadcasts of
 * their own. currentKey names the active map, and the static cacheMaps registry lets other
 * components reach the same map objects by name. A save is due when lastChangeTime is later than
 * lastSaveTime, and the service leaves the foreground only once activeDownloads falls back to
 * zero.
 */
package com.peldeRa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Capacity given to every AudioCacheMap this service creates, and also returned by
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * The receivers are created and registered in onCreate and unregistered and set to null in
	 * onDestroy, so a non-null field means that receiver is registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the active cache map, where empty means none is selected. Downloads are tagged with
	 * it so that result broadcasts can be matched to the map that started them.
	 */
	private String currentKey = "";

	// single file caching

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Optional second receiver of status changes. statusListener forwards to it only when it is
	 * non-null.
	 */
	private AudioCache.StatusCallback listener;

	// file load
	private String pendingLoadName;
	/**
	 * A load waiting for a save to finish. Each saver outcome (saved, cancelled or error) starts
	 * it if it is non-empty, and loadCache clears it when it starts a load of the same name.
	 */
	private String queuedLoadKey = "";
	// file save
	private String pendingSaveName;

	// persistent map holding all cache map entries
	private static Map<String, AudioCacheMap> cacheMaps;
	// cache map delete
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		// Called by the cache map when it deletes a file itself. It reports the result as a
		// DELETED broadcast, or as an error broadcast carrying the formatted message and the key.
		@Override
		public final void onFileDeleted(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
			{
				// The resource string is formatted with the path, so the error text names the file
				// that could not be removed.
				String message = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, message);
			}
		}
	};
	// cache map holds file info
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
	// track last changes to cache map items
	private long lastChangeTime;
	/**
	 * Set when the saver confirms the pending save. lastChangeTime is set on every status change
	 * and after a load or merge, and the two are compared to decide whether a save is due.
	 */
	private long lastSaveTime;

	// holds broadcast manager reference
	LocalBroadcastManager broadcastManager;

	// holds status notification manager reference
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so every progress update changes the same foreground notification
	 * instead of creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	// keep track any active download requests (keeping us in foreground)
	private int activeDownloads;

	// needed to initialize cache map
	private StatusCallback statusListener = new AudioCache.StatusCallback()
	{
		// Attached to every map that becomes active. It records the change time so a later
		// saveIfChanged writes it, then broadcasts the status by its enum name together with the
		// key.
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.player.extra.STATUS", status.name());
			intent.putExtra("com.example.player.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Routes start intents by action. Save and load fall back to currentKey when no filename is
	 * given, and if both are empty the request is dropped inside startSaver or loadCache.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.example.player.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentKey != null && currentKey.length() > 0)
					filename = currentKey;
			// With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
			// last confirmed save, for example lastChangeTime 1000 and lastSaveTime 1500.
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				if (currentKey != null && currentKey.length() > 0)
					filename = currentKey;
			loadCache(filename);
		}
		else if (action.equals("com.example.player.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.peldeRa.AudioCache.action.DOWNLOAD"))
		{
			// The source URI is also the cache key, and the optional PendingIntent is passed along
			// so it can be fired when the download completes.
			String uriString = intent.getStringExtra("com.peldeRa.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.peldeRa.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.peldeRa.extra.AUTOPLAY_INTENT");
			startDownload(uriString, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.peldeRa.AudioCache.action.DELETE"))
		{
			String uriString = intent.getStringExtra("com.peldeRa.extra.FROM_URI");
			deleteCache(uriString);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it kills it, so
		// pending intents are not redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * Each started download adds one to the counter and re-posts the same notification id. All
	 * downloads therefore share one foreground notification, and the receivers decrement the
	 * counter as downloads end.
	 */
	private void startDownloadForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under currentKey only when there are unsaved changes. An empty currentKey makes
	 * startSaver do nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentKey, cache);
		}
	}

	private void saveCache(String name)
	{
		startSaver(name, cache);
	}

	/**
	 * Ignores an empty name or a null map, and does not start a second save for a name that is
	 * already being saved. The map is registered under the name before the saver is started,
	 * because the intent carries only the filename.
	 */
	private void startSaver(String name, AudioCacheMap map)
	{
		if (name != null && name.length() > 0 && map != null)
		{
			if (!name.equals(pendingSaveName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(name, map);
				intent.putExtra("com.example.player.extra.FILENAME", name);
				pendingSaveName = name;
				// ContextCompat starts a foreground service on API 26 and above and a plain
				// service below that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Starts the loader for a file unless a load of the same name is already in progress. Starting
	 * a load also consumes a queued load of that name, so it will not run a second time after the
	 * next save.
	 */
	final void loadCache(String name)
	{
		if (name != null && name.length() > 0)
		{
			if (!name.equals(pendingLoadName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.player.extra.FILENAME", name);
				pendingLoadName = name;
				startService(intent);
				if (name.equals(queuedLoadKey))
					queuedLoadKey = "";
			}
		}
	}

	/**
	 * Static registry shared by every instance, created lazily as a ConcurrentHashMap. A null map
	 * removes the entry, and an empty or null name is ignored.
	 */
	public static void registerMap(String name, AudioCacheMap map)
	{
		if (name != null && name.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(name, map);
				else
					cacheMaps.remove(name);
			}
		}
	}

	/**
	 * Returns null for an empty name, when no registry exists yet, or when the name is not
	 * registered.
	 */
	public static AudioCacheMap getMap(String name)
	{
		if (name != null && name.length() > 0)
			if (cacheMaps != null)
				return cacheMaps.get(name);
		return null;
	}

	/**
	 * Asks the loader to read a map file so that its entries can be merged into the current map
	 * and the file then deleted. It is skipped for the current map and for names already marked as
	 * not found; the result is handled by AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String name)
	{
		if (name.length() > 0 && !isMarkedNotFound(this, name) && !name.equals(currentKey))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.player.extra.FILENAME", name);
			intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Registers before saving so the registry entry for currentKey points at the live map, even
	 * though startSaver registers it again.
	 */
	private void saveCurrent()
	{
		registerMap(currentKey, cache);
		saveCache(currentKey);
	}

	/**
	 * Makes filename the active map. If it is not registered, an empty map is created, registered
	 * and loaded from its file, and the old entries are not carried over. If it is registered,
	 * that map is reused with this service's callbacks and can absorb the old map's entries when
	 * allowMerge is true.
	 */
	private void switchCache(String filename, boolean allowMerge)
	{
		AudioCacheMap map = getMap(filename);
		if (map == null)
		{
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			cache.statusCallback = statusListener;
			registerMap(filename, cache);
			loadCache(filename);
		}
		else
		{
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusListener;
			// The identity check prevents a map from being merged into itself when the registered
			// map is already the active one.
			if (allowMerge && cache != null && map != cache)
				map.mergeFrom(cache);
			cache = map;
		}
		currentKey = filename;
	}

	/**
	 * Switches the active map. If an earlier map had a name, it is saved and not merged, because
	 * its entries stay in its own file. If there was no name yet, the unnamed entries are merged
	 * into the new map, for example downloads made before any cache was selected.
	 */
	public final void selectCache(String name)
	{
		// changes the current cache map
		if (name.length() > 0)
		{
			if (cache != null)
			{
				// Selecting the already active name returns early, so no save or reload is
				// triggered.
				if (name.equals(currentKey))
					return; // unchanged selection

				boolean saved = false;
				if (currentKey != null && currentKey.length() > 0)
				{
					saved = true;
					saveCurrent();
				}
				switchCache(name, !saved);
			}
			else
				switchCache(name, false);

		}
	}

	/**
	 * Both timestamps start at zero, so this is false until the first status change or load.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Keys with a download in progress. It is created on first use and reset to null when it
	 * becomes empty, and isPending treats null as "none pending".
	 */
	private Set<String> pendingDownloads;

	private void addPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean download(String key)
	{
		return startDownload(key, false, false, null);
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on API 26 and above. The notification
	 * is ongoing, shows no timestamp and alerts only once even though it is updated often.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Returns true when the key is already pending, when it is cached and its file exists, or when
	 * a download was started. Returns false for a null cache, an empty key, or when CacheSettings
	 * disallows downloads.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		String filePath;
		String tempPath;
		Intent intent;
		ArrayList<String> mimeTypes;

		if (isPending(key))
			return true;

		if (cache != null && key != null && key.length() > 0)
		{
			// overwrite only bypasses this cache-hit check. The downloader itself is always told
			// not to overwrite.
			if (!overwrite)
			{
				if (cache.isCached(key))
				{
					filePath = cache.getFilePath(key);
					File file = new File(filePath);

					// An entry whose file has disappeared falls through and is downloaded again.
					if (file.exists())
					{
						// A cache hit resets the status to READY and broadcasts ALREADY_IN_CACHE
						// with the existing path instead of downloading.
						cache.setStatus(key, CacheItem.Status.READY);
						broadcastAlreadyInCache(key, filePath);
						return true;
					}
				}
			}

			// The settings check comes after the cache hit, so files already on disk are still
			// served when downloading is disallowed.
			if (!CacheSettings.isAllowed())
				return false;

			// The service enters the foreground and increments activeDownloads before the download
			// service starts, so the counter is in place before any result broadcast arrives.
			startDownloadForeground(getNotificationBuilder().setContentText("").build());
			cache.setStatus(key, CacheItem.Status.QUEUED);

			new File(cache.getDirectory()).mkdirs();

			// The key's path is set to a new temp path first, and the downloader target is read
			// back through getFilePath, so the intent carries the path just stored.
			tempPath = cache.newTempPath(key);
			cache.setPath(key, tempPath);

			intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.player.extra.FROM_URI", key);
			intent.putExtra("com.example.player.extra.TO_PATH", cache.getFilePath(key));
			intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
			// The active map's name tags the download. Receivers compare it with currentKey to
			// decide whether the result belongs to the active map or must go to AudioCacheUpdater.
			intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentKey);
			intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
			intent.putExtra("com.example.player.extra.OVERWRITE", false);
			mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			// The key is marked pending only after the service is started. Later calls with the
			// same key then return early at the isPending check.
			addPending(key);
			return true;
		}
		return false;
	}

	/**
	 * Only keys in QUEUED or DOWNLOADING state are cancelled. The downloader reports back with a
	 * CANCELLED broadcast, which FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			CacheItem.Status status = cache.getStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.player.extra.FROM_URI", key);
				intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached, even though the file is deleted later by a
	 * FileDeleteTask and that deletion can still fail. On success the entry is unpinned, set to
	 * READY and a DELETED broadcast is sent; on failure an error broadcast is sent.
	 */
	public final boolean deleteCache(String key)
	{
		boolean result = false;
		if (cache != null && key != null && key.length() > 0 && CacheSettings.isAllowed())
		{
			if (cache.isCached(key))
			{
				result = true;
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback()
						{
							@Override
							public final void onDeleteResult(boolean success)
							{
								if (success)
								{
									cache.setPinned(key, false);
									cache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									String message = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(key, message);
								}
							}
						};
						FileDeleteTask task = new FileDeleteTask(fileDeleteCallback);
						task.execute(path);
					}
					else
					{
						cache.setPinned(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}
			}
		}

		return result;
	}

	/**
	 * This accessor and the ones after it delegate to the active map. Each falls back to an empty
	 * string, false, an empty item or no action when cache is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.empty();
	}

	public final boolean containsEntry(String key)
	{
		if (cache != null)
			return cache.containsKey(key);
		else
			return false;
	}

	public final boolean isCached(String key)
	{
		if (cache != null)
			return cache.isCached(key);
		else
			return false;
	}

	public final void setPinned(String key, boolean locked)
	{
		if (cache != null)
			cache.setPinned(key, locked);
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	public final void setProgressStatus(String key, int progress, CacheItem.Status status)
	{
		if (cache != null)
			cache.setProgressStatus(key, progress, status);
	}

	public final String getFilePath(String key)
	{
		if (cache != null)
			return cache.getFilePath(key);
		else
			return "";
	}

	public final String getTempPath(String key)
	{
		if (cache != null)
			return cache.getTempPath(key);
		else
			return "";
	}

	/**
	 * Handles loader results of two kinds: merge-and-delete requests from mergeAndDelete, and
	 * ordinary loads, of which only the one for currentKey is applied.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
					// The loaded file's map absorbs the current entries and becomes the active
					// map, but it is registered under currentKey, so the next save writes the
					// merged result into the current file.
					if (mergeAndDelete)
					{
						boolean changed = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentKey))
						{
							AudioCacheMap map = getMap(filename);
							if (map != null)
							{
								changed = true;
								map.deleteCallback = deleteCallback;
								map.statusCallback = statusListener;
								if (map != cache && cache != null)
									map.mergeFrom(cache);
								cache = map;
								registerMap(currentKey, cache);
								// The source file in the app's private files directory is then
								// deleted in the background, and only a failure is reported, with
								// an empty key.
								File shadowFile = AudioCacheService.this.getFileStreamPath(filename);
								String shadowPath = shadowFile.getAbsolutePath();
								if (shadowFile.exists())
								{
									FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public final void onDeleteResult(boolean success)
										{
											if (!success)
											{
												String message = getString(R.string.unable_to_delete_file, shadowPath);
												broadcastErrorMessage("", message);
											}
										}
									};
									FileDeleteTask task = new FileDeleteTask(fileDeleteCallback);
									task.execute(shadowPath);
								}
								// Marking the name not found stops mergeAndDelete from requesting
								// it again, and removing it from the registry drops the now-merged
								// map under its old name.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
							}
						}
						// Setting the change time makes the merged map count as unsaved, so the
						// next saveIfChanged writes it.
						if (changed)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentKey))
					{
						// actual cache load
						switchCache(filename, true);
						if (filename.equals(queuedLoadKey))
							queuedLoadKey = "";
						// A load counts as a change so the result is saved again later. A LOADED
						// broadcast for a name that is neither a merge nor currentKey is ignored
						// here.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing the pending name lets the same file be requested again.
						pendingLoadName = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				// Only the load this service is waiting for is reported; stale cancellations are
				// ignored.
				if (filename != null && filename.equals(pendingLoadName))
				{
					broadcastCancelled(filename);
					pendingLoadName = "";
				}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only remembered as not found and no error is
				// broadcast, since there is nothing to merge.
				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else
					if (filename != null && filename.equals(pendingLoadName))
					{
						broadcastError();
						pendingLoadName = "";
					}
			}
			else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are not reported; only the pending ordinary load produces
				// an error broadcast.
				if (!mergeAndDelete)
					if (filename != null && filename.equals(pendingLoadName))
					{
						broadcastError();
						pendingLoadName = "";
					}
			}
		}
	}

	/**
	 * Handles saver results. Only the save named in pendingSaveName is acted on. Each outcome
	 * clears it and then starts any queued load, so a load never overlaps the save that came
	 * before it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName))
				{
					// Only a confirmed save moves lastSaveTime forward, so after a cancelled or
					// failed save hasUnsavedChanges stays true.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					pendingSaveName = "";
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName))
				{
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
			}
			else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName))
				{
					broadcastError();
					pendingSaveName = "";
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
			}
		}
	}

	// Single file cache ---------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles downloader broadcasts. The status and bookkeeping updates apply when the
		 * download was tagged with the active map, or when its key is in the active map anyway.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action, fromPath, toPath;
			long progressBytes, totalBytes;
			boolean isAutoplay, removePending, hasCurrent;
			String message;
			String audioCacheFilename; // cache map to update

			action = intent.getAction();

			audioCacheFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
			// A null or different tag, for example a download started before selectCache switched
			// maps, makes hasCurrent false.
			hasCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentKey);

			if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (hasCurrent || cache.containsKey(fromPath))
					{
						toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
						// Added again here because a download started under a different map may
						// not yet be in this service's pending set.
						addPending(fromPath);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.example.player.extra.FROM_URI", fromPath);
						downloadingIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (hasCurrent || cache.containsKey(fromPath))
					{
						toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						// A completed file is pinned and marked DOWNLOADED before any autoplay
						// intent fires.
						cache.setPinned(fromPath, true);
						cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
						isAutoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
						// The caller's PendingIntent is sent to start playback, and a cancelled
						// intent is silently skipped.
						if (isAutoplay)
						{
							PendingIntent playIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
							if (playIntent != null)
								try
								{
									playIntent.send();
								}
								catch (PendingIntent.CanceledException ce)
								{
								}
						}
						// Computed before the key is removed, because isPending would return false
						// afterwards.
						removePending = hasCurrent || isPending(fromPath);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromPath, toPath);
						if (removePending)
						{
							// The counter is clamped at zero. When the last download ends, pending
							// changes are saved and the foreground notification is removed.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another map is forwarded to AudioCacheUpdater with
					// all of its original extras plus the map name, key and path, so that map's
					// file records the result. The outcome returns through
					// AudioCacheUpdaterReceiver.
					if (!hasCurrent)
					{
						toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty())
						{
							if (fromPath != null && !fromPath.isEmpty())
							{
								if (toPath != null && !toPath.isEmpty())
								{
									Intent updateIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										updateIntent.putExtras(intent.getExtras());
									updateIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
									updateIntent.putExtra("com.example.player.extra.KEY", fromPath);
									updateIntent.putExtra("com.example.player.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (hasCurrent || cache.containsKey(fromPath))
					{
						// The byte counts are cast to int for the progress bar; for example
						// 2000000 of 5000000 bytes shows as 40 percent.
						progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
						totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
						int total = (int) totalBytes;
						int progress = (int) progressBytes;
						toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
						// Only the last path segment of the target is shown as the notification
						// text.
						String filename = (toPath != null) ? getFilename(toPath) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress(total, progress, false)
								.build();
						// Posting under the foreground id updates the existing download
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (hasCurrent || cache.containsKey(fromPath))
					{
						cache.setStatus(fromPath, CacheItem.Status.CANCELLED);
						// Bookkeeping here matches the DOWNLOADED branch: the key leaves the
						// pending set and the foreground counter is decremented.
						if (hasCurrent || isPending(fromPath))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromPath);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromPath = intent.getStringExtra("com.example.player.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0)
				{
					if (hasCurrent || cache.containsKey(fromPath))
					{
						cache.setStatus(fromPath, CacheItem.Status.ERROR);
						// A downloader message is passed on together with the key. Without one, a
						// generic error with an empty FILE extra is sent instead.
						message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.example.player.extra.FILE", fromPath);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if (hasCurrent || isPending(fromPath))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromPath);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads that belonged to another map. A
	 * successful save still fires autoplay and broadcasts DOWNLOADED, and the pending set and
	 * foreground counter are updated only when the key is pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.player.extra.PATH");
					boolean isAutoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
					if (isAutoplay)
					{
						PendingIntent playIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
						if (playIntent != null)
							try
							{
								playIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{
							}
					}

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.player.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up the broadcast manager first, because every later step sends broadcasts or registers
	 * receivers through it. On API 26 and above the notification channel is created before any
	 * foreground notification can use it. Then a map is made active if needed and all four
	 * receivers are registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// set up local broadcast...
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// status notification setup...
		notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			// The low-importance channel is hidden on the lock screen, shows no badge, and uses no
			// lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// cache map setup...
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
		// The status callback is attached whether the map was just created or already existed.
		cache.statusCallback = statusListener;

		// local download of single file setup...
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// register save broadcast receiver...
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// The pending names start empty so the first save or load of any name is not
				// mistaken for a duplicate.
				pendingSaveName = "";
			}
		}

		// register loader broadcast receiver...
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				pendingLoadName = "";
			}
		}

		// register updater broadcast receiver...
		if (updaterReceiver == null)
		{
			IntentFilter fileCacheFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			fileCacheFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			fileCacheFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
			fileCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, fileCacheFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}


	/**
	 * Receivers are unregistered first so none can run against the map after it is cleared. The
	 * final save runs before the callbacks and the map are released, and startSaver registers the
	 * map under currentKey, so the registry keeps it reachable for the saver after cache is set to
	 * null.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cache != null)
		{
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Each bind returns a new ServiceBinder that gives the client a direct reference to this
	 * instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// implementation of abstract Service class
		return new ServiceBinder<AudioCacheService>(this); // provide reference to AudioCacheService instance
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	// Download state broadcasts...

	final void broadcastDownloaded(String fromPath, String toPath)
	{
		// Every outgoing event is a local broadcast with CATEGORY_DEFAULT, which matches the
		// category that the filters in onCreate also require.
		Intent completeIntent = new Intent();
		completeIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra("com.example.player.extra.FROM_URI", fromPath);
		completeIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(completeIntent);
	}

	private void broadcastAlreadyInCache(String fromPath, String toPath)
	{
		Intent completeIntent = new Intent();
		completeIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra("com.example.player.extra.FROM_URI", fromPath);
		completeIntent.putExtra("com.example.player.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(completeIntent);
	}

	// Loader service requests...
	final void broadcastLoaded(final String filename)
	{
		Intent completeIntent = new Intent();
		completeIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completeIntent.putExtra("com.example.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(completeIntent);
	}

	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.FROM_URI", key);
		intent.putExtra("com.example.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The empty FILE extra marks an error that is not tied to any single key.
		intent.putExtra("com.example.player.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.player.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// The flag is stored in the service's private preferences as "notfound_" plus the
			// filename, and apply writes it in the background.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename)
	{
		// Names never marked, and null or empty names, count as found.
		boolean result = false;

		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				result = prefs.getBoolean("notfound_" + filename, false);
		}

		return result;
	}

	// file name part of a path, either separator style
	private static String getFilename(String path)
	{
		if (path == null)
			return "";
		// A forward slash is checked first, so "/music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives
		// "b.mp3", and a name without separators is returned unchanged.
		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			return path.substring(index + 1);
		return path;
	}

	/**
	 * Gives other classes the same capacity this service uses for new maps.
	 */
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

}
