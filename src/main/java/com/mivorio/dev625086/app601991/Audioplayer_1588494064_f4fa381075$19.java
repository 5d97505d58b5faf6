/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_f4fa381075$19 implements Runnable {
	final Audioplayer_1588494064_f4fa381075 audioPlayer;

	Audioplayer_1588494064_f4fa381075$19(Audioplayer_1588494064_f4fa381075 audioplayer) {
		this.audioPlayer = audioplayer;
	}

	@Override
	public final void run() {
		// Remove the track info loading dialog
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
