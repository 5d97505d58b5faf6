/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be obtained.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494068_d8287862e0$19
	implements Runnable
{
	final Audioplayer_1588494068_d8287862e0 owner;

	Audioplayer_1588494068_d8287862e0$19(Audioplayer_1588494068_d8287862e0 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
