/*
 * Fills the owning activity's track info fields for one item once the lookup answers, then closes
 * dialog 3, cancels the pending request, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_b3cfbd427d$17 implements TrackInfoListener
{
	final Audioplayer_1588494064_b3cfbd427d owner;

	final AudioItem item;

	Audioplayer_1588494064_b3cfbd427d$17(Audioplayer_1588494064_b3cfbd427d activity, AudioItem audioitem1)
	{
		owner = activity;
		item = audioitem1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with only the item's title and path filled in.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfoViews();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
