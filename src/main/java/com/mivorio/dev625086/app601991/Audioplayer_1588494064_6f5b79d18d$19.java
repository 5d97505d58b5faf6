/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owning activity as the context.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_6f5b79d18d$19
    implements Runnable
{

    final Audioplayer_1588494064_6f5b79d18d owner;

    Audioplayer_1588494064_6f5b79d18d$19(Audioplayer_1588494064_6f5b79d18d activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
