package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$16
    implements MetadataTask.Listener
{

    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.showTrackInfo(audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only message codes -3 and -1 are stored as the owner's lastBadHtml; all other codes
        // are dropped.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$16(Audioplayer_1588494064_7ff99e8ed2 activity, AudioItem audioitem)
    {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}
