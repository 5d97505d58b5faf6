package com.mivorio.dev625086.app601991;

/**
 * Shows the item with no metadata. refreshTrackInfoState runs before the fields are filled and
 * before showingTrackInfo is set.
 */
final class Audioplayer_1588494051_b9307030f7$18 implements Runnable {

    final Audioplayer_1588494051_b9307030f7 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588494051_b9307030f7.resetTrackInfoView(this$0);
        Audioplayer_1588494051_b9307030f7.refreshTrackInfoState(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1588494051_b9307030f7.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$18(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
