/*
 * Exercises AudioService under Robolectric, with ShadowMediaPlayer giving every source a 1000 ms
 * duration, so advancing the looper clock by 1100 ms plays a track out. startService registers a
 * local receiver that records every broadcast and, from STATE_CHANGED, the state names in order.
 * It then creates the service and takes the instance the binder hands out. send() delivers an
 * action with a TRACK_INDEX extra through onStartCommand and idles the main looper; twoTracks()
 * builds the two-asset Playlist for the screen's content id.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** AudioService playing a two-track asset playlist of screen 365a, bound and started as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String SCREEN = "Audioplayer_1588494043_365a8909bf";
	private static final String ACTION = "com.mivorio.dev625086.app601991.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev625086.app601991.broadcast.";
	private static final String EXTRA = "com.mivorio.dev625086.app601991.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<String>();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;

	@Before
	public void startService() {
		// Each track lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}, filter);
		Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		// The tests use the instance the binder hands out, as the screens do.
		service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
	}

	/**
	 * The second asset name varies so aMissingTrackIsReported can name one that does not exist;
	 * the name, title, second-string and source-type arrays run in parallel, one entry per track.
	 */
	private static Playlist twoTracks(String second) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.contentId = SCREEN + "/playlist_15";
		expander.ownerClassName = "com.mivorio.dev625086.app601991." + SCREEN;
		return expander.addTracks(new String[] {"a.wav", second}, new String[] {"Track A", "Track B"},
				new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
	}

	/**
	 * Actions that do not pick a track are sent with trackIndex -1.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	private static void playFor(long millis) {
		// Advances the looper clock by millis and runs everything due by then, so track-end
		// callbacks fire.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void playsThePlaylistToItsEnd() {
		service.setPlaylist(twoTracks("b.wav"));
		send(service.getPlayAction(), 0);
		// One play request goes through Preparing to Playing.
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Track A", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("audio_manager_notification_channel", notification.getChannelId());

		// 1100 ms passes the 1000 ms end of Track A, so Track B starts and the playlist index
		// becomes 1.
		playFor(1100);
		assertEquals("Track B", service.getNowPlayingText());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		playFor(1100);
		// After the last track ends with no repeat mode set, playback stops and the now-playing
		// text is empty.
		assertEquals("[Preparing, Playing, Preparing, Playing, Stopped]", states.toString());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void nextPreviousPauseAndSeek() {
		service.setPlaylist(twoTracks("b.wav"));
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Track B", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("Track A", service.getNowPlayingText());

		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		// PAUSE_IF_PLAYING changes nothing while paused; PLAY_IF_PAUSED resumes playback.
		send(ACTION + "PAUSE_IF_PLAYING", -1);
		send(ACTION + "PLAY_IF_PAUSED", -1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		int changes = states.size();
		send(service.getPlayAction(), 0);
		assertEquals("playing the current track again does not restart it", changes, states.size());
		service.seekTo(500);
		ShadowLooper.idleMainLooper();
		// The seek's POSITION_CHANGED is the last broadcast and carries the 500 ms target.
		Intent position = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "POSITION_CHANGED", position.getAction());
		assertEquals(500, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

		send(service.getStopAction(), -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEnd() {
		service.setPlaylist(twoTracks("b.wav"));
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// In ONE_TRACK mode Track B plays again after it ends; switching to ALL_TRACKS then wraps
		// past the last track to Track A.
		send(service.getPlayAction(), 1);
		playFor(1100);
		assertEquals("Track B", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playFor(1100);
		assertEquals("Track A", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void aMissingTrackIsReported() {
		service.setPlaylist(twoTracks("missing.wav"));
		send(service.getPlayAction(), 1);
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "ERROR", error.getAction());
		// The message is "Can't play " followed by the track's title, and the service stops.
		assertEquals("Can't play Track B", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	/** Started for a playlist it does not hold, the service has it loaded and plays it once the manager reports it. */
	@Test
	public void aPlayRequestWaitsForItsPlaylistToLoad() {
		Intent load = Audioplayer_1588494043_365a8909bf_PlaylistManager.createLoadIntent(app, SCREEN + "_playlist.json");
		Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", SCREEN + "/playlist_15");
		// The service fires this PendingIntent to have the playlist it lacks loaded; the request
		// names the playlist by PLAYLIST_ID.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		// The first start request is the playlist load, before anything plays.
		assertEquals(load.getAction(), started.getAction());

		// Reporting the playlist through onPlaylistLoaded makes the waiting request play its
		// TRACK_INDEX 1, Track B.
		AudioService.onPlaylistLoaded(twoTracks("b.wav"));
		ShadowLooper.idleMainLooper();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Track B", service.getNowPlayingText());
	}
}
