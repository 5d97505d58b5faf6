package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** Screen Audioplayer_1588494068_1134c16e11 started as the host starts it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Screen1134Test {
	private static final String AUDIO = "com.mivorio.dev625086.app601991.audio.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;
	private AudioCacheService cache;
	private ActivityController<Audioplayer_1588494068_1134c16e11> controller;

	/** Creates the service and hands its binder to the screen's bind requests with these actions. */
	private <S extends android.app.Service> S bindable(Class<S> type, String... actions) {
		S service = Robolectric.buildService(type).create().get();
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					service.onBind(intent));
		}
		return service;
	}

	/** Runs the services the screen started, as Android would, until none is left. */
	private void runStartedServices() {
		for (int round = 0; round < 20; round++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) return;
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, round);
			} else if (name.endsWith("_PlaylistManager")) {
				ServiceController<Audioplayer_1588494068_1134c16e11_PlaylistManager> manager =
						Robolectric.buildService(Audioplayer_1588494068_1134c16e11_PlaylistManager.class, intent).create();
				manager.get().onHandleIntent(intent);
				manager.destroy();
				ShadowLooper.idleMainLooper();
			}
		}
	}

	private Audioplayer_1588494068_1134c16e11 start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio = bindable(AudioService.class, AUDIO + "START", AUDIO + "PLAY");
		cache = bindable(AudioCacheService.class, (String) null);
		controller = Robolectric.buildActivity(Audioplayer_1588494068_1134c16e11.class).setup();
		runStartedServices();
		return controller.get();
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
	}

	@Test
	public void startsWithTheExpandedPlaylistAndPlaysATappedRow() {
		Audioplayer_1588494068_1134c16e11 screen = start();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

		list.getChildAt(1).performClick();
		runStartedServices();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("b.wav", audio.getCurrentItem().uri);
		assertTrue(((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains("Tone B"));
	}
}
