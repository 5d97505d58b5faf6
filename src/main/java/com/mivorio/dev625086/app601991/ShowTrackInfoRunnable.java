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
		owner.stopTrackInfoTimer();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The views are filled before showDialog(2), so the dialog opens with these values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
