package com.mivorio.dev625086.app601991;

/** Screen b738: starts, plays a tapped track, and ends a missing asset's track info in a toast. */
public class ScreenB738Test extends ToastingScreenTest {
	public ScreenB738Test() {
		super(Audioplayer_1588494064_b7382d0f2a.class, "Audioplayer_1588494064_b7382d0f2a/playlist_33",
				R.string.error_unable_to_get_track_info);
	}
}
