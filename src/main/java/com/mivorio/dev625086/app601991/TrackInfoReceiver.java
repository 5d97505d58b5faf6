/*
 * Listener that closes the progress dialog, fills the owner's track info fields from the received
 * info and the item, and opens the track info dialog.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audioplayer_1588494064_06bbc545ca owner;
    final AudioItem item;

    TrackInfoReceiver(Audioplayer_1588494064_06bbc545ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 shows the fetching progress, dialog 2 the track info
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left empty and the
        // item's title and description shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        // Track description
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }


}
