/*
 * Runnable that shows the track-info dialog with only the item's title and description. It removes
 * dialog 3, resets the activity's track fields, binds them and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1588494068_490ab21a7a activity;
    final AudioItem item;
    ShowTrackInfoRunnable(Audioplayer_1588494068_490ab21a7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1588494068_490ab21a7a.clearTrackInfo(activity);
        Audioplayer_1588494068_490ab21a7a.hideProgressIndicator(activity);

        activity.trackTitle = item.title;
        // The other metadata fields are set to empty strings rather than kept from an earlier
        // track.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        Audioplayer_1588494068_490ab21a7a.bindTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
