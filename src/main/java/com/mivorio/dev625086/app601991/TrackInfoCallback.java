/*
 * Callback that fills track info from the item and, when info is non-null, its artist, album and
 * year, using blanks otherwise. Unlike ShowTrackInfoTask, it resets the panel after updating the
 * views and just before dialog 2 opens.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoCallback implements TrackInfoListener { final Audioplayer_1588494064_0996a01c04 outer; final AudioItem item;TrackInfoCallback(Audioplayer_1588494064_0996a01c04 radio,AudioItem item) { this.outer = radio; this.item=item; }  @Override public final void onTrackInfo(TrackInfo info) { outer.removeDialog(3); outer.clearTrackInfoState(); outer.trackInfoTitle = item.title; if(info != null) { outer.trackInfoArtist = info.artist; outer.trackInfoAlbum = info.album; outer.trackInfoYear = info.year; } else { outer.trackInfoArtist=""; outer.trackInfoAlbum=""; outer.trackInfoYear=""; } outer.trackInfoShoutcast=""; outer.trackInfoDescription=item.description; outer.updateTrackInfoViews(); outer.showingTrackInfo = true; outer.resetTrackInfoPanel(); outer.showDialog(2); }}
