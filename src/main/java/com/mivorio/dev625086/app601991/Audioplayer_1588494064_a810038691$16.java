/*
 * Handles a MetadataTask outcome for one item: a result opens the player's track info dialog, and
 * an error stores its HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_a810038691$16 implements MetadataTask.Listener {

	final Audioplayer_1588494064_a810038691 player;
	final AudioItem item;

	@Override
	public final void onResult(LoadResult result) {
		player.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		if ((error == -3) || (error == -1)) {
			player.lastBadHtml = html;
		}
	}

	Audioplayer_1588494064_a810038691$16(final Audioplayer_1588494064_a810038691 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
}
