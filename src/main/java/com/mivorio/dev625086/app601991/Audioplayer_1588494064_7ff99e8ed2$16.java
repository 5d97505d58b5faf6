package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_7ff99e8ed2$16
    implements AsyncLoader.Listener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1588494064_7ff99e8ed2.access$3300(owner, audioItem, loadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 are stored as the owner's loaderMessage; all other codes
        // are dropped.
        if (i == -3 || i == -1)
        {
            owner.loaderMessage = s;
        }
    }

    final Audioplayer_1588494064_7ff99e8ed2 owner;
    final AudioItem audioItem;

    Audioplayer_1588494064_7ff99e8ed2$16(Audioplayer_1588494064_7ff99e8ed2 audioplayer_1588494064_7ff99e8ed2, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1588494064_7ff99e8ed2;
        audioItem = audioitem;
    }
}
