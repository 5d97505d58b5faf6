package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_1134c16e11$18 implements Runnable {
        final Audioplayer_1588494068_1134c16e11 owner;
        final AudioItem item;

        Audioplayer_1588494068_1134c16e11$18(final Audioplayer_1588494068_1134c16e11 owner, final AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Shows the item's title and description with the other fields blank. Unlike the
            // listener path, the track-info dialog is removed here before the fields are set and before
            // showingTrackInfo becomes true.
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            this.owner.removeDialog(2);
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }
