/*
 * Fallback Runnable for when no track info is available. It closes dialog 3 and fills the owner's
 * info fields with only the item's title and path, leaving artist, album, year and genre empty. It
 * then sets showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_6f5b79d18d$18
    implements Runnable
{

    final Audioplayer_1588494064_6f5b79d18d owner;
    final AudioItem item;

    Audioplayer_1588494064_6f5b79d18d$18(Audioplayer_1588494064_6f5b79d18d activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1588494064_6f5b79d18d.access$5300(owner);
        Audioplayer_1588494064_6f5b79d18d.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoGenre = "";
        owner.infoPath = item.path;
        Audioplayer_1588494064_6f5b79d18d.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
