package com.mivorio.dev625086.app601991;

/** Runnable to show the track info dialog on the UI thread
 *  with only the item's own info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audioplayer_1588494064_6fd20cb564 outer;

	ShowTrackInfoRunnable(Audioplayer_1588494064_6fd20cb564 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	/** Item to receive the track info. */
	final AudioItem item;

	/** Just fill the item info */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// These fields are cleared so the dialog shows only the item's own title and description,
		// never values from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
