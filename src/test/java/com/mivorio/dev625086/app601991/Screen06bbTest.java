package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowLooper;

/** Screen 06bb started as a launcher entry, with the services it binds and starts run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class Screen06bbTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494064_06bbc545ca> controller;
	private Audioplayer_1588494064_06bbc545ca screen;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494064_06bbc545ca.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		services.run();
	}

	@After
	public void stop() throws Exception {
		controller.pause().stop().destroy();
		services.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void listsItsTracksAndPlaysTheOneTapped() throws Exception {
		// The playlist entry more.m3u is expanded into its two tracks.
		assertEquals(6, screen.recyclerView.getAdapter().getItemCount());
		View row = screen.recyclerView.getChildAt(1);
		assertEquals("Tone B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));

		row.performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The title and stream lines of the track info dialog that the row's context menu opens. */
	private String[] trackInfo(int row) throws Exception {
		StartScreen.selectContextItem(screen, 6, row);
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

	/** Track info of the live stream comes from its server's status page (/7.html beside it); a file track's from its tags. */
	@Test
	public void theStreamAsksItsServersStatusPageAndAFileTrackDoesNot() throws Exception {
		HttpServer server = StartScreen.serveStatusPage("3,1,5,50,2,128,Song on air");
		try {
			String lines = "Stream is online\nListeners: 3 (unique: 2)\nPeak listeners: 5\nMaximum listeners: 50\nBitrate: 128 kbit/s";
			assertArrayEquals(new String[] {"Live stream\n\nSong on air", lines}, trackInfo(3));
			assertArrayEquals(new String[] {"Remote tone", ""}, trackInfo(2));
		} finally {
			server.stop(0);
		}
	}
}
