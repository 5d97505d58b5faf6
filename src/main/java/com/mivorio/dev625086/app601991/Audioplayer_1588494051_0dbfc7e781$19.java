/*
 * Fallback run when track info can't be obtained: it closes dialog 3 and shows a long toast with
 * the unable-to-get-track-info string.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class Audioplayer_1588494051_0dbfc7e781$19 implements Runnable {
    final Audioplayer_1588494051_0dbfc7e781 activity;

    Audioplayer_1588494051_0dbfc7e781$19(Audioplayer_1588494051_0dbfc7e781 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
