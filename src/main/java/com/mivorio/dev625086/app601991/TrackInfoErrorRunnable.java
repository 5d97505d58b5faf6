/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message
 * when fetching track info fails.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
	private final Audioplayer_1588494064_3d100d96b2 owner;
	
	public TrackInfoErrorRunnable(final Audioplayer_1588494064_3d100d96b2 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// 3 is the busy dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
