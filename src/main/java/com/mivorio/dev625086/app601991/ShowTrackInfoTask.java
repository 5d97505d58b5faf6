/*
 * Runnable that closes dialog 3, clears the track-info state, and fills in only the item's title
 * and description, leaving the other fields blank. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class ShowTrackInfoTask implements Runnable { final Audioplayer_1588494064_0996a01c04 outer; final AudioItem item; ShowTrackInfoTask(Audioplayer_1588494064_0996a01c04 radio,AudioItem item) { this.outer = radio; this.item=item; } @Override public final void run() {  outer.removeDialog(3); outer.clearTrackInfoState(); outer.resetTrackInfoPanel(); outer.trackInfoTitle = item.title; outer.trackInfoArtist="";outer.trackInfoAlbum="";outer.trackInfoYear="";outer.trackInfoShoutcast="";outer.trackInfoDescription=item.description; outer.updateTrackInfoViews(); outer.showingTrackInfo=true; outer.showDialog(2); }}
