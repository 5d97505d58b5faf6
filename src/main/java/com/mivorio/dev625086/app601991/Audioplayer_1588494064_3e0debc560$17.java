/*
 * Handles arriving track info: it removes dialog 3, hides the progress indicator, and fills the
 * owner's track-info fields. The title and description come from the item. Artist, album and year
 * come from info, or are blanked when info is null, and shoutcast is always cleared. It then
 * updates the views, marks the info as showing, resets the views and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_3e0debc560$17 implements TrackInfoListener {
    final Audioplayer_1588494064_3e0debc560 owner;

    final AudioItem item;

    Audioplayer_1588494064_3e0debc560$17(Audioplayer_1588494064_3e0debc560 activity,
                                         AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audioplayer_1588494064_3e0debc560 activity = this.owner;
        activity.removeDialog(3);
        Audioplayer_1588494064_3e0debc560.hideTrackInfoProgress(activity);
        activity.trackInfoTitle = this.item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audioplayer_1588494064_3e0debc560.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1588494064_3e0debc560.resetTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
