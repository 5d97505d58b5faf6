package com.mivorio.dev625086.app601991;

/**
 * Runnable that shows the track info dialog with only the item's own title and description and
 * every fetched field blank.
 */
final class Audioplayer_1588494064_3e0debc560$18 implements Runnable {
    final Audioplayer_1588494064_3e0debc560 this$0;

    final AudioItem val$item;

    Audioplayer_1588494064_3e0debc560$18(Audioplayer_1588494064_3e0debc560 activity,
                                         AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        Audioplayer_1588494064_3e0debc560 this$0 = this.this$0;
        this$0.removeDialog(3);
        Audioplayer_1588494064_3e0debc560.hideTrackInfoProgress(this$0);
        // Views are reset here before the fields are filled, while the listener class resets them
        // after updating.
        Audioplayer_1588494064_3e0debc560.resetTrackInfoViews(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1588494064_3e0debc560.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
