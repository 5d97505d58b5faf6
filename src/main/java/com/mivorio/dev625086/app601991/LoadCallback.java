/*
 * Listener for one AudioItem that passes a finished load to the outer object's loadTrackInfo, and
 * records the URL in lastBadHtml when the error code is -3 or -1.
 */
package com.mivorio.dev625086.app601991;

final class LoadCallback implements AsyncLoader.Listener {
    final Audioplayer_1588494064_0996a01c04 outer; final AudioItem item;LoadCallback(Audioplayer_1588494064_0996a01c04 radio,AudioItem item) { this.outer = radio; this.item=item; } @Override public final void onResult(LoadResult result) { outer.loadTrackInfo(item,result);} @Override public final void onError(String url,int statusCode) { if(statusCode == -3 || statusCode == -1) outer.lastBadHtml = url; }}
