/*
 * Fills the owner's track-info fields when info for one item arrives, then shows dialog 2. It
 * dismisses dialog 3 and clears pendingItem. Title and description come from the item, while
 * artist, album and year come from the result. It also blanks the shoutcast field and resets the
 * scroll position.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_1134c16e11$17 implements TrackInfoListener {
        final Audioplayer_1588494068_1134c16e11 owner;
        final AudioItem item;

        Audioplayer_1588494068_1134c16e11$17(final Audioplayer_1588494068_1134c16e11 owner, final AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            this.owner.pendingItem = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null result still opens the dialog, with empty artist, album and year, so only the
            // title and description show.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            // Dialog 2 is removed before it is shown so it is created afresh with the new field
            // values, rather than an earlier instance being shown again.
            this.owner.removeDialog(2);
            this.owner.showDialog(2);
        }
    }
