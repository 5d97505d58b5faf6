package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/** Screen a810 as the host starts it: its list, playback and its own answer to a failed stream lookup. */
@RunWith(RobolectricTestRunner.class)
public class ScreenA810Test {
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494064_a810038691> controller;
	private Audioplayer_1588494064_a810038691 screen;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494064_a810038691.class).setup();
		screen = controller.get();
		services.run();
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private void pick(int group, int position) {
		StartScreen.selectContextItem(screen, group, position);
		ShadowLooper.idleMainLooper();
	}

	/** The stream lookup runs on a worker thread; the dialog follows on the main looper. */
	private void waitForTrackInfo() throws InterruptedException {
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void listLoadsAndARowPlays() throws Exception {
		// a.wav, b.wav, the remote file, the stream and the two tracks of more.m3u.
		RecyclerView list = list();
		assertEquals(6, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		services.run();
		assertTrue(services.audio.isPlaying());
		assertEquals("b.wav", services.audio.getCurrentItem().uri);
		assertEquals(services.audio.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoOfAStreamShowsTheSongOnAir() throws Exception {
		HttpServer server = StartScreen.serveStatusPage("3,1,5,50,2,128,Song on air");
		try {
			list();
			pick(6, 3);
			waitForTrackInfo();
			String line = System.getProperty("line.separator");
			assertEquals("Live stream" + line + line + "Song on air", screen.trackInfoTitle);
		} finally {
			server.stop(0);
		}
	}

	/** Unlike 365a its stream lookup has its own error answer: the status page can't be read, the dialog still opens. */
	@Test
	public void trackInfoOfAStreamWhoseStatusPageFails() throws Exception {
		AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(3);
		assertTrue(stream.type.isLiveStream());
		pick(6, 3);
		waitForTrackInfo();
		assertTrue(screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(stream.title, screen.trackInfoTitle);
		assertEquals("", screen.trackInfoArtist);
		assertEquals(stream.description, screen.trackInfoDescription);
		assertEquals(null, screen.pendingTask);
	}

	/** A status page that answers with an HTTP error is not asked again for the same stream. */
	@Test
	public void aStreamWhoseStatusPageAnswersAnErrorIsNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = StartScreen.serveFailingStatusPage(requests);
		try {
			list();
			pick(6, 3);
			waitForTrackInfo();
			pick(6, 3);
			for (int i = 0; i < 100 && screen.pendingTask != null; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
