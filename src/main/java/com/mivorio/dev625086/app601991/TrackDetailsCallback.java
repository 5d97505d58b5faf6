/*
 * Callback for StreamMetadataTask that passes a successful download to prepareTrackInfo for this
 * item. On error it keeps the page text only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev625086.app601991;

final class TrackDetailsCallback implements StreamMetadataTask.DetailsCallback {
    final Audioplayer_1588494068_490ab21a7a activity;
    final AudioItem item;
    TrackDetailsCallback(Audioplayer_1588494068_490ab21a7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(DownloadResult htmlPage) {
        Audioplayer_1588494068_490ab21a7a.prepareTrackInfo(activity, item, htmlPage);
    }
    @Override
    public final void onError(String htmlPage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = htmlPage;
        }
    }
}
