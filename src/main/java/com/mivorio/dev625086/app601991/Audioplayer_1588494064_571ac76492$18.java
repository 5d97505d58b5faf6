/*
 * Shows info dialog 2 for the item without track details: it removes dialog 3, fills the owner's
 * info fields from the item's title and description, and leaves track title, artist, album and
 * genre empty.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_571ac76492$18 implements Runnable {
	final Audioplayer_1588494064_571ac76492 owner;
	final AudioItem item;

	Audioplayer_1588494064_571ac76492$18(Audioplayer_1588494064_571ac76492 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
		this.owner.removeDialog(3);
		Audioplayer_1588494064_571ac76492.access$5300(this.owner);
		Audioplayer_1588494064_571ac76492.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoTrackTitle = "";
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1588494064_571ac76492.access$5100(this.owner);
		this.owner.showingInfo = true;
		this.owner.showDialog(2);
	}
}
