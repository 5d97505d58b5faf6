package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1588494064_7ff99e8ed2.access$5300(owner);
        Audioplayer_1588494064_7ff99e8ed2.access$5500(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1588494064_7ff99e8ed2.access$5100(owner);
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$18(Audioplayer_1588494064_7ff99e8ed2 audioplayer_1588494064_7ff99e8ed2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1588494064_7ff99e8ed2;
        audioItem = audioitem;
    }
}
