/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494060_cb8747a796$19
	implements Runnable
{
	final Audioplayer_1588494060_cb8747a796 owner;

	Audioplayer_1588494060_cb8747a796$19(Audioplayer_1588494060_cb8747a796 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
