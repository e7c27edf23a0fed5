/*
 * takes a track, its asset folder and a RingtoneManager type from the intent, copies the track
 * into a new MediaStore audio entry, and sets that entry as the default sound of that type. It
 * answers with a local broadcast ending in RINGTONE_SET or ERROR that carries the type back. The
 * work runs on the IntentService worker thread, since the copy may download the whole file.
 */
package com.peldeRa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * copies a track to shared storage through MediaStore and makes it the default ringtone, notification or alarm sound
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.peldeRa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// an intent without a type sets the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSharedStorage(item, folder, type));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * the track as a new entry of the shared Ringtones, Notifications or Alarms folder
	 */
	private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
		// the display name is the uri's last path segment: "songs/bell.wav" gives "bell.wav" with
		// type audio/x-wav; a uri with no segment is named "track.mp3", and any name not ending in
		// ".wav" is typed audio/mpeg.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null && name.length() > 0 ? name : "track.mp3");
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, name != null && name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		// a notification goes to the Notifications folder, an alarm to Alarms and any other type
		// to Ringtones, with only the matching IS_ flag set to true.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) throw new IOException("MediaStore did not take " + item.uri);
		// an asset is opened under its folder the same way AudioService joins the path; any other
		// track is downloaded from its uri.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
				OutputStream out = resolver.openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		} catch (IOException e) {
			// on a failed copy the half-written entry is deleted so no broken sound is left, then
			// the error goes up to be reported as ERROR.
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}
}
