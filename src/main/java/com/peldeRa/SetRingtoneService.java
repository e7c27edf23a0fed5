package com.peldeRa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * copies a track to shared storage and makes it the default ringtone, notification or alarm sound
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
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			File file = copyToSharedStorage(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) throw new IOException("MediaStore did not take " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent done = new Intent(PREFIX + "RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(PREFIX + "RINGTONE_TYPE", type);
			LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		} catch (IOException | RuntimeException e) {
			Intent error = new Intent(PREFIX + "ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(PREFIX + "RINGTONE_TYPE", type);
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
	}

	private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name != null && name.length() > 0 ? name : "track.mp3");
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		}
		return file;
	}
}
