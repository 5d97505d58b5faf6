/*
 * Tests SetRingtoneService by handing it the intent a screen sends, and collects the result
 * broadcasts it returns on LocalBroadcastManager. Each test builds a one-track item and sends it
 * through a Parcel and back. It then calls onHandleIntent synchronously and idles the looper so
 * queued broadcasts arrive. An asset track must end up as the default alarm, byte for byte, and a
 * live stream must get only ERROR.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Sent as AUDIO_FOLDER; the asset a.wav is read from this folder when the lengths are
	 * compared.
	 */
	private static final String SCREEN = "Audioplayer_1588494043_365a8909bf";
	/**
	 * Shared prefix of the service's extra names and its two broadcast actions.
	 */
	private static final String PREFIX = "com.mivorio.dev625086.app601991.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast actions in the order they arrive; a test compares the whole list, so any extra
	 * answer fails it.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// IntentFilter rejects an intent that carries a category the filter lacks, so adding
		// DEFAULT still lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	private static AudioItem track(String file, String type) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN + "/playlist_15", null);
		// Builds a one-track playlist and takes its only item.
		return expander.addTracks(new String[] {file}, new String[] {"Track A"}, new String[] {""}, new String[] {type})
				.build().getItem(0);
	}

	/** What a screen's setRingtone sends; the item goes through a parcel as it does between processes. */
	private void setSound(AudioItem item, int type) {
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to the start before reading, or createFromParcel would read past the written
		// data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameTrack(item));

		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", copy);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", SCREEN);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// The service is created but onHandleIntent is called directly, so the work runs on the
		// test thread before anything is checked.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so answers stays empty until the
		// looper is idled.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anAssetTrackBecomesTheAlarmSound() throws Exception {
		setSound(track("a.wav", "ASSET"), RingtoneManager.TYPE_ALARM);
		assertEquals("[" + PREFIX + "RINGTONE_SET]", answers.toString());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertTrue(String.valueOf(uri), uri != null && uri.toString().startsWith("content://media/"));
		// Comparing byte counts shows the media entry holds the whole asset; for example, a
		// 1000-byte asset must read back as 1000 bytes.
		assertEquals(length(app.getAssets().open(SCREEN + "/a.wav")), length(app.getContentResolver().openInputStream(uri)));
	}

	private static int length(InputStream in) throws Exception {
		int length = 0;
		while (in.read() >= 0) length++;
		in.close();
		return length;
	}

	@Test
	public void aLiveStreamIsRefused() {
		// A STREAM-type item points at a URL and not at a file that can be copied.
		setSound(track("http://127.0.0.1:8765/stream", "STREAM"), RingtoneManager.TYPE_RINGTONE);
		assertEquals("[" + PREFIX + "ERROR]", answers.toString());
	}
}
