/*
 * Handles the track-info result for one AudioItem on the owner. It closes dialog 3, fills the
 * owner's track fields from the item and the TrackInfo, sets showingTrackInfo, then opens dialog
 * 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_aeae063b0b$17 implements TrackInfoListener
{
    final Audioplayer_1588494064_aeae063b0b owner;
    final AudioItem item;
    
    Audioplayer_1588494064_aeae063b0b$17(final Audioplayer_1588494064_aeae063b0b owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1588494064_aeae063b0b.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year rather than keeping a previous track's
        // values. Title and description always come from the item, and shoutcast is always
        // cleared.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The fields are filled before access$5100 and dialog 2 is shown last, so those steps see
        // this track's values.
        Audioplayer_1588494064_aeae063b0b.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1588494064_aeae063b0b.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
