package com.mivorio.dev625086.app601991;

/**
 * Shows track info for one item once the lookup ends. A null TrackInfo still opens dialog 2, with
 * artist, album and year blank.
 */
final class Audioplayer_1588494064_aeae063b0b$17 implements TrackInfoListener
{
    final Audioplayer_1588494064_aeae063b0b this$0;
    final AudioItem val$item;
    
    Audioplayer_1588494064_aeae063b0b$17(final Audioplayer_1588494064_aeae063b0b this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1588494064_aeae063b0b.access$5300(this.this$0);
        // Title and description always come from the AudioItem, never from the lookup.
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1588494064_aeae063b0b.access$5100(this.this$0);
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audioplayer_1588494064_aeae063b0b.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
