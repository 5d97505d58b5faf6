package com.mivorio.dev625086.app601991;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class AudioPlayerActivityErrorToastTask implements Runnable {
  final Audioplayer_1588494064_85682ed864 activity;
  
  AudioPlayerActivityErrorToastTask(Audioplayer_1588494064_85682ed864 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // remove the dialog to be replaced with the error message toast
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
