/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text; unlike the other
 * handlers, it leaves metadataTask and pendingItem as they are.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494051_b9307030f7$19 implements Runnable {

    final Audioplayer_1588494051_b9307030f7 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1588494051_b9307030f7$19(Audioplayer_1588494051_b9307030f7 activity)
    {
        owner = activity;
    }
}
