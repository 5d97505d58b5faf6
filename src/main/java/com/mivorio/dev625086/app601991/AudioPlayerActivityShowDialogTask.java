/*
 * Runnable that replaces dialog 3 with dialog 2 on the player activity, filling the track-info
 * fields from the AudioItem alone. Title and description come from the item, artist, album, year
 * and shoutcast are blanked, and the scroll position resets to zero. The pending lookup is cleared
 * before the options menu is invalidated, and every field is set before showDialog(2) is called.
 */
package com.mivorio.dev625086.app601991;

final class AudioPlayerActivityShowDialogTask implements Runnable {
  final Audioplayer_1588494064_85682ed864 activity;
  final AudioItem item;
  
  AudioPlayerActivityShowDialogTask(Audioplayer_1588494064_85682ed864 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // remove the dialog to be replaced with the info dialog
    activity.removeDialog(3);
    activity.gettingTrackInfo = null;
    activity.supportInvalidateOptionsMenu();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
