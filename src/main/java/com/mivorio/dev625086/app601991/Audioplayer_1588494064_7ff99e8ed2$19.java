/*
 * Closes dialog 3 on the owner activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_7ff99e8ed2$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;

    Audioplayer_1588494064_7ff99e8ed2$19(Audioplayer_1588494064_7ff99e8ed2 activity)
    {
        super();
        owner = activity;
    }
}
