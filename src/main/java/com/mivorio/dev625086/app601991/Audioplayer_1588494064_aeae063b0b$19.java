/*
 * Closes dialog 3 on the owner, then shows a long Toast with the unable_to_get_track_info string,
 * using the owner as the Context.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494064_aeae063b0b$19 implements Runnable
{
    final Audioplayer_1588494064_aeae063b0b owner;
    
    Audioplayer_1588494064_aeae063b0b$19(final Audioplayer_1588494064_aeae063b0b owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
