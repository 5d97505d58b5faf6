/*
 * Runnable that opens the track info dialog for one item without looked-up details: it closes
 * dialog 3, clears the owner's pending lookup, and fills only title and description.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494043_365a8909bf$18
implements Runnable {
    final Audioplayer_1588494043_365a8909bf owner;
    final AudioItem item;

    Audioplayer_1588494043_365a8909bf$18(Audioplayer_1588494043_365a8909bf activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        // The looked-up fields are blanked, matching what a null result gives, so dialog 2 shows
        // no stale values.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // the views are filled by onPrepareDialog when showDialog(2) runs
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
