/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audioplayer_1588494064_b7382d0f2a activity;

	TrackInfoErrorRunnable(Audioplayer_1588494064_b7382d0f2a activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
