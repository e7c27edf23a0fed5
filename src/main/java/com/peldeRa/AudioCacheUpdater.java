/*
 * records a finished download in the ledger named by the intent: the key's entry gets its path, is
 * pinned and marked DOWNLOADED, and the whole ledger is written back to the files dir. The map
 * comes from AudioCacheService's registry when present, else from the file, else starts empty.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * marks a track downloaded in a cache ledger other than the one in use, and writes that ledger
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.example.player.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			// with no registered map the file is read; a missing file gives a new map of the
			// default size, so the entry is still written and the file created.
			if (map == null) {
				try {
					map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(getFileStreamPath(filename));
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// every extra of the request is copied back, so receivers see which filename, key and path
		// the SAVED or ERROR result belongs to.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
