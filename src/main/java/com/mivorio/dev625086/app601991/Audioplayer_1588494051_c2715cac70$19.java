/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as the toast's context.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494051_c2715cac70$19 implements
		Runnable {
	final Audioplayer_1588494051_c2715cac70 owner;

	Audioplayer_1588494051_c2715cac70$19(
    final Audioplayer_1588494051_c2715cac70 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
