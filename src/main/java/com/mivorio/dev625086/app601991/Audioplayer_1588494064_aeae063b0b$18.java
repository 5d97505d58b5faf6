package com.mivorio.dev625086.app601991;

/**
 * Shows the item's title and description with all other fields blank. Unlike the lookup listener,
 * it calls access$5500 before filling the fields.
 */
final class Audioplayer_1588494064_aeae063b0b$18 implements Runnable
{
    final Audioplayer_1588494064_aeae063b0b this$0;
    final AudioItem val$item;
    
    Audioplayer_1588494064_aeae063b0b$18(final Audioplayer_1588494064_aeae063b0b this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1588494064_aeae063b0b.access$5300(this.this$0);
        Audioplayer_1588494064_aeae063b0b.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1588494064_aeae063b0b.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
