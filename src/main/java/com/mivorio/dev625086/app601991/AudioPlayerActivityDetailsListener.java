/*
 * Receives the outcome of a MetadataTask for one AudioItem. A result is passed with the item to
 * the player activity's showTrackInfo. On error codes -3 and -1 it only stores the error message
 * in the activity's lastBadHtml field, and any other code is ignored.
 */
package com.mivorio.dev625086.app601991;

final class AudioPlayerActivityDetailsListener implements MetadataTask.Listener {
  final Audioplayer_1588494064_85682ed864 activity;
  final AudioItem item;

  AudioPlayerActivityDetailsListener(Audioplayer_1588494064_85682ed864 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  
  }

  @Override
  public final void onResult(LoadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String errorMessage, int responseCode) {
    switch (responseCode) {
      case -3:
      case -1:
        activity.lastBadHtml = errorMessage;
        break;
    }
  }
}
