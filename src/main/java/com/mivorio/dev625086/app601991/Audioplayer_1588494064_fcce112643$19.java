/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_fcce112643$19 implements Runnable {
	final Audioplayer_1588494064_fcce112643 outer;

	Audioplayer_1588494064_fcce112643$19 (Audioplayer_1588494064_fcce112643 paramAudioplayer_1588494064_fcce112643) {
		outer = paramAudioplayer_1588494064_fcce112643;
	}

	@Override
	public final void run () {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
