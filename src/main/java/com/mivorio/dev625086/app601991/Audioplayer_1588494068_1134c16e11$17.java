package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_1134c16e11$17 implements TrackInfoListener {
        final Audioplayer_1588494068_1134c16e11 this$0;
        final AudioItem val$item;

        Audioplayer_1588494068_1134c16e11$17(final Audioplayer_1588494068_1134c16e11 this$0, final AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album
            // and year, so values from an earlier track are not displayed.
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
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
            // Called only after every display field has been assigned.
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.removeDialog(2);
            this.this$0.showDialog(2);
        }
    }
