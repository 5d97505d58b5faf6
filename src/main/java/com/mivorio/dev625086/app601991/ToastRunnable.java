package com.mivorio.dev625086.app601991;

import android.widget.Toast;

/** Runnable for presenting a toast on the UI thread */
final class ToastRunnable implements Runnable {

	final Audioplayer_1588494064_6fd20cb564 outer;

	ToastRunnable(Audioplayer_1588494064_6fd20cb564 activity) {
		outer = activity;
	}

	/** Close the dialog and report that the track info is unavailable */
	@Override
	public final void run() {
		// Dialog 3 is closed first, so the toast does not appear while that dialog is still open.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
