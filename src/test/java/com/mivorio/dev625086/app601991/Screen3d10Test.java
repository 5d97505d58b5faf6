/*
 * Starts the screen Audioplayer_1588494064_3d100d96b2 with a MAIN/LAUNCHER intent naming its
 * class, then runs the Services rule so the work queued at start is handled. Teardown destroys the
 * activity and runs the rule again, so anything the teardown started is handled inside the test.
 * The tests check the six-row list and playback, the track info dialog for an asset that cannot be
 * opened, and a download cancel sent to FileDownloader.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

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

/** Screen 3d10 started as the host starts it, with its PlaylistManager and AudioService run. */
@RunWith(RobolectricTestRunner.class)
public class Screen3d10Test {
	/**
	 * Screen class name, used here as the contentId prefix and as the name of the saved playlist
	 * file.
	 */
	private static final String SCREEN = "Audioplayer_1588494064_3d100d96b2";

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final StartScreen.Services services = new StartScreen.Services();
	private ActivityController<Audioplayer_1588494064_3d100d96b2> screen;

	@After
	public void stop() throws Exception {
		if (screen != null) screen.pause().stop().destroy();
		services.run();
	}

	private Audioplayer_1588494064_3d100d96b2 start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audioplayer_1588494064_3d100d96b2.class.getName());
		// The intent is passed to buildActivity, so the activity sees the same launcher intent the
		// host would send.
		screen = Robolectric.buildActivity(Audioplayer_1588494064_3d100d96b2.class, launch).setup();
		services.run();
		return screen.get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithTheExpandedListAndPlaysATappedRow() throws Exception {
		Audioplayer_1588494064_3d100d96b2 activity = start();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// a.wav, b.wav, the remote file, the stream, and c.wav and d.wav from more.m3u
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("Tone B", text(list.getChildAt(1), R.id.row_title));

		list.getChildAt(1).performClick();
		services.run();
		assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
		assertEquals("Tone B", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	/** Where 365a only drops the busy dialog, this screen shows the title and description alone. */
	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		// A playlist is saved before start with one ASSET track, gone.wav, under contentId SCREEN
		// + "/playlist_30". The screen then shows it instead of its own six tracks.
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
		saved.contentId = SCREEN + "/playlist_30";
		new Playlist.PlaylistLoader(saved.addTracks(new String[] {"gone.wav"}, new String[] {"Gone"},
				new String[] {"Not in the assets"}, new String[] {"ASSET"}).build()).save(app, SCREEN + "_playlist.json");
		Audioplayer_1588494064_3d100d96b2 activity = start();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());

		// Under Robolectric the context menu appears as an AlertDialog whose list items are
		// MenuItems, with Track info first.
		list.getChildAt(0).showContextMenu();
		ShadowLooper.idleMainLooper();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(app.getString(R.string.audio_context_menu_track_info), ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
		shadowOf(items).performItemClick(0);
		// Idling delivers the outcome of the failed open, and that outcome shows the info dialog.
		ShadowLooper.idleMainLooper();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Gone", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Not in the assets", text(info.getWindow().getDecorView(), R.id.description_text));
		// No metadata could be read, so the artist row stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	/** Download, then Cancel download, on the remote file's row: the queued download is sent the downloader's CANCEL. */
	@Test
	public void cancelDownloadSendsTheQueuedDownloadACancel() throws Exception {
		Audioplayer_1588494064_3d100d96b2 activity = start();
		// Group 12 is Download and group 13 is Cancel download, both on row 2, the remote file.
		StartScreen.selectContextItem(activity, 12, 2);
		StartScreen.selectContextItem(activity, 13, 2);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// The last started service intent is taken, so the cancel must come after the download's
		// start.
		Intent last = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), last.getComponent().getClassName());
		assertEquals("com.mivorio.dev625086.app601991.FileDownloader.action.CANCEL", last.getAction());
	}
}
