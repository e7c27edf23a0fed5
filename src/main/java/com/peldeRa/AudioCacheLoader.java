/*
 * reads the ledger file named in the intent on the IntentService worker thread, registers the
 * resulting map with AudioCacheService under that same filename, and answers with a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast returns the
 * filename and the merge-and-delete flag unchanged, so a receiver can tell which request finished
 * and what it asked for.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * reads a cache ledger file back into a cache map, registered with AudioCacheService under the file's name
 */
public class AudioCacheLoader extends IntentService {
	private static final String FILENAME_EXTRA = "com.example.player.extra.FILENAME";
	private static final String MERGE_AND_DELETE_EXTRA = "com.example.player.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(FILENAME_EXTRA);
		String result = "LOADED";
		try {
			// a missing file is reported apart from other read errors as FILE_NOT_FOUND and is not
			// logged; on either failure no map is registered.
			AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize());
			AudioCacheService.registerMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		broadcast.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
