/*
 * Runnable for the owning activity that closes the progress dialog and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev625086.app601991;

import android.widget.Toast;

final class TrackInfoFailureNotifier implements Runnable {
  final Audioplayer_1588494064_06bbc545ca owner;
    TrackInfoFailureNotifier(Audioplayer_1588494064_06bbc545ca owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the fetching progress
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG).show();
    }

}
