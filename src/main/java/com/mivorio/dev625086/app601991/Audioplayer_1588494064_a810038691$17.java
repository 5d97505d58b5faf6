/*
 * Closes dialog 3, copies one item's track details into the player and opens dialog 2 with them,
 * clearing the pending item and task.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_a810038691$17 implements TrackInfoListener {

	final Audioplayer_1588494064_a810038691 player;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		player.pendingItem = null;
		player.trackInfoTitle = item.title;
		// Title and description always come from the item; a null info leaves artist, album and
		// year blank.
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoYear = info.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.pendingTask = null;
		player.showDialog(2);
	}

	Audioplayer_1588494064_a810038691$17(final Audioplayer_1588494064_a810038691 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
}
