/*
 * writes the map registered with AudioCacheService under the intent's filename to the file of that
 * name in the app's files dir, on the IntentService worker thread, then sends a local broadcast
 * ending in SAVED or ERROR with the filename. The map must be registered first, for instance by
 * AudioCacheLoader.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * writes the cache map registered under a name to its ledger file in the app's files dir
 */
public class AudioCacheSaver extends IntentService {
	private static final String FILENAME_EXTRA = "com.example.player.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(FILENAME_EXTRA);
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getMap(filename);
		try {
			// an unregistered name is turned into an IOException so it takes the same logged ERROR
			// path as a failed write.
			if (map == null) throw new IOException("No cache map named " + filename);
			map.write(getFileStreamPath(filename));
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
