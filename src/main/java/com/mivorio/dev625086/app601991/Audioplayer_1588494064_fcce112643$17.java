/*
 * Handles track info for one audio item: clears the pending task, fills the activity's track-info
 * fields, refreshes the controls, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_fcce112643$17 implements TrackInfoListener {
	final Audioplayer_1588494064_fcce112643 outer;
	final AudioItem item;

	Audioplayer_1588494064_fcce112643$17 (Audioplayer_1588494064_fcce112643 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo pTrackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// Null info leaves artist, album and year empty; title and description always come from
		// the item itself.
		if(pTrackInfo != null) {
			outer.trackInfoArtist = pTrackInfo.artist;
			outer.trackInfoAlbum = pTrackInfo.album;
			outer.trackInfoYear = pTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.updateControls();
		outer.showDialog(2);
	}
}
