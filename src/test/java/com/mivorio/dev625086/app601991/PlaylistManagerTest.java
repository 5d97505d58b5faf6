/*
 * Drives one screen's playlist manager service by building it with an intent, calling
 * onHandleIntent directly, and draining the main looper so its local broadcasts arrive. The tests
 * share three pieces of state: the manager class's static current playlist, the status it stores
 * and readStatus returns, and the JSON file in the app files directory. expandIntent() seeds the
 * static playlist before building its intent, so it must be called before the intent is handled.
 * The last test finds every manager source file and checks each one's manifest entry and its
 * answer to LOAD.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The PlaylistManagers, driven the way screen 365a drives its own. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String SCREEN = "Audioplayer_1588494043_365a8909bf";
	/**
	 * Actions and broadcasts carry the screen's own prefix, while extras use EXTRA, which has no
	 * screen name in it.
	 */
	private static final String PREFIX = "com.mivorio.dev625086.app601991." + SCREEN + ".PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev625086.app601991.PlaylistManager.extra.";
	private static final String FILE = SCREEN + "_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void listen() {
		// A single receiver, registered before each test, collects all five broadcast kinds in
		// arrival order.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
	}

	/**
	 * The default category is added because an intent matches only if the filter lists all of the
	 * intent's categories.
	 */
	private static IntentFilter filter(String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Returns the most recent broadcast, so a call that broadcasts nothing fails here on an index
	 * of -1.
	 */
	private Intent handle(Intent intent) {
		Audioplayer_1588494043_365a8909bf_PlaylistManager pm =
				Robolectric.buildService(Audioplayer_1588494043_365a8909bf_PlaylistManager.class, intent).create().get();
		pm.onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
		return broadcasts.get(broadcasts.size() - 1);
	}

	/** What the screen's startPlaylistExpand sends, after seeding the manager with an empty playlist. */
	private Intent expandIntent() {
		// An empty playlist carrying the content id, source and owner that the screen sets. The
		// expansion result is tied back to it.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.contentId = SCREEN + "/playlist_15";
		seed.source = Playlist.PlaylistSource.AUTOMATIC;
		seed.ownerClassName = "com.mivorio.dev625086.app601991." + SCREEN;
		Audioplayer_1588494043_365a8909bf_PlaylistManager.setCurrentPlaylist(seed.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audioplayer_1588494043_365a8909bf_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588494043_365a8909bf_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588494043_365a8909bf_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494043_365a8909bf_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494043_365a8909bf_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// Saving after expanding is why an expand produces a second broadcast, PLAYLIST_SAVED, and
		// writes FILE.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void loadWithoutFileAnswersNotLoaded() {
		// No file exists yet, so the answer is NOT_LOADED with status NOT_FOUND, and the same
		// status is stored for readStatus.
		Intent answer = handle(Audioplayer_1588494043_365a8909bf_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1588494043_365a8909bf_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandReadsThePlaylistEntryAndSaves() {
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1588494043_365a8909bf_track_types,
				R.array.Audioplayer_1588494043_365a8909bf_track_files));
		handle(expandIntent());
		// EXPANDED arrives first, carrying the seeded content id, and SAVED follows it.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(SCREEN + "/playlist_15", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertTrue(new File(app.getFilesDir(), FILE).isFile());

		Playlist p = Audioplayer_1588494043_365a8909bf_PlaylistManager.getCurrentPlaylist();
		// The resource arrays expand to 6 tracks. The folder is the part of the content id before
		// the slash, and track 4 comes from the expanded playlist entry.
		assertEquals(6, p.size());
		assertEquals(SCREEN, p.folder);
		assertEquals("c.wav", p.getItem(4).uri);
		assertEquals("Tone C", p.getItem(4).title);
		assertEquals(AudioItem.TrackType.ASSET, p.getItem(4).type);
		assertTrue(p.getItem(3).type.isLiveStream());
	}

	/** A stopped AudioService that holds the playlist takes the expanded one, with its tracks. */
	@Test
	public void expandHandsTheExpandedPlaylistToTheService() {
		Intent intent = expandIntent();
		// The service holds the seeded playlist with the same content id, which is what lets it
		// take over the expanded one.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(Audioplayer_1588494043_365a8909bf_PlaylistManager.getCurrentPlaylist());
		handle(intent);
		assertEquals(6, service.getPlaylist().size());
		service.onDestroy();
	}

	@Test
	public void loadAfterSaveAnswersLoadedWithTheSameTracks() {
		handle(expandIntent());
		Playlist saved = Audioplayer_1588494043_365a8909bf_PlaylistManager.getCurrentPlaylist();
		// Clearing the static playlist makes the following LOAD read the saved file rather than
		// reuse the playlist in memory.
		Audioplayer_1588494043_365a8909bf_PlaylistManager.setCurrentPlaylist(null);

		Intent answer = handle(Audioplayer_1588494043_365a8909bf_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", answer.getAction());
		Playlist loaded = Audioplayer_1588494043_365a8909bf_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist keeps the saved content id and the same track order, and the stored
		// status becomes FRESH.
		assertTrue(loaded.isSameAs(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1588494043_365a8909bf_PlaylistManager.readStatus(app));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audioplayer_1588494043_365a8909bf_PlaylistManager.class);
		save.putExtra(EXTRA + "FILENAME", FILE);
		// With no current playlist, SAVE answers ERROR with status ERROR_SAVING.
		Audioplayer_1588494043_365a8909bf_PlaylistManager.setCurrentPlaylist(null);
		Intent answer = handle(save);
		assertEquals(PREFIX + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_SAVING", answer.getStringExtra(EXTRA + "STATUS"));

		handle(expandIntent());
		// The file the expand wrote is deleted, so the file checked afterwards can only come from
		// this SAVE.
		assertTrue(new File(app.getFilesDir(), FILE).delete());
		answer = handle(save);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", answer.getAction());
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1588494043_365a8909bf_PlaylistManager.readStatus(app));
	}

	@Test
	public void anOldFileIsStale() throws Exception {
		handle(expandIntent());
		// Sleeping 20 ms makes the file older than the 10 ms MAX_AGE given below, so LOAD answers
		// STALE.
		Thread.sleep(20);
		Intent load = Audioplayer_1588494043_365a8909bf_PlaylistManager.createLoadIntent(app, FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Intent answer = handle(load);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAnExpand() {
		Audioplayer_1588494043_365a8909bf_PlaylistManager pm =
				Robolectric.buildService(Audioplayer_1588494043_365a8909bf_PlaylistManager.class).create().get();
		// CANCEL is delivered through onStartCommand before the expand is handled, so the expand
		// ends with a single ERROR broadcast. No EXPANDED or SAVED follows, and no file is
		// written.
		pm.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		pm.onHandleIntent(expandIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1588494043_365a8909bf_PlaylistManager.readStatus(app));
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	/** Every manager is declared (not exported) and answers a LOAD of a missing file. */
	@Test
	public void allManagersAreDeclaredAndAnswerLoad() throws Exception {
		// The path is relative to the working directory, so this test needs to run from the module
		// root. If the directory is absent, list() returns null and the loop throws.
		String[] names = new File("src/main/java/com/mivorio/dev625086/app601991").list();
		int managers = 0;
		for (String name : names) {
			if (!name.endsWith("_PlaylistManager.java")) continue;
			managers++;
			// The screen name is the part of the file name before "_PlaylistManager", and it
			// builds that manager's action and broadcast prefixes.
			String screen = name.substring(0, name.indexOf("_PlaylistManager"));
			Class<?> cls = Class.forName("com.mivorio.dev625086.app601991." + name.replace(".java", ""));
			// getServiceInfo throws when the manifest does not declare the service, so this line
			// also checks that the service is declared.
			ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, cls), 0);
			assertFalse(name, info.exported);

			// Each manager gets its own receiver for its own NOT_LOADED broadcast, so only its
			// answer is counted.
			final List<Intent> answers = new ArrayList<Intent>();
			String prefix = "com.mivorio.dev625086.app601991." + screen + ".PlaylistManager.broadcast.";
			IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_NOT_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					answers.add(intent);
				}
			}, filter);
			Intent load = new Intent("com.mivorio.dev625086.app601991." + screen + ".PlaylistManager.action.LOAD", null, app, cls);
			load.putExtra(EXTRA + "FILENAME", screen + "_missing.json");
			Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class), load).create().get();
			// onHandleIntent is looked up on the concrete class and opened with setAccessible
			// before it is invoked on the built service.
			Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, load);
			ShadowLooper.idleMainLooper();
			assertEquals(name, 1, answers.size());
			assertEquals(name, "NOT_FOUND", answers.get(0).getStringExtra(EXTRA + "STATUS"));
		}
		// The directory must hold exactly 27 manager source files.
		assertEquals(27, managers);
	}
}
