/*
 * Fills the owner's track fields when track info arrives, taking the title and url from the stored
 * AudioItem and the artist, album and genre from the TrackInfo, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audioplayer_1588494051_c7d9810df3 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audioplayer_1588494051_c7d9810df3 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null TrackInfo is handled like missing info: artist, album and genre become empty
		// strings.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
