/*
 * Starts screen b930 through Robolectric with the shared bound services, and records every service
 * intent that runs while it starts. One test checks the merged cache file, the expanded playlist
 * and playback of a tapped row. The other writes a one-track playlist file before the start, so
 * the screen loads it in place of its own. It then checks that the track-info dialog still opens
 * for an asset the screen can't open.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

/** Screen b930 started as the launcher starts it, with its playlist manager, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenB930Test {
	/**
	 * Used as the activity's asset folder, as the content id prefix, and as the prefix of its
	 * cache and playlist file names.
	 */
	private static final String SCREEN = "Audioplayer_1588494051_b9307030f7";

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494051_b9307030f7> controller;
	/**
	 * One entry per service intent run at start, written as the short class name plus the FILENAME
	 * extra (null when the extra is absent).
	 */
	private final List<String> started = new ArrayList<String>();

	@After
	public void stopAll() {
		// Each test calls start() first, so the controller is set by the time this runs.
		controller.pause().stop().destroy();
	}

	/** Starts the screen and runs the services it starts until none is left. */
	private Audioplayer_1588494051_b9307030f7 start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494051_b9307030f7.class).setup();
		for (Intent next : services.run()) {
			// getShortClassName is relative to the package, so AudioCacheLoader appears as
			// ".AudioCacheLoader".
			started.add(next.getComponent().getShortClassName() + " " + next.getStringExtra("com.mivorio.dev625086.app601991.extra.FILENAME"));
		}
		return controller.get();
	}

	@Test
	public void showsItsExpandedListAndPlaysATappedTrack() throws Exception {
		Audioplayer_1588494051_b9307030f7 screen = start();
		// Bound to the cache, the screen has its own cache file merged into the shared one.
		assertTrue(started.toString(), started.contains(".AudioCacheLoader " + SCREEN + "_cache.dat"));
		RecyclerView list = screen.recyclerView;
		// Five entries, the last a playlist of two tracks.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone C", ((PlaylistAdapter) list.getAdapter()).getItem(4).title);
		assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		// The click queues a play start, which is taken straight from the shadow rather than
		// through run(), so its action can be checked first.
		list.getChildAt(1).performClick();
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(services.audio.getPlayAction(), play.getAction());
		// The intent is delivered to the bound AudioService by hand with start id 1.
		services.audio.onStartCommand(play, 0, 1);
		// Idling delivers the state change the service posts, so the title and pause button are
		// updated.
		ShadowLooper.idleMainLooper();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	/** An asset that can't be opened still gets its info dialog, with the track's own title and description. */
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpened() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.contentId = SCREEN + "/playlist_19";
		// Names one ASSET track that the asset folder does not hold.
		Playlist saved = expander.addTracks(new String[] {"gone.wav"}, new String[] {"Gone"},
				new String[] {"Not in the assets"}, new String[] {"ASSET"}).build();
		// The file is saved before start(), so the screen loads this playlist in place of its
		// default one.
		new Playlist.PlaylistLoader(saved).save(app, SCREEN + "_playlist.json");
		Audioplayer_1588494051_b9307030f7 screen = start();
		// A count of 1 shows that the saved playlist was used.
		assertEquals(1, screen.recyclerView.getAdapter().getItemCount());

		// Group 6 is the track-info entry, and 0 is the only row.
		StartScreen.selectContextItem(screen, 6, 0);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Gone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Not in the assets", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// The track has no artist, so the dialog hides that line.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}
}
