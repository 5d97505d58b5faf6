/*
 * Takes the answer of a track-info lookup for one AudioItem and replaces dialog 3 with the info
 * dialog 2 on the player activity. Title and description always come from the item, and shoutcast
 * is always blank. Here the options menu is invalidated only after showingTrackInfo is set, just
 * before the dialog is shown.
 */
package com.mivorio.dev625086.app601991;

final class AudioPlayerActivityTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1588494064_85682ed864 activity;
  final AudioItem item;
  
  AudioPlayerActivityTrackInfoListener(Audioplayer_1588494064_85682ed864 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // remove the dialog to be replaced with the info dialog
    activity.removeDialog(3);
    activity.gettingTrackInfo = null;

    activity.trackInfoTitle = item.title;
    // A null TrackInfo is allowed; it blanks artist, album and year instead of failing.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.supportInvalidateOptionsMenu();
    activity.showDialog(2);
  }
}
