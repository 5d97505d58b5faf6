/*
 * TrackInfoCallback that fills the activity's track fields from the looked-up TrackInfo and shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * info.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audioplayer_1588494068_490ab21a7a activity;
    final AudioItem item;
    TrackInfoLoadCallback(Audioplayer_1588494068_490ab21a7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1588494068_490ab21a7a.clearTrackInfo(activity);

        activity.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        Audioplayer_1588494068_490ab21a7a.bindTrackInfo(activity);
        activity.showingTrackInfo = true;
        // The progress indicator is hidden after binding here, whereas ShowTrackInfoRunnable hides
        // it first.
        Audioplayer_1588494068_490ab21a7a.hideProgressIndicator(activity);
        activity.showDialog(2);
    }
}
