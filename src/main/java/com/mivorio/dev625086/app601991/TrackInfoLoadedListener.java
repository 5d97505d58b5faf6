/*
 * TrackInfoListener that fills the activity's track-info fields from the item and the fetched
 * TrackInfo, refreshes the player UI and opens dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audioplayer_1588494064_b7382d0f2a activity;
	private final AudioItem item;

	TrackInfoLoadedListener(final Audioplayer_1588494064_b7382d0f2a activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		// Clearing the task and the pending item marks the request as finished.
		activity.trackInfoTask = null; activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank, so only the
		// title and description appear.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity. trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll is reset so a new track's info opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.updatePlayerUi();
		activity.showDialog(2);
	}
}
