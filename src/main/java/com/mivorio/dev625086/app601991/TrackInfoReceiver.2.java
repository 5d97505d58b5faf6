package com.mivorio.dev625086.app601991;

/** Listener to receive the track info for an item. */
final class TrackInfoReceiver implements TrackInfoListener {

	final Audioplayer_1588494064_6fd20cb564 outer;
	
	TrackInfoReceiver(Audioplayer_1588494064_6fd20cb564 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	/** Item to receive the track info. */
	final AudioItem item;
	
	/** Listener to receive notification that the info is ready. */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.trackInfoTitle = item.title;
		// A null result blanks these fields so that values from a previously shown item do not
		// remain.
		if (null != trackInfo) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// Leave these items blank
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		// Set only after the view is updated, so the flag never marks partial info as ready.
		outer.trackInfoReady = true;
		outer.cancelTrackInfoRequest();
		// Dialog 3 was removed at the start. Dialog 2 is shown only after every field is filled.
		outer.showDialog(2);
	}
}
