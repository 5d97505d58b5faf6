/*
 * Fallback that closes dialog 3, drops the pending task and item, and opens dialog 2 showing the
 * item's title and description, with every metadata field blank and the scroll position back at 0.
 */
package com.mivorio.dev625086.app601991;

/**
 * Shows the item with no metadata. isDifferentHtml runs before the fields are filled and
 * before showingTrackInfo is set.
 */
final class Audioplayer_1588494051_b9307030f7$18 implements Runnable {

    final Audioplayer_1588494051_b9307030f7 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingItem = null;
        owner.isDifferentHtml(item.uri);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1588494051_b9307030f7$18(Audioplayer_1588494051_b9307030f7 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
