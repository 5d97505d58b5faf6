package com.mivorio.dev625086.app601991;

/** Listener to receive notification that a track has been loaded. */
final class TrackLoadListener implements AsyncLoader.Listener {

	final Audioplayer_1588494064_6fd20cb564 outer;

	TrackLoadListener(Audioplayer_1588494064_6fd20cb564 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	/** Item to receive the track info if available. */
	final AudioItem item;
	
	/** Inform activity that track has loaded. */
	@Override
	public final void onLoadResult(LoadResult result) {
		outer.doneTrackLoaded(item, result);
	}

	/** Error loading track info: remember the error string for certain error codes. */
	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the error text. All other codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.trackInfoError = error;
		}
	}
}
