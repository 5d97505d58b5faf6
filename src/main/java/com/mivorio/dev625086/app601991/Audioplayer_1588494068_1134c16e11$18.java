package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_1134c16e11$18 implements Runnable {
        final Audioplayer_1588494068_1134c16e11 this$0;
        final AudioItem val$item;

        Audioplayer_1588494068_1134c16e11$18(final Audioplayer_1588494068_1134c16e11 this$0, final AudioItem audioItem) {
            this.this$0 = this$0;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
            // Shows the item's title and description with the other fields blank. Unlike the
            // listener path, the track-info dialog is removed here before the fields are set and before
            // showingTrackInfo becomes true.
            this.this$0.removeDialog(3);
            this.this$0.pendingItem = null;
            this.this$0.removeDialog(2);
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
