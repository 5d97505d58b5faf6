/*
 * Fills the owner's track fields from an AudioItem alone, taking the title and url from the item
 * and blanking artist, album, genre and comment, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class ShowTrackWithoutInfoRunnable implements Runnable {
	final Audioplayer_1588494051_c7d9810df3 owner;
	final AudioItem item;
	
	ShowTrackWithoutInfoRunnable(Audioplayer_1588494051_c7d9810df3 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
