/*
 * Starts the screen Audioplayer_1588494064_7ff99e8ed2 under Robolectric, runs its services through
 * the rule, and checks the expanded list, playback, and how track info treats a stream with no
 * status page. pickFromContextMenu long-presses a row and picks an entry by title from the
 * AlertDialog that Robolectric shows for a context menu. The stream test runs a local HTTP server
 * that answers 404 to every path and counts the requests. The @After method stops that server
 * along with the activity.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 7ff9 started as the host starts it, with the services it starts and binds run by the test. */
@RunWith(RobolectricTestRunner.class)
public class Screen7ff9Test {
	/**
	 * Screen class name, used for the saved playlist's contentId and its file name.
	 */
	private static final String SCREEN = "Audioplayer_1588494064_7ff99e8ed2";

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494064_7ff99e8ed2> controller;
	private Audioplayer_1588494064_7ff99e8ed2 screen;
	/**
	 * Set by start(), so it holds a value only once the screen has been started.
	 */
	private RecyclerView list;
	/**
	 * Set only by the stream test. stop() skips it while it is null.
	 */
	private HttpServer server;

	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494064_7ff99e8ed2.class).setup();
		screen = controller.get();
		services.run();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** Long-presses a row and picks the context menu entry titled title. */
	private void pickFromContextMenu(int row, String title) {
		list.getChildAt(row).showContextMenu();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their toString text. When nothing matches, the AssertionError
			// names the missing title.
			if (title.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void startsWithItsExpandedListAndPlaysATrackFromIt() throws Exception {
		start();
		assertEquals("the M3U entry became its two tracks", 6, list.getAdapter().getItemCount());
		assertEquals("Tone A", text(list.getChildAt(0), R.id.row_title));

		list.getChildAt(1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * The stream's metadata listener keeps a stream whose server has no status page (-3), so the
	 * next track info request shows the dialog at once instead of asking the server again.
	 */
	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back to build the stream URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A 404 with length -1 sends no body, so the screen finds no status page.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// The list the screen saved earlier, which it loads instead of expanding its arrays again.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.contentId = SCREEN + "/playlist_24";
		// The four arrays are parallel: index 0 is the asset Tone A, and index 1 is the STREAM
		// entry pointing at the local server.
		Playlist saved = expander.addTracks(new String[] {"a.wav", stream}, new String[] {"Tone A", "Live"},
				new String[] {"", "On air"}, new String[] {"ASSET", "STREAM"}).build();
		new Playlist.PlaylistLoader(saved).save(app, SCREEN + "_playlist.json");
		start();
		// The saved two-track list replaces the six-row expansion.
		assertEquals(2, list.getAdapter().getItemCount());

		pickFromContextMenu(1, "Track info");
		// Waits for the metadata task, then idles so its result reaches the main thread and shows
		// the dialog.
		screen.metadataTask.get();
		ShadowLooper.idleMainLooper();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Live", text(info.getWindow().getDecorView(), R.id.title_text));
		// After the failed lookup the screen keeps the stream's URI in lastBadHtml.
		assertEquals(stream, screen.lastBadHtml);
		assertEquals(1, requests.get());

		info.dismiss();
		pickFromContextMenu(1, "Track info");
		// No task is started the second time; the dialog comes straight from the stored URI.
		assertNull(screen.metadataTask);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The server was still asked only once across both lookups.
		assertEquals(1, requests.get());
	}
}
