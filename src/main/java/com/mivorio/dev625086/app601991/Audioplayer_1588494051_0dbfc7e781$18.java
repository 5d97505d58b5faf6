package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_0dbfc7e781$18 implements Runnable {

    final Audioplayer_1588494051_0dbfc7e781 activity;
    final AudioItem item;

    Audioplayer_1588494051_0dbfc7e781$18(Audioplayer_1588494051_0dbfc7e781 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public void run() {
        // This fallback fills the same fields as the no-info path of the track info listener. Here
        // dialog 2 is removed before the fields are set instead of after.
        activity.removeDialog(3);
        activity.activeTask = null; activity.trackInfoItem = null;
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
