/*
 * Runnable that shows track info built from an AudioItem's title and description alone, blanking
 * the other fields, then opens the activity's dialog 2 in place of dialog 3.
 */
package com.mivorio.dev625086.app601991;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audioplayer_1588494064_b7382d0f2a activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(
			final Audioplayer_1588494064_b7382d0f2a activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.mudCursor();
		activity. startTimedUIUpdate();
		activity.trackInfoTitle = item.title;
		// Blanking these keeps values from a track shown earlier from appearing with this one.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity. trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setupTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
