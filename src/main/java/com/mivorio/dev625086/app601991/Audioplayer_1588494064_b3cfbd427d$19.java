/*
 * Runnable that closes dialog 3 and tells the user, in a long toast, that track info could not be
 * fetched.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_b3cfbd427d$19 implements Runnable
{
	final Audioplayer_1588494064_b3cfbd427d owner;

	Audioplayer_1588494064_b3cfbd427d$19(Audioplayer_1588494064_b3cfbd427d activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The owning activity serves as the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
