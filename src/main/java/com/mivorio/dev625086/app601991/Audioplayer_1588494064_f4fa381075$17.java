/*
 * Callback for arriving track info: it fills the player's track-info fields, with empty strings
 * when trackInfo is null, then updates the labels, refreshes the skin and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_f4fa381075$17 implements TrackInfoListener {
	final Audioplayer_1588494064_f4fa381075 audioPlayer;
	final AudioItem item;

	Audioplayer_1588494064_f4fa381075$17(Audioplayer_1588494064_f4fa381075 audioplayer, AudioItem item) {
		this.audioPlayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the track info loading dialog
		audioPlayer.removeDialog(3);

		audioPlayer.resumeOrStartScheduledLoader();
		// The title and description always come from the item, not from trackInfo, and the
		// Shoutcast field is always cleared.
		audioPlayer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoAlbum = trackInfo.album;
			audioPlayer.trackInfoYear = trackInfo.year;
		} else {
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}

		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;

		audioPlayer.updateTrackInfoLabels();
		audioPlayer.showingTrackInfo = true;

		audioPlayer.refreshSkin();

		// Show the track info dialog
		audioPlayer.showDialog(2);
	}
}
