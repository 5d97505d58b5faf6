/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * owner's track-info fields unchanged.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_3e0debc560$19 implements Runnable {
    final Audioplayer_1588494064_3e0debc560 owner;

    Audioplayer_1588494064_3e0debc560$19(Audioplayer_1588494064_3e0debc560 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        Audioplayer_1588494064_3e0debc560 owner = this.owner;
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
