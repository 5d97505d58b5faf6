/*
 * Runnable that closes dialog 3, cancels the pending track info request and shows dialog 2 with
 * the item's title and path, clearing artist, album, year and comment.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_b3cfbd427d$18 implements Runnable
{
	final Audioplayer_1588494064_b3cfbd427d owner;

	final AudioItem item;

	Audioplayer_1588494064_b3cfbd427d$18(Audioplayer_1588494064_b3cfbd427d activity, AudioItem audioitem1)
	{
		owner = activity;
		item = audioitem1;
	}

	@Override
	public final void run()
	{
		// Same as the track-info listener but with every field empty.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		// Clearing these overwrites values left in the activity from an earlier track.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfoViews();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
