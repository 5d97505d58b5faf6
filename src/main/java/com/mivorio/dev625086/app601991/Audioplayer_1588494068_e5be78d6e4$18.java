/*
 * Runnable for one AudioItem that opens the info dialog without any track info. It removes dialog
 * 3, takes only title and description from the item, sets genre, artist, album and comment to
 * empty strings, marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_e5be78d6e4$18
    implements Runnable {

    final AudioItem item;
    final Audioplayer_1588494068_e5be78d6e4 outer;

    Audioplayer_1588494068_e5be78d6e4$18(Audioplayer_1588494068_e5be78d6e4 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1588494068_e5be78d6e4.access$5300(outer);
        Audioplayer_1588494068_e5be78d6e4.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoGenre = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1588494068_e5be78d6e4.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
