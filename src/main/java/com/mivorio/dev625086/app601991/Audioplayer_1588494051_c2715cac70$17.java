/*
 * Receives track info for one AudioItem, fills the owner's info fields, then closes dialog 3 and
 * shows dialog 2. Title and URL always come from the item. Artist, album and genre come from
 * trackInfo, or are set to empty strings when it is null. The comment field is always cleared, and
 * infoDialogPending is raised before showDialog(2).
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_c2715cac70$17 implements
		TrackInfoListener {
	final Audioplayer_1588494051_c2715cac70 owner;
	final AudioItem item;

	Audioplayer_1588494051_c2715cac70$17(
    final Audioplayer_1588494051_c2715cac70 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1588494051_c2715cac70.access$5300(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoUrl = item.url;
		Audioplayer_1588494051_c2715cac70.access$5100(owner);
		owner.infoDialogPending = true;
		Audioplayer_1588494051_c2715cac70.access$5500(owner);
		owner.showDialog(2);
	}

}
