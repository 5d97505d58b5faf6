/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_a810038691$19 implements Runnable {

	final Audioplayer_1588494064_a810038691 player;

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1588494064_a810038691$19(final Audioplayer_1588494064_a810038691 player) {
		this.player = player;
	}
}
