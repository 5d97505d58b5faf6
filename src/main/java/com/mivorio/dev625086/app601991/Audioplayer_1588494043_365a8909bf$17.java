/*
 * Callback that, when track info for one item arrives, closes dialog 3, clears the owner's pending
 * lookup, copies the item's title and description plus the result's artist, album and year into
 * the owner's fields, and opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494043_365a8909bf$17
extends Object
implements TrackInfoListener {
    final Audioplayer_1588494043_365a8909bf owner;
    final AudioItem item;

    Audioplayer_1588494043_365a8909bf$17(Audioplayer_1588494043_365a8909bf activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Clearing both marks the lookup as finished.
        this.owner.pendingTask = null; this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so dialog 2 shows no values left over from
        // an earlier track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // the views are filled by onPrepareDialog when showDialog(2) runs
        // All fields and views are set before dialog 2 is shown, so it opens with current values.
        this.owner.showingTrackInfo = true;
        // The scroll offset is reset so dialog 2 opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
