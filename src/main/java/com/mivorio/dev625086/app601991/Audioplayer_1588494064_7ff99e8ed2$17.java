/*
 * Handles the result of a track-info lookup for one audio item on the owner activity. It closes
 * dialog 3, clears the pending item and fills the owner's track-info fields from the item and the
 * result. It then re-creates dialog 2 so that the dialog shows those fields.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = audioItem.title;
        // A null trackinfo blanks artist, album and year so that values from an earlier track do
        // not carry over.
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
        owner.trackInfoDescription = audioItem.description;
        // The scroll position is reset so that a new track starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Removing the dialog before showing it makes the activity build it again from the fields
        // just set, instead of reusing a cached instance.
        owner.removeDialog(2);
        owner.showDialog(2);
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$17(Audioplayer_1588494064_7ff99e8ed2 activity, AudioItem audioitem)
    {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}
