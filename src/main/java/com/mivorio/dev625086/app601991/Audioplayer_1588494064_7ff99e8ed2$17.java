package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after all info fields and
        // hasTrackInfo are set.
        owner.removeDialog(3);
        Audioplayer_1588494064_7ff99e8ed2.access$5300(owner);
        owner.infoTitle = audioItem.title;
        // A null trackinfo blanks artist, album and genre so that values from an earlier track do
        // not carry over.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1588494064_7ff99e8ed2.access$5100(owner);
        owner.hasTrackInfo = true;
        Audioplayer_1588494064_7ff99e8ed2.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$17(Audioplayer_1588494064_7ff99e8ed2 audioplayer_1588494064_7ff99e8ed2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1588494064_7ff99e8ed2;
        audioItem = audioitem;
    }
}
