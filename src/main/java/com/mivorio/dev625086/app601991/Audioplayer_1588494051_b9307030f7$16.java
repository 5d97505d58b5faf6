package com.mivorio.dev625086.app601991;

/**
 * Shows the loaded track info. Error codes -3 and -1 keep the message in lastBadHtml. Other codes
 * are ignored.
 */
final class Audioplayer_1588494051_b9307030f7$16 implements MetadataTask.Listener {

    final Audioplayer_1588494051_b9307030f7 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        this$0.prepareTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audioplayer_1588494051_b9307030f7$16(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }
}
