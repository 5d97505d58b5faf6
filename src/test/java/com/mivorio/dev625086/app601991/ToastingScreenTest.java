/*
 * Shared body for screens whose track info for a missing asset ends in a toast. Each subclass
 * passes in the activity class, the playlist content id and the toast string. start() builds the
 * screen, drains its service starts and lays out the list; a test then taps a row or opens a row's
 * context menu. The missing-asset test writes a playlist under the screen's simple class name
 * before start(), so the screen loads that list and not its own.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An audio screen whose track-info lookup of a missing asset ends in a toast (b738 and fcce),
 * started as the host starts it, with the services it binds and starts run for real.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ToastingScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	/**
	 * The screen's activity class; its simple name also forms the saved playlist file name.
	 */
	private final Class<? extends Activity> type;
	private final String contentId;
	/**
	 * String resource id the toast must match; it differs between the subclasses.
	 */
	private final int missingAssetToast;
	private ActivityController<? extends Activity> screen;

	/**
	 * Package-private, so only subclasses in this package supply the three values.
	 */
	ToastingScreenTest(Class<? extends Activity> type, String contentId, int missingAssetToast) {
		this.type = type;
		this.contentId = contentId;
		this.missingAssetToast = missingAssetToast;
	}

	@After
	public void stop() {
		// start() sets screen, and each test calls it, so screen is never null here.
		screen.pause().stop().destroy();
	}

	private RecyclerView start() throws Exception {
		screen = Robolectric.buildActivity(type).setup();
		// Idling first lets starts the screen posts during setup be queued before run() drains
		// them.
		ShadowLooper.idleMainLooper();
		services.run();
		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		list.measure(0, 0);
		// A tall layout binds every row, so getChildAt can reach each of the six.
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String rowTitle(RecyclerView list, int row) {
		// Child index matches adapter position only while the list is unscrolled, as it is after
		// the layout in start().
		return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void startsShowsItsPlaylistAndPlaysATappedTrack() throws Exception {
		RecyclerView list = start();
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone A", rowTitle(list, 0));

		list.getChildAt(1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", services.audio.getNowPlayingText());
		TextView title = (TextView) screen.get().findViewById(R.id.track_title);
		assertEquals("Tone B", title.getText().toString());
	}

	/**
	 * A playlist saved earlier names an asset this build no longer ships. Unlike screen 365a, which
	 * only closes the progress dialog, these screens end the track-info lookup with a toast.
	 */
	@Test
	public void trackInfoOfAMissingAssetEndsInAToast() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.contentId = contentId;
		// The owner class ties the saved playlist to this screen's class.
		expander.ownerClassName = type.getName();
		expander.addTracks(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {""}, new String[] {"ASSET"});
		// The file is saved before start(), so the screen reads it in place of its own playlist.
		new Playlist.PlaylistLoader(expander.build()).save(app, type.getSimpleName() + "_playlist.json");
		RecyclerView list = start();
		// Row 0 showing "Gone" confirms that the saved playlist replaced the default one.
		assertEquals("Gone", rowTitle(list, 0));

		// The context menu opens as an AlertDialog whose ListView holds the entries.
		list.getChildAt(0).showContextMenu();
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Checks that entry 0 is track info before clicking it.
		assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
		shadowOf(menu).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(missingAssetToast), ShadowToast.getTextOfLatestToast());
	}
}
