/*
 * Callback for a metadata load of one audio item: a result goes to the owner's showTrackInfo with
 * that item, and only error codes -3 and -1 store the message in the owner's lastBadHtml.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494043_365a8909bf$16
implements MetadataTask.Listener {
    final Audioplayer_1588494043_365a8909bf owner;
    final AudioItem item;

    Audioplayer_1588494043_365a8909bf$16(Audioplayer_1588494043_365a8909bf activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String string, int n) {
        if (n != -3 && n != -1) return;
        this.owner.lastBadHtml = string;
    }
}
