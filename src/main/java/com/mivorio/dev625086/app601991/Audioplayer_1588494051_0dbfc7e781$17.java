/*
 * Track-info callback that closes dialog 3, clears the activity's pending task and item, and
 * copies the item's title and description plus any artist, album and year into the activity's
 * fields. It then reopens dialog 2 to show them.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_0dbfc7e781$17
    implements TrackInfoListener
{

    final Audioplayer_1588494051_0dbfc7e781 activity;
    final AudioItem item;

    Audioplayer_1588494051_0dbfc7e781$17(Audioplayer_1588494051_0dbfc7e781 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.activeTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with empty artist, album and year.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Removing dialog 2 before showing it makes the activity create it again from the new
        // fields instead of reusing the managed instance.
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
