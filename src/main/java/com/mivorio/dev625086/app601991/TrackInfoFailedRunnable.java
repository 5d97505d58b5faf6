/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1588494051_c7d9810df3 owner;

	TrackInfoFailedRunnable(Audioplayer_1588494051_c7d9810df3 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
