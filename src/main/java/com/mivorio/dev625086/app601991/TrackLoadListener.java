/*
 * Forwards metadata load results for one item to the owner's loadTrackInfo.
 */
package com.mivorio.dev625086.app601991;

final class TrackLoadListener implements MetadataTask.Listener {
    final Audioplayer_1588494064_06bbc545ca owner;
    final AudioItem item;
    TrackLoadListener(Audioplayer_1588494064_06bbc545ca owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message, in owner.lastBadHtml. Any other code is
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = message;
            break;
        }
    }

}
