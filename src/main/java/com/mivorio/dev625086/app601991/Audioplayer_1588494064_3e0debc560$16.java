/*
 * Forwards a metadata task's result for one item to the owner's prepareTrackInfo. On error, it
 * keeps the error HTML in lastBadHtml only for codes -3 and -1 and ignores the rest.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_3e0debc560$16 implements StreamMetadataTask.Listener {
    final Audioplayer_1588494064_3e0debc560 owner;

    final AudioItem item;

    Audioplayer_1588494064_3e0debc560$16(Audioplayer_1588494064_3e0debc560 activity,
                                         AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1588494064_3e0debc560.prepareTrackInfo(this.owner, this.item, loadResult);
    }

    @Override
    public final void onError(String errorHtml, int resCode) {
        if (resCode == -3 || resCode == -1) {
            this.owner.lastBadHtml = errorHtml;
        }
    }
}
