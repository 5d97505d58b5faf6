package com.mivorio.dev625086.app601991;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and reports that track info is unavailable.
 */
final class Audioplayer_1588494064_3e0debc560$19 implements Runnable {
    final Audioplayer_1588494064_3e0debc560 this$0;

    Audioplayer_1588494064_3e0debc560$19(Audioplayer_1588494064_3e0debc560 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        Audioplayer_1588494064_3e0debc560 this$0 = this.this$0;
        this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
