package com.mivorio.dev625086.app601991;

/**
 * Opens the track info dialog with only the item's title and description, and every other field
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audioplayer_1588494064_3d100d96b2 owner;
	private final AudioItem item;
	
	public ShowTrackInfoRunnable(final Audioplayer_1588494064_3d100d96b2 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3 is the busy dialog, 2 the track info dialog
		owner.removeDialog(3);
		// The fetch is over: the screen's pending metadata task and item are cleared, as prepareTrackInfo does.
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.removeDialog(Audioplayer_1588494064_3d100d96b2.DIALOG_TRACK_INFO_ID);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// showDialog(2) fills the views in onPrepareDialog; the new text starts scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
