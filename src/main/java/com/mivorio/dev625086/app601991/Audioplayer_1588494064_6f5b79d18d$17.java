/*
 * Fills the owning activity's track-info fields from the item and from the track info that was
 * looked up. It then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_6f5b79d18d$17
    implements TrackInfoListener
{

    final Audioplayer_1588494064_6f5b79d18d owner;
    final AudioItem item;

    Audioplayer_1588494064_6f5b79d18d$17(Audioplayer_1588494064_6f5b79d18d activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1588494064_6f5b79d18d.access$5300(owner);
        owner.infoTitle = item.title;
        // Without track info, the artist, album and year are set to empty strings, so no values
        // from an earlier item remain. The genre is always cleared.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoGenre = "";
        owner.infoPath = item.path;
        Audioplayer_1588494064_6f5b79d18d.access$5100(owner);
        owner.showTrackInfo = true;
        Audioplayer_1588494064_6f5b79d18d.access$5500(owner);
        owner.showDialog(2);
    }
}
