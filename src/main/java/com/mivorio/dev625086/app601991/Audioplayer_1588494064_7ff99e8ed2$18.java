/*
 * Shows track info for one audio item when no lookup result is available. It closes dialog 3,
 * fills only the title and description, blanks the other fields and re-creates dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        // Dialog 2 is removed before its fields change, so showDialog builds it again from them.
        owner.removeDialog(2);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$18(Audioplayer_1588494064_7ff99e8ed2 activity, AudioItem audioitem)
    {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}
