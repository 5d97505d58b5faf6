/*
 * Shows the info dialog for one AudioItem without any track details. It closes dialog 3, fills the
 * owner's info fields with the item's title and URL, and sets artist, album, genre and comment to
 * empty strings.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_c2715cac70$18 implements
		Runnable {
	final Audioplayer_1588494051_c2715cac70 owner;
	final AudioItem item;

	Audioplayer_1588494051_c2715cac70$18(
    final Audioplayer_1588494051_c2715cac70 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1588494051_c2715cac70.access$5300(owner);

		// Unlike the TrackInfoListener path, access$5500 runs here before the info fields are set
		// and before infoDialogPending is raised.
		Audioplayer_1588494051_c2715cac70.access$5500(owner);

		owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
		Audioplayer_1588494051_c2715cac70.access$5100(owner);
		owner.infoDialogPending = true;
		owner.showDialog(2);	
	}

}
