/*
 * Fills the owner's track-info fields from an audio item and the reported TrackInfo, then switches
 * from dialog 3 to dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_d8287862e0$17
	implements TrackInfoListener
{
	final Audioplayer_1588494068_d8287862e0 owner;
	final AudioItem item;

	Audioplayer_1588494068_d8287862e0$17(Audioplayer_1588494068_d8287862e0 owner,
			AudioItem audioitem)
	{
		this.owner = owner;

		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audioplayer_1588494068_d8287862e0.access$5300(owner);
		owner.infoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping values from an earlier
		// item; title and description always come from the item.
		if(info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1588494068_d8287862e0.access$5100(owner);
		owner.trackInfoShown = true;
		Audioplayer_1588494068_d8287862e0.access$5500(owner);
		owner.showDialog(2);
	}
}
