package com.mivorio.dev625086.app601991;

/** Screen fcce: starts, plays a tapped track, and ends a missing asset's track info in a toast. */
public class ScreenFcceTest extends ToastingScreenTest {
	public ScreenFcceTest() {
		super(Audioplayer_1588494064_fcce112643.class, "Audioplayer_1588494064_fcce112643/playlist_31",
				R.string.error_getting_audio_metadata);
	}
}
