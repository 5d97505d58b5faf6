/*
 * Exercises Playlist's cursor through repeat modes and shuffle, its identity checks, and a failing
 * expansion. The helper builds playlists of numbered asset tracks, using each file name as title
 * and description as well.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The cursor rules the service and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(String id, int tracks) {
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistExpander(id, null).addTracks(files, files, files, types).build();
	}

	@Test
	public void nextFollowsTheRepeatMode() {
		Playlist p = playlist("S/playlist_1", 2);
		p.setCurrentIndex(1);
		// With repeat off, the end of the last track returns false and leaves the index at 1.
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the current track when it ends, but a manual next from the last track
		// still returns false.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 1 to 0, and previous wraps back from 0 to 1.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		// On a two-track list the out-of-range index 5 leaves the index at 0.
		p.setCurrentIndex(5);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndAllTracks() {
		Playlist p = playlist("S/playlist_1", 20);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		// The current item is the same object after shuffling, and all 20 distinct URIs remain.
		assertSame(current, p.getCurrentItem());
		Set<String> uris = new HashSet<String>();
		for (int i = 0; i < p.size(); i++) uris.add(p.getUri(i));
		assertEquals(20, uris.size());
	}

	@Test
	public void sameContentIdIsTheSamePlaylist() {
		Playlist p = playlist("S/playlist_1", 2);
		// isSameAs compares only the content id, so track counts 2 and 3 still match. hasSameOrder
		// also needs matching tracks.
		assertTrue(p.isSameAs(playlist("S/playlist_1", 3)));
		assertFalse(p.isSameAs(playlist("S/playlist_2", 2)));
		assertFalse(p.isSameAs(null));
		assertTrue(p.hasSameOrder(playlist("S/playlist_1", 2)));
		assertFalse(p.hasSameOrder(playlist("S/playlist_1", 3)));
		assertEquals("S", p.folder);
	}

	@Test
	public void anUnreadablePlaylistEntryFailsTheExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.contentId = "Audioplayer_1588494043_365a8909bf/playlist_15";
		expander.addTracks(new String[] {"none.m3u"}, new String[] {"None"}, new String[] {""}, new String[] {"PLAYLIST"});
		// A PLAYLIST entry whose file cannot be read makes build() return null instead of a
		// partial playlist.
		assertNull(expander.build());
	}
}
