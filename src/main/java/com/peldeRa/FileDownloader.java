/*
 * Runs download requests one at a time on the IntentService worker thread and reports each through
 * local broadcasts. It sends DOWNLOADING, then PROGRESS after every chunk, then one of DOWNLOADED,
 * CANCELLED or ERROR. A cancel names a source address. It is checked before the download starts,
 * after each chunk and after the last one. A cancel or IO failure mid-download deletes the partial
 * file.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * downloads a file over HTTP to a path of the cache, telling how it goes
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
	private static final String CANCEL_ACTION = "com.example.player.FileDownloader.action.CANCEL";

	/**
	 * Holds addresses with a pending cancel, shared by all instances. A download of that address
	 * removes the entry when it sees it, so a cancel that matches no running download ends the
	 * next download of that address at once.
	 */
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel is recorded while
		// a download is still running. The queued cancel intent itself is then ignored in
		// onHandleIntent.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL_ACTION.equals(intent.getAction())) return;
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		if (cancelled.remove(from)) {
			send(newBroadcast(intent, "CANCELLED"));
			return;
		}
		send(newBroadcast(intent, "DOWNLOADING"));
		File target = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// A status of 400 or above is an error, and nothing has been written yet.
			if (code >= 400) {
				error(intent, getString(R.string.download_failed_http, from, code));
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && refused != null) {
				// Parameters are cut off, so "audio/mpeg; charset=x" is checked as "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim();
				if (refused.contains(mimeType)) {
					error(intent, getString(R.string.download_failed_type, from, mimeType));
					return;
				}
			}
			// This is -1 when the server sends no length, and that value goes out as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			File parent = target.getParentFile();
			if (parent != null) parent.mkdirs();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.remove(from)) {
						// The stream is closed before the delete; the later try-with-resources
						// close does nothing more.
						out.close();
						target.delete();
						send(newBroadcast(intent, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					Intent progress = newBroadcast(intent, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					send(progress);
				}
			}
			// Catches a cancel that came after the last chunk, so even a finished file is dropped.
			if (cancelled.remove(from)) {
				target.delete();
				send(newBroadcast(intent, "CANCELLED"));
				return;
			}
			Intent downloaded = newBroadcast(intent, "DOWNLOADED");
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
				downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<android.app.PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			}
			send(downloaded);
		} catch (IOException e) {
			// Removes a partial file on any IO failure, including a failed connect.
			target.delete();
			error(intent, getString(R.string.download_failed, from, String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void error(Intent request, String message) {
		Intent error = newBroadcast(request, "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(error);
	}

	private Intent newBroadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries the request's source, target and cache file name, so receivers
		// can tell which request it is about.
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
