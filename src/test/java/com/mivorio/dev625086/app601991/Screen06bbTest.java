package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Screen 06bb started as a launcher entry, with the services it binds and starts run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class Screen06bbTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audioplayer_1588494064_06bbc545ca> controller;
	private Audioplayer_1588494064_06bbc545ca screen;

	@Before
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(AudioService.class, "com.mivorio.dev625086.app601991.audio.action.START", player.onBind(null));
		bind(AudioCacheService.class, "com.mivorio.dev625086.app601991.AudioCache.action.START", cache.onBind(null));
		controller = Robolectric.buildActivity(Audioplayer_1588494064_06bbc545ca.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		runStartedServices();
	}

	private void bind(Class<?> service, String action, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
				new ComponentName(app, service), binder);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		runStartedServices();
		player.onDestroy();
		cache.onDestroy();
	}

	/** Runs what the screen started: its PlaylistManager (load, expand, save) and the AudioService (bound, not started, by START). */
	private void runStartedServices() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audioplayer_1588494064_06bbc545ca_PlaylistManager.class.getName())) {
				Robolectric.buildService(Audioplayer_1588494064_06bbc545ca_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioService.class.getName()) && !intent.getAction().endsWith(".START")) {
				player.onStartCommand(intent, 0, 1);
			}
		}
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void listsItsTracksAndPlaysTheOneTapped() {
		// The playlist entry more.m3u is expanded into its two tracks.
		assertEquals(6, screen.recyclerView.getAdapter().getItemCount());
		View row = screen.recyclerView.getChildAt(1);
		assertEquals("Tone B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));

		row.performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	/** Picks an entry of a row's context menu: the group is the entry, the item id the row. */
	private void pick(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** The title and stream lines of the track info dialog that the row's context menu opens. */
	private String[] trackInfo(int row) throws Exception {
		pick(6, row);
		// The progress dialog's task, read before its result clears it.
		screen.currentTask.get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String[] texts = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
				((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()};
		// Robolectric prepares a managed dialog only when it creates it; on a device every showDialog does.
		screen.removeDialog(2);
		return texts;
	}

	/**
	 * Track info of a network track comes from its server's status page (/7.html beside it): for the
	 * live stream as on the first screen, and on this screen for a remote file too.
	 */
	@Test
	public void networkTracksAskTheirServersStatusPage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,5,50,2,128,Song on air</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String lines = "Stream is online\nListeners: 3 (unique: 2)\nPeak listeners: 5\nMaximum listeners: 50\nBitrate: 128 kbit/s";
			assertArrayEquals(new String[] {"Live stream\n\nSong on air", lines}, trackInfo(3));
			assertArrayEquals(new String[] {"Remote tone\n\nSong on air", lines}, trackInfo(2));
		} finally {
			server.stop(0);
		}
	}
}
