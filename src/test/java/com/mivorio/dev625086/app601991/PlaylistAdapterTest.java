/*
 * Lays out a real RecyclerView with PlaylistAdapter over a two-track playlist whose current index
 * is 1, then checks the row texts, the activated state and the two callbacks. The click and
 * context-menu lambdas record the positions they receive in the lists, and these are asserted
 * after the rows are used.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final List<Integer> clicked = new ArrayList<>();
	private final List<Integer> menus = new ArrayList<>();

	@Test
	public void rowsShowThePlaylistHighlightTheCurrentTrackAndForwardClicksAndMenus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The arrays give file, title, description and type per track, so row 0 is "First"/"one"
		// and row 1 is "Second"/"two".
		Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1588494043_365a8909bf/playlist_1", "Test")
				.addTracks(new String[]{"a.wav", "b.wav"}, new String[]{"First", "Second"},
						new String[]{"one", "two"}, new String[]{"ASSET", "ASSET"})
				.build();
		playlist.setCurrentIndex(1);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, position -> clicked.add(position),
				(ContextMenu menu, int position) -> menus.add(position), playlist,
				R.layout.audio_list_row_audioplayer_1588494043_365a8909bf));
		FrameLayout root = new FrameLayout(activity);
		// A fixed 480x800 size gives the layout room for both rows, so two children exist.
		root.addView(recycler, new FrameLayout.LayoutParams(480, 800));
		activity.setContentView(root);
		// Runs the pending layout pass that creates and binds the rows.
		ShadowLooper.idleMainLooper();

		assertEquals(2, recycler.getChildCount());
		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals("two", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
		assertFalse(first.isActivated());
		// Only the row of the current track, index 1, is activated.
		assertTrue(second.isActivated());

		second.performClick();
		assertEquals(1, (int) clicked.get(0));
		// A context menu on the first row reaches the menu callback with position 0.
		first.showContextMenu();
		assertEquals(0, (int) menus.get(0));
	}
}
