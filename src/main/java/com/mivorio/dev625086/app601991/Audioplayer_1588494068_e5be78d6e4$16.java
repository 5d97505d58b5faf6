/*
 * Load listener bound to one AudioItem: it passes each load result together with that item to
 * access$3300 on the outer object, and stores status text in errorMessage only for codes -3 and
 * -1.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_e5be78d6e4$16
    implements AsyncLoader.Listener {

    final AudioItem item;
    final Audioplayer_1588494068_e5be78d6e4 outer;

    Audioplayer_1588494068_e5be78d6e4$16(Audioplayer_1588494068_e5be78d6e4 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onLoadResult(LoadResult loadresult)
    {
        Audioplayer_1588494068_e5be78d6e4.access$3300(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.errorMessage = s;
    }
}
