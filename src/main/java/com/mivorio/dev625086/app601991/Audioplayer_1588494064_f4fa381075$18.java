/*
 * Runnable that shows the track-info dialog for an item with only its title and description
 * filled, clearing the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_f4fa381075$18 implements Runnable {
	final Audioplayer_1588494064_f4fa381075 audioPlayer;
	final AudioItem item;

	Audioplayer_1588494064_f4fa381075$18(Audioplayer_1588494064_f4fa381075 audioplayer, AudioItem item) {
		this.audioPlayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the track info loading dialog
		audioPlayer.removeDialog(3);
		audioPlayer.resumeOrStartScheduledLoader();
		// Here refreshSkin runs before the track-info fields are filled and before
		// showingTrackInfo is set.
		audioPlayer.refreshSkin();
        audioPlayer.trackInfoTitle = item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;

        audioPlayer.updateTrackInfoLabels();
        audioPlayer.showingTrackInfo = true;

        // Show the track info dialog
        audioPlayer.showDialog(2);
	}
}
