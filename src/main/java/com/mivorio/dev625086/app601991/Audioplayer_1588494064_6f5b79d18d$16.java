/*
 * Receives the outcome of an asynchronous load started for one audio item. A result goes to the
 * owning activity's access$3300 together with that item. An error sets the owner's errorMessage
 * only for codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_6f5b79d18d$16
    implements AsyncLoader.Listener
{

    final Audioplayer_1588494064_6f5b79d18d owner;
    final AudioItem item;

    Audioplayer_1588494064_6f5b79d18d$16(Audioplayer_1588494064_6f5b79d18d activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audioplayer_1588494064_6f5b79d18d.access$3300(owner, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.errorMessage = s;
        }
    }
}
