/*
 * Receives the outcome of a MetadataTask for one AudioItem: a result is handed to the owner's
 * prepareTrackInfo together with that item, and some errors keep their message in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_b9307030f7$16 implements MetadataTask.Listener {

    final Audioplayer_1588494051_b9307030f7 owner;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.prepareTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; any other code is dropped without effect.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    Audioplayer_1588494051_b9307030f7$16(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
