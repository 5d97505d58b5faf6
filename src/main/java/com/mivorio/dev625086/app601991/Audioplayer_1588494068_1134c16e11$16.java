/*
 * Listens to a metadata task for one audio item. A result goes to the owner's prepareTrackInfo
 * together with that item. On error reason -3 or -1, the returned HTML is kept in
 * owner.lastBadHtml, and other reasons are ignored.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_1134c16e11$16 implements MetadataTask.Listener {
        final Audioplayer_1588494068_1134c16e11 owner;
        final AudioItem item;

        Audioplayer_1588494068_1134c16e11$16(final Audioplayer_1588494068_1134c16e11 owner, final AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }

        @Override
        public final void onResult(final LoadResult result) {
            this.owner.prepareTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String html, final int reason) {
            if (reason == -3 || reason == -1) {
                this.owner.lastBadHtml = html;
            }
        }
    }
