/*
 * Runnable that removes dialog 3 and shows a long toast telling the user track info could not be
 * obtained.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_04715c7112$19
	implements Runnable
{

	Audioplayer_1588494064_04715c7112$19(Audioplayer_1588494064_04715c7112 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1588494064_04715c7112 outer;
}
