/*
 * Track-info callback for one AudioItem. It removes dialog 3, fills the outer object's info fields
 * from the item and the received TrackInfo, marks the info as shown, and opens dialog 2. If
 * TrackInfo is null, artist, album and genre are set to empty strings.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_e5be78d6e4$17
    implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1588494068_e5be78d6e4 outer;

    Audioplayer_1588494068_e5be78d6e4$17(Audioplayer_1588494068_e5be78d6e4 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1588494068_e5be78d6e4.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoGenre = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        // The comment is always cleared, and the description always comes from the item whether or
        // not track info arrived.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1588494068_e5be78d6e4.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1588494068_e5be78d6e4.access$5500(outer);
        outer.showDialog(2);
    }
}
