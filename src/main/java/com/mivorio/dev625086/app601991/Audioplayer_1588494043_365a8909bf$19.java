/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494043_365a8909bf$19
implements Runnable {
    final Audioplayer_1588494043_365a8909bf owner;

    Audioplayer_1588494043_365a8909bf$19(Audioplayer_1588494043_365a8909bf activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
