/*
 * Starts a second audio screen the way the host does and checks its list, playback, and track-info
 * dialog. start() is called inside each test, after any data source transform or saved playlist
 * has been prepared, because the screen reads these as it starts. The services rule runs the
 * services the screen starts, and the after-step tears the screen down and resets the data source
 * transform so it does not leak into other tests.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 0dbf started as the host starts its launcher entry, with the services it starts run in
 * turn; and the track-info paths where its code differs from the first screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen0dbfTest {
	/**
	 * Used to build the content id and the playlist file name the screen loads.
	 */
	private static final String SCREEN = "Audioplayer_1588494051_0dbfc7e781";
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494051_0dbfc7e781> controller;
	private Audioplayer_1588494051_0dbfc7e781 screen;

	@After
	public void stop() throws Exception {
		controller.pause().stop().destroy();
		DataSource.reset();
	}

	/**
	 * setup() runs create, start and resume, and services.run() then processes the services the
	 * screen started.
	 */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1588494051_0dbfc7e781.class).setup();
		screen = controller.get();
		services.run();
	}

	/**
	 * measure(0, 0) passes unspecified sizes, and the 1000x2000 layout then creates the view
	 * holders, so findViewHolderForAdapterPosition finds the row.
	 */
	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Returns "(hidden)" for a view that is not visible, so assertions can tell a hidden field
	 * from an empty one.
	 */
	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	/** Picks "Track info" from the row's context menu and returns the info dialog once it shows. */
	private View trackInfo(int position) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row fills a menu built directly, and its first item must be the track info entry.
		row(position).createContextMenu(menu);
		MenuItem info = menu.getItem(0);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
		screen.onContextItemSelected(info);
		// Only some paths start a background task, and its result has to finish before the dialog
		// shows.
		if (screen.activeTask != null) screen.activeTask.get();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(true, dialog.isShowing());
		// The decor view lets findViewById reach the dialog's content.
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void startsAndPlaysATrackFromItsList() throws Exception {
		start();
		assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		View row = row(1);
		assertEquals("Tone B", text(row, R.id.row_title));
		row.performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	/** Unlike the first screen, this one shows an asset's own tags and leaves out its description. */
	@Test
	public void assetTrackInfoShowsTheFileTags() throws Exception {
		// Every asset file descriptor maps to the key "asset", so the tags registered below apply
		// to whichever asset the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		start();
		View info = trackInfo(0);
		assertEquals("Tagged A", text(info, R.id.title_text));
		assertEquals("Tone maker", text(info, R.id.artist_text));
		// No album tag was added, so the album line is hidden, as is the description.
		assertEquals("(hidden)", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("(hidden)", text(info, R.id.description_text));
	}

	/** An asset track of a saved playlist that the app no longer has: the dialog shows what the list knows. */
	@Test
	public void anAssetThatCannotBeOpenedStillGetsItsInfoDialog() throws Exception {
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
		saved.contentId = SCREEN + "/playlist_17";
		saved.addTracks(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"No longer in the app"}, new String[] {"ASSET"});
		// Written under the screen's playlist file name before start, so the list the screen shows
		// begins with this single missing asset.
		new Playlist.PlaylistLoader(saved.build()).save(app, SCREEN + "_playlist.json");
		start();
		View info = trackInfo(0);
		assertEquals("Gone", text(info, R.id.title_text));
		// The file cannot be opened, so it yields no tags and the artist line is hidden, while the
		// description comes from the list itself.
		assertEquals("(hidden)", text(info, R.id.artist_text));
		assertEquals("No longer in the app", text(info, R.id.description_text));
	}
}
