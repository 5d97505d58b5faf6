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
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before isDifferentHtml runs.
        this$0.showingTrackInfo = true;
        this$0.isDifferentHtml(val$item.uri);
        this$0.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$17(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
