/*
 * Listener for a metadata task tied to one activity and item: a result is shown as track info.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_0dbfc7e781$16 implements MetadataTask.Listener {
    final Audioplayer_1588494051_0dbfc7e781 activity;
    final AudioItem item;

    Audioplayer_1588494051_0dbfc7e781$16(Audioplayer_1588494051_0dbfc7e781 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }
	@Override
    public void onResult(LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int code)
    {
        // Only these two error codes keep the HTML on the activity; other codes are ignored.
        if(code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
