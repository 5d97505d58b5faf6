/*
 * Starts the screen under Robolectric and checks that its list holds six rows and that tapping a
 * row plays it through AudioService. start keeps the controller so the @After method can pause,
 * stop and destroy the screen; teardown does nothing when start never ran. The Services rule's
 * run() is called after setup and again after the click, before any assertion reads the list or
 * the player.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Screen Audioplayer_1588494068_1134c16e11 started as the host starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen1134Test {
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494068_1134c16e11> controller;

	private Audioplayer_1588494068_1134c16e11 start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494068_1134c16e11.class).setup();
		services.run();
		return controller.get();
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void startsWithTheExpandedPlaylistAndPlaysATappedRow() throws Exception {
		Audioplayer_1588494068_1134c16e11 screen = start();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		// RecyclerView creates child views only during a layout pass, so getChildAt needs this
		// measure and 480x800 layout first; without them it returns null.
		list.layout(0, 0, 480, 800);
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		list.getChildAt(1).performClick();
		services.run();
		// The rule is run and the main looper idled for 100 ms after the click, so the work the
		// click posted has run before the state and the title are read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("b.wav", services.audio.getCurrentItem().uri);
		assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains("Tone B"));
	}
}
