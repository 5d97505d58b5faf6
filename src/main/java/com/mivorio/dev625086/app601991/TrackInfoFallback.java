/*
 * Runnable that shows the track info dialog using only the item's title and description, blanking
 * the other fields.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1588494064_06bbc545ca owner;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1588494064_06bbc545ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the fetching progress, dialog 2 the track info
        owner.removeDialog(3);
        // Clearing the task and pending track marks the fetch as finished, and resetting the
        // scroll opens the dialog at its top.
        owner.currentTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        // Track description
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
