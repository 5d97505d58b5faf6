/*
 * Checks screen 8568 in Robolectric, with its services driven by StartScreen.Services. Each test
 * builds the activity, then drains the service starts it queued, so later run() calls return only
 * what the test triggered. A test then taps a row or hands the screen a context-menu entry, and
 * idles the main looper so posted work lands before it asserts. The ringtone test steps through a
 * chain of answers in order: the confirm dialog, then the write-settings activity result, then the
 * storage permission result.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Screen 8568 as the host starts it: its list, playback, its own track-info listener and ringtone order. */
@RunWith(RobolectricTestRunner.class)
public class Screen8568Test {
	/**
	 * Application whose shadow holds the app-op modes and the granted and denied permissions used
	 * by the ringtone test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * before() creates and binds AudioService and AudioCacheService ahead of each test, and
	 * after() destroys them.
	 */
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494064_85682ed864> controller;
	private Audioplayer_1588494064_85682ed864 screen;

	@Before
	public void start() throws Exception {
		// setup() runs create, start and resume, and the screen may queue service starts during
		// those callbacks.
		controller = Robolectric.buildActivity(Audioplayer_1588494064_85682ed864.class).setup();
		screen = controller.get();
		// Drains the starts from setup now; otherwise a test's own run() would return them ahead
		// of its own.
		services.run();
	}

	@After
	public void stop() {
		// The controller stays null if start() threw, so the guard keeps a NullPointerException
		// from hiding that failure.
		if (controller != null) controller.pause().stop().destroy();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without measure and layout the RecyclerView binds no rows, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private void pick(int group, int position) {
		StartScreen.selectContextItem(screen, group, position);
		// Dialogs and runnables the entry posts only run once the looper is idled.
		ShadowLooper.idleMainLooper();
	}

	/** The WRITE_SETTINGS app-op (23) that Settings.System.canWrite reads. */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(23, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void listLoadsAndARowPlays() throws Exception {
		// a.wav, b.wav, the remote file, the stream and the two tracks of more.m3u.
		RecyclerView list = list();
		assertEquals(6, list.getAdapter().getItemCount());
		// The click queues a start of AudioService; run() hands it to the bound instance's
		// onStartCommand because its action neither is null nor ends in .START.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("b.wav", services.audio.getCurrentItem().uri);
		assertEquals(services.audio.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/** Its asset lookup answers through the listener written for onMetadataLoaded: title falls back to the item's. */
	@Test
	public void trackInfoOfAnAssetShowsItsTitle() throws Exception {
		pick(6, 0);
		// The lookup finishes off the main thread, so this polls up to 50 times at 20 ms, about
		// one second, idling the looper each pass so the posted dialog can appear.
		for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(screen.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(0).title, screen.trackInfoTitle);
		// An asset has no stream status, so the shoutcast field stays empty.
		assertEquals("", screen.trackInfoShoutcast);
	}

	/** Unlike 365a it asks for the settings grant first, then storage, then sets the sound (alarm: type 4). */
	@Test
	public void alarmSoundAsksWriteSettingsThenStorage() throws Exception {
		// Mounted storage lets the flow get past the storage check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Denied storage forces the screen to request it later in the flow.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An errored mode makes Settings.System.canWrite false, so the first step must be the
		// settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		pick(3, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog is what starts the permission chain.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The recorded intent is kept so that receiveResult can answer that exact request.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// The grant is put in place before RESULT_OK arrives, as if the user allowed it in
		// settings.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Calls the callback directly with request code 3 and a granted result, as the platform
		// would after the user answers.
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		List<Intent> ran = services.run();
		// The last intent run is taken, since earlier ones in the list may come from other starts.
		Intent ringtone = ran.get(ran.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check instead of passing.
		assertEquals(4, ringtone.getIntExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", 0));
		assertNotNull(ringtone.getParcelableExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM"));
	}
}
