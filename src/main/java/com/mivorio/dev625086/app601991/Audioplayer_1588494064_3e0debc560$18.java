/*
 * Shows track info when no details are available: it removes dialog 3, hides progress, fills only
 * the item's title and description, and blanks the other fields. Unlike the TrackInfoListener
 * path, it resets the views before the fields are filled and updated, then marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_3e0debc560$18 implements Runnable {
    final Audioplayer_1588494064_3e0debc560 owner;

    final AudioItem item;

    Audioplayer_1588494064_3e0debc560$18(Audioplayer_1588494064_3e0debc560 activity,
                                         AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        Audioplayer_1588494064_3e0debc560 owner = this.owner;
        owner.removeDialog(3);
        Audioplayer_1588494064_3e0debc560.hideTrackInfoProgress(owner);
        Audioplayer_1588494064_3e0debc560.resetTrackInfoViews(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audioplayer_1588494064_3e0debc560.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
