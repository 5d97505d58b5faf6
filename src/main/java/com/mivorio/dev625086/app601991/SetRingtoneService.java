/*
 * Handles each request on the IntentService worker thread, one at a time. It checks the track,
 * writes its bytes into the public folder for the requested sound kind, registers the file with
 * the MediaStore and sets it as the system default. Then it reads the default back to confirm it.
 * Any failure along the way becomes the ERROR broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound through the MediaStore and sets it through RingtoneManager.
 * Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev625086.app601991.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the track becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		try {
			setSound(item, folder, type);
			answer = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			answer = new Intent(BROADCAST_ERROR);
		}
		// Receivers must list CATEGORY_DEFAULT in their filter, because every category on a
		// broadcast must appear in the filter for it to match.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Live streams and playlist entries have no single file to copy.
		if (item == null || item.type.isLiveStream() || item.type == AudioItem.TrackType.PLAYLIST) {
			throw new IOException("not a sound file: " + (item != null ? item.uri : null));
		}
		// TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and every other value to
		// Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// These flags make the sound show up in the system picker for its kind.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The MediaStore makes the file in the shared folder and hands out a stream to fill it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) throw new IOException("MediaStore refused " + name);
			try (InputStream in = open(item, folder)) {
				copy(in, resolver.openOutputStream(uri));
			}
		} else {
			// Before Q the file is written straight into the public folder and then registered,
			// with DATA pointing at it.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
			File file = new File(dir, name);
			try (InputStream in = open(item, folder)) {
				copy(in, new FileOutputStream(file));
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) throw new IOException("MediaStore refused " + file);
		}

		// The default is read back because setting it can silently not take; a mismatch is treated
		// as a failure.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			throw new IOException("the system did not take " + uri);
		}
	}

	/** Asset tracks are under the playlist folder; remote ones are fetched. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		switch (item.type) {
			case ASSET:
				// With folder "tones" and uri "bell.mp3" the asset path is "tones/bell.mp3"; an
				// empty or null folder uses the uri alone.
				return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			case FILE:
				return new FileInputStream(item.uri);
			default:
				// Any other type, such as REMOTE, is fetched from its URL.
				return new URL(item.uri).openStream();
		}
	}

	/**
	 * Closes both streams even when reading or writing fails, so callers' try blocks need not
	 * close the output stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
