/*
 * Shows the track info dialog for one item with only its title and description, blanking artist,
 * album, year and shoutcast, after closing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_a810038691$18 implements Runnable {

	final Audioplayer_1588494064_a810038691 player;
	final AudioItem item;

	@Override
	public final void run() {
		player.removeDialog(3);
		player.pendingItem = null;
		player.pendingTask = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	Audioplayer_1588494064_a810038691$18(final Audioplayer_1588494064_a810038691 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
}
