package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494043_365a8909bf$17
extends Object
implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1588494043_365a8909bf this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1588494043_365a8909bf$17(Audioplayer_1588494043_365a8909bf audioplayer_1588494043_365a8909bf, AudioItem audioItem) {
        this.this$0 = audioplayer_1588494043_365a8909bf;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Old track info is cleared first. With null info, artist, album and year become empty
        // while title and description still come from the item.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // the views are filled by onPrepareDialog when showDialog(2) runs
        // All fields and views are set before dialog 2 is shown, so it opens with current values.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
