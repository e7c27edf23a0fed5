/*
 * Keeps download cache entries in creation order, oldest first, each key mapped to a CacheItem.
 * Getters never add an entry. Every setter goes through entry(), which creates a missing entry and
 * then trims the map to its size, deleting dropped files and reporting them through
 * deleteCallback. Status changes go to statusCallback outside the lock. write() and read() save
 * and restore the entries as JSON in their order.
 */
package com.peldeRa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * the download cache's entries by key (a track's address), each a CacheItem whose file sits in the cache directory
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile DeleteCallback deleteCallback;
	public volatile AudioCache.StatusCallback statusCallback;

	private final int maxEntries;
	/**
	 * Uses insertion order, and get() does not reorder it, so iteration starts with the entry
	 * created first, not the one used least.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
		this.maxEntries = maxEntries;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * the app's cache directory (Android points java.io.tmpdir at it)
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	public synchronized boolean containsKey(String key) {
		return items.containsKey(key);
	}

	/**
	 * An unknown key gives the shared CacheItem.empty() and makes no entry, so callers must only
	 * read what they get.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).fileName;
	}

	public synchronized String getTempPath(String key) {
		return getItem(key).tempPath;
	}

	/**
	 * a new path in the cache directory for the key's file, kept as its temp path
	 */
	public synchronized String newTempPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex of the key's hashCode goes in front of the cleaned last part, so a key ending in
		// "a b.mp3" gives <cache dir>/audio_cache/<hex>_a_b.mp3, and a key ending in a slash gives
		// just <hex>_.
		String path = new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
		entry(key).tempPath = path;
		return path;
	}

	public synchronized void setPath(String key, String path) {
		entry(key).fileName = path;
	}

	public synchronized void setPinned(String key, boolean pinned) {
		entry(key).pinned = pinned;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.Status status) {
		// The change is worked out under the lock, but the callback runs after the lock is
		// released. Setting the same status again reports nothing.
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = item.status != status;
			item.status = status;
		}
		AudioCache.StatusCallback callback = statusCallback;
		if (changed && callback != null) callback.onStatusChanged(key, status);
	}

	public void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * takes the entries of another map that this one lacks
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Takes this lock, then the other's. The copied values are the same CacheItem objects, so
		// later changes through either map show in both. A key already present keeps this map's
		// item.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
			}
		}
		trim();
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// A new entry can push the map past its size. Being the newest, it is never the one
			// trim() drops.
			trim();
		}
		return item;
	}

	/**
	 * past its size the map drops its oldest entries that are not kept, never the newest, deleting their files
	 */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// With size 2 and entries a (pinned), b, c: a is skipped, b is dropped, and a and c
		// remain.
		while (items.size() > maxEntries && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			// An entry with no next one is the newest, which stays. When only pinned entries and
			// the newest are left, the loop ends with the map still over its size.
			if (e.getValue().pinned || !it.hasNext()) continue;
			it.remove();
			String path = e.getValue().fileName;
			// Only fileName is looked at, and the entry is dropped whether or not there is a file
			// to delete.
			if (path.length() > 0 && new File(path).exists()) {
				final String key = e.getKey();
				new FileDeleteTask(success -> {
					DeleteCallback callback = deleteCallback;
					if (callback != null) callback.onFileDeleted(key, path, success);
				}).execute(path);
			}
		}
	}

	/**
	 * writes the map to a ledger file
	 */
	public synchronized void write(File file) throws IOException {
		try {
			JSONArray entries = new JSONArray();
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();
				o.put("key", e.getKey());
				o.put("fileName", item.fileName);
				o.put("tempPath", item.tempPath);
				o.put("status", item.status.name());
				o.put("progress", item.progress);
				o.put("pinned", item.pinned);
				entries.put(o);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException("Cache ledger not written", e);
		}
	}

	/**
	 * reads a ledger file; a missing one is FileNotFoundException
	 */
	public static AudioCacheMap read(File file, int maxEntries) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			JSONArray entries = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONArray("entries");
			AudioCacheMap map = new AudioCacheMap(maxEntries, null);
			for (int i = 0; i < entries.length(); i++) {
				JSONObject o = entries.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = o.getString("fileName");
				item.tempPath = o.getString("tempPath");
				item.status = CacheItem.Status.valueOf(o.getString("status"));
				item.progress = o.getInt("progress");
				item.pinned = o.getBoolean("pinned");
				// Entries go in without trim(), so a ledger holding more than maxEntries stays
				// over size until the next new entry or merge.
				map.items.put(o.getString("key"), item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable cache ledger " + file, e);
		}
	}
}
