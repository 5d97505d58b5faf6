/*
 * Shows dialog 2 for an AudioItem without a TrackInfo: title and description come from the item,
 * and artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_aeae063b0b$18 implements Runnable
{
    final Audioplayer_1588494064_aeae063b0b owner;
    final AudioItem item;
    
    Audioplayer_1588494064_aeae063b0b$18(final Audioplayer_1588494064_aeae063b0b owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1588494064_aeae063b0b.access$5300(this.owner);
        // Unlike the TrackInfoListener version, access$5500 runs here before the fields are filled
        // and before showingTrackInfo is set.
        Audioplayer_1588494064_aeae063b0b.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audioplayer_1588494064_aeae063b0b.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
