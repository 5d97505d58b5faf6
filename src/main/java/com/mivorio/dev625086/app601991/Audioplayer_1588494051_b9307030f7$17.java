/*
 * When track info arrives, closes dialog 3, clears the pending metadata task and item, fills the
 * owner's trackInfo fields from the item and the result, then opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_b9307030f7$17 implements TrackInfoListener {

    final Audioplayer_1588494051_b9307030f7 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so no values from an earlier item remain;
        // shoutcast is blanked and the scroll position reset to 0 in both cases.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before isDifferentHtml runs.
        owner.showingTrackInfo = true;
        owner.isDifferentHtml(item.uri);
        owner.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$17(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
