package com.mivorio.dev625086.app601991;

/**
 * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the item.
 * Artist, album and year are blank when trackinfo is null, and the shoutcast field is always
 * cleared.
 */
final class Audioplayer_1588494051_b9307030f7$17 implements TrackInfoListener {

    final Audioplayer_1588494051_b9307030f7 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1588494051_b9307030f7.resetTrackInfoView(this$0);
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1588494051_b9307030f7.updateTrackInfoViews(this$0);
        // Set before refreshTrackInfoState runs.
        this$0.showingTrackInfo = true;
        Audioplayer_1588494051_b9307030f7.refreshTrackInfoState(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$17(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
