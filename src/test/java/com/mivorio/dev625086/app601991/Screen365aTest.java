/*
 * Drives the screen Audioplayer_1588494043_365a8909bf through its views, options menu and row
 * context menus under Robolectric. @Before binds the services once per test with
 * StartScreen.bindServices and launches the activity, and @After destroys the activity and then
 * each bound service. Each action goes through a helper (click, pick, pickContext) that ends in
 * run(). run() runs the services the screen started, idles the main looper and records their
 * intents, so the assertions read settled state. The w400dp-h1600dp qualifier gives all six rows
 * view holders, which row(i) needs up to row(5).
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The first audio screen, started as the host starts it (StartScreen's services), driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class Screen365aTest {
	/**
	 * Screen class name that the tests expect as the playlist file prefix, the AUDIO_FOLDER extra
	 * and a path segment of remote track URIs.
	 */
	private static final String SCREEN = "Audioplayer_1588494043_365a8909bf";
	/**
	 * Package prefix that the screen's intent extra keys begin with, as in P +
	 * "SetRingtoneService.RINGTONE_TYPE".
	 */
	private static final String P = "com.mivorio.dev625086.app601991.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Service instances keyed by class, filled in start; run() passes them to runStartedServices,
	 * and stop() calls onDestroy on each one.
	 */
	private Map<Class<?>, Service> bound;
	/**
	 * Every intent run() has returned during this test, in order, and later also Robolectric's
	 * started services; lastStarted scans it.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	private ActivityController<Audioplayer_1588494043_365a8909bf> controller;
	private Audioplayer_1588494043_365a8909bf screen;

	@Before
	public void start() throws Exception {
		// Every MediaPlayer source reports a 1000 ms duration, so the total time reads 0:01 and
		// the seek bar's maximum is 1000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Bound before launch, because launch's run() hands this map to runStartedServices.
		bound = StartScreen.bindServices();
		launch();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		// The bound services live apart from the activity, so each is destroyed here after the
		// screen is gone.
		for (Service service : bound.values()) service.onDestroy();
	}

	private void launch() throws Exception {
		// setup() takes the activity through create, start and resume; run() then lets the
		// services handle what that start sent before a test looks at the list.
		controller = Robolectric.buildActivity(Audioplayer_1588494043_365a8909bf.class).setup();
		screen = controller.get();
		run();
	}

	private List<Intent> run() throws Exception {
		// Returns only this round's intents, which the refresh test inspects, while started keeps
		// the whole history.
		List<Intent> ran = StartScreen.runStartedServices(bound);
		ShadowLooper.idleMainLooper();
		started.addAll(ran);
		return ran;
	}

	private AudioService audio() {
		return (AudioService) bound.get(AudioService.class);
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) view(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a position with no bound holder, and
		// reading itemView then throws NullPointerException.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(View view) throws Exception {
		view.performClick();
		run();
	}

	private void pick(int menuId) throws Exception {
		shadowOf(screen).clickMenuItem(menuId);
		run();
	}

	/** The row's long-press menu as the adapter builds it; the entry of the group, or null. */
	private MenuItem contextItem(int position, int group) throws Exception {
		// ContextMenuBuilder is a hidden platform class, so it is loaded by name and built with
		// the screen as its Context.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		// createContextMenu lets the row's own listener fill the menu, as a long press would.
		row(position).createContextMenu(menu);
		// Entries are told apart by group id: in these tests 6 is Track info and 12 is Download.
		// The first item of the group is returned.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private void pickContext(int position, int group) throws Exception {
		// The selection goes straight to the activity's handler, and run() then processes any
		// service starts it made.
		screen.onContextItemSelected(contextItem(position, group));
		run();
	}

	/** WRITE_SETTINGS as the settings screen grants or withdraws it. */
	private void canWrite(boolean granted) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Intent lastStarted(Class<?> type) {
		Intent found = null;
		// Also merges what Robolectric recorded from startService, so starts made outside run()
		// count. Duplicates do no harm because only the last match is kept.
		started.addAll(shadowOf(app).getAllStartedServices());
		for (Intent intent : started) {
			// No break, so the latest intent for the class wins; the result is null when none
			// matches.
			if (intent.getComponent().getClassName().equals(type.getName())) found = intent;
		}
		return found;
	}

	@Test
	public void theManagerLoadsThePlaylistAndTheListShowsOneRowPerTrack() {
		assertEquals(6, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Tone D", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
		// No track has been played yet, so the title view still shows its idle text.
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysItThroughAudioService() throws Exception {
		click(row(1));
		assertEquals(AudioService.PlaybackState.Playing, audio().getState());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		// While playing, the play button is hidden and the pause button shown; after a pause the
		// two swap back.
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		// The playing row is marked activated.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void pauseAndPlayButtons() throws Exception {
		click(row(0));
		click(view(R.id.pause));
		assertEquals(AudioService.PlaybackState.Paused, audio().getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(view(R.id.play));
		assertEquals(AudioService.PlaybackState.Playing, audio().getState());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceWhilePlaying() throws Exception {
		click(row(0));
		click(view(R.id.next));
		assertEquals("Tone B", text(R.id.track_title));
		click(view(R.id.prev));
		assertEquals("Tone A", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		click(row(0));
		pick(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		click(row(0));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(1000, seekBar.getMax());
		// Calls the listener with fromUser true, as a drag does. Both the service position and the
		// bar's progress must then read 600.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		ShadowLooper.idleMainLooper();
		assertEquals(600, audio().getCurrentPosition());
		assertEquals(600, seekBar.getProgress());
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
		pick(R.id.goto_current_track);
		// Nothing has been played, so the screen answers with the no_current_track toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatAndShuffleFromTheMenuAreRememberedAcrossARestart() throws Exception {
		click(row(0));
		pick(R.id.repeat_mode_all);
		pick(R.id.shuffle_mode_on);
		for (int i = 0; i < 6; i++) System.out.println("ROW " + ((TextView) row(i).findViewById(R.id.row_title)).getText() + " / " + audio().getPlaylist().getItem(i).title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
		// The bound services survive this destroy, so the new activity has to read both modes back
		// when it builds its menu.
		controller.pause().stop().destroy();
		launch();
		// Menu is built by hand and both callbacks run, create and then prepare, before the check
		// marks are read.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void afterShuffleOnEachRowPlaysTheTrackItShows() throws Exception {
		pick(R.id.shuffle_mode_on);
		String[] shown = new String[6];
		// Titles are read after shuffling and before any click, so each row is checked against
		// what it showed.
		for (int i = 0; i < 6; i++) shown[i] = ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
		for (int i = 0; i < 6; i++) {
			click(row(i));
			// The tapped row's title must match the track the service plays, so the shown order
			// and the playback order agree.
			assertEquals(shown[i], audio().getCurrentItem().title);
		}
	}

	@Test
	public void theRepeatButtonCyclesOffOneAllAndSaysSo() throws Exception {
		// The button cycles off, one, all and back to off. The first press reaches one, and the
		// third brings it back to off.
		click(view(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(view(R.id.indicator_repeat));
		click(view(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	/** Picks Track info on the row and lets its metadata task finish; the dialog then shown. */
	private Dialog trackInfo(int position) throws Exception {
		// Group 6 is Track info. get() blocks until the background task finishes, and idling the
		// main looper then delivers its result, which shows the dialog.
		screen.onContextItemSelected(contextItem(position, 6));
		screen.pendingTask.get();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoOfAnAssetTrack() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A one-second tone stored in the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// The asset has no artist or status data, so those rows stay hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAStreamWhoseServerDoesNotAnswerShowsItsTitleOnly() throws Exception {
		// Row 3 is the live stream, and no server answers for it here, so only its title is shown.
		Dialog dialog = trackInfo(3);
		assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = StartScreen.serveFailingStatusPage(requests);
		try {
			trackInfo(3).dismiss();
			// The first lookup asks the status page exactly once.
			assertEquals(1, requests.get());
			// No pendingTask.get() here: the second pick shows the dialog without a new request,
			// and the count stays at 1.
			screen.onContextItemSelected(contextItem(3, 6));
			ShadowLooper.idleMainLooper();
			assertEquals("Live stream", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfAFileTrackReadsItThroughTheLocalTask() throws Exception {
		screen.onContextItemSelected(contextItem(2, 6));
		// Row 2, the remote file, is read by a LocalMetadataTask, and its title "Remote tone"
		// appears once the task completes.
		assertTrue(screen.pendingTask instanceof LocalMetadataTask);
		screen.pendingTask.get();
		ShadowLooper.idleMainLooper();
		assertEquals("Remote tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void ringtoneAsksForSettingsThenStorageAndStartsSetRingtoneService() throws Exception {
		// Without WRITE_SETTINGS the ringtone entry (group 1) first asks in a dialog. Its positive
		// button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
		canWrite(false);
		pickContext(0, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		canWrite(true);
		// The settings result alone starts nothing, because the storage permission is still
		// outstanding.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertNull(lastStarted(SetRingtoneService.class));
		// The request code equals the menu group picked: 1 for the ringtone here, 2 in the next
		// test.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Intent set = lastStarted(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(SCREEN, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void refusingEitherPermissionSetsNothing() throws Exception {
		canWrite(false);
		pickContext(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		canWrite(true);
		pickContext(0, 2);
		// With settings granted, a denied storage permission still leaves SetRingtoneService
		// unstarted.
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(lastStarted(SetRingtoneService.class));
	}

	@Test
	public void withBothPermissionsAnAlarmSoundIsSetAtOnceButNotFromALiveStream() throws Exception {
		canWrite(true);
		// With both permissions already held, the alarm entry (group 3) acts at once, without any
		// dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickContext(3, 3);
		// A live stream cannot be used as a sound, so the toast names alarm_sound and nothing is
		// started.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(lastStarted(SetRingtoneService.class));
		pickContext(1, 3);
		assertEquals(RingtoneManager.TYPE_ALARM, lastStarted(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareIsSwitchedOffInThisScreensMenusAndItsHandlerSendsTheTrack() throws Exception {
		// Group 4 is missing from the context menu and R.id.share from the options menu.
		assertNull(contextItem(0, 4));
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.share));

		click(row(1));
		// The handler is reached by id, so it runs even though both menus leave the entry out. It
		// sends the playing track's title.
		pick(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone B", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesThePlaylistWhichTheNextStartLoads() throws Exception {
		// Refresh rewrites the playlist file SCREEN + "_playlist.json" in the files directory.
		pick(R.id.refresh);
		assertEquals(6, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertTrue(new File(app.getFilesDir(), SCREEN + "_playlist.json").exists());

		controller.pause().stop().destroy();
		// The relaunch is done inline rather than through launch(), because the intents that this
		// run() returns are checked.
		controller = Robolectric.buildActivity(Audioplayer_1588494043_365a8909bf.class).setup();
		screen = controller.get();
		List<Intent> ran = run();
		// On the next start the saved file is loaded and saved again, and the arrays are not
		// expanded a second time.
		assertTrue(ran.stream().anyMatch(i -> String.valueOf(i.getAction()).endsWith("action.LOAD")));
		assertTrue(ran.stream().noneMatch(i -> String.valueOf(i.getAction()).endsWith("action.EXPAND")));
		assertTrue(ran.stream().anyMatch(i -> String.valueOf(i.getAction()).endsWith("action.SAVE")));
		// Row 4 is still Tone C, one of the two tracks the earlier expansion took from the M3U
		// entry.
		assertEquals("Tone C", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void theBoundCacheServiceDownloadsARemoteTrack() throws Exception {
		// The launch already started AudioCacheLoader.
		Intent load = lastStarted(AudioCacheLoader.class);
		assertNotNull(load);
		// The stream row has no Download entry (group 12), while the file row does.
		assertNull(contextItem(3, 12));
		assertEquals("Download", contextItem(2, 12).getTitle().toString());
		pickContext(2, 12);
		Intent download = lastStarted(FileDownloader.class);
		assertEquals("http://127.0.0.1:8765/" + SCREEN + "/remote.wav", download.getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void beforeThePlaylistArrivesNextSaysThereIsNone() throws Exception {
		controller.pause().stop().destroy();
		// run() is left out, so the services have not loaded a playlist when next is clicked.
		controller = Robolectric.buildActivity(Audioplayer_1588494043_365a8909bf.class).setup();
		screen = controller.get();
		view(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backInFrontTheCacheSyncClearsTheDownloadedMarkOfATrackWhoseFileIsGone() throws Exception {
		String uri = "http://127.0.0.1:8765/" + SCREEN + "/remote.wav";
		AudioCacheService cache = (AudioCacheService) bound.get(AudioCacheService.class);
		// Marked as downloaded while no file exists at its path.
		cache.setComplete(uri, true);
		assertTrue(cache.isCached(uri));
		// AsyncTasks run inline, so the sync started by the return to the foreground completes
		// within this test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		// The downloaded mark is cleared, but the entry itself stays in the cache.
		assertFalse(cache.isCached(uri));
		assertTrue(cache.contains(uri));
	}

	@Test
	public void offlineTheCacheSyncKeepsTheDownloadedMarkOfATrackWhoseFileIsThere() throws Exception {
		String uri = "http://127.0.0.1:8765/" + SCREEN + "/remote.wav";
		AudioCacheService cache = (AudioCacheService) bound.get(AudioCacheService.class);
		cache.setComplete(uri, true);
		File file = new File(cache.getFilePath(uri));
		// The file is created at the path the cache reports for the URI, with its directories made
		// first.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		// Null network info makes the device offline for the sync that follows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(cache.isCached(uri));
	}
}
