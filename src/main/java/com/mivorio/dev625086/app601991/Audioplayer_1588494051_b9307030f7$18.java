package com.mivorio.dev625086.app601991;

/**
 * Shows the item with no metadata. isDifferentHtml runs before the fields are filled and
 * before showingTrackInfo is set.
 */
final class Audioplayer_1588494051_b9307030f7$18 implements Runnable {

    final Audioplayer_1588494051_b9307030f7 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.isDifferentHtml(val$item.uri);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$18(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
