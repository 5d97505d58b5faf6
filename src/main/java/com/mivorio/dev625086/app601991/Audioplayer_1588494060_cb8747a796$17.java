/*
 * Track-info callback for one AudioItem that replaces dialog 3 with dialog 2. It fills the owner's
 * dialog fields with the item's title and description and with the artist, album and year from the
 * returned TrackInfo.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494060_cb8747a796$17
	implements TrackInfoListener
{
	final Audioplayer_1588494060_cb8747a796 owner;
	final AudioItem item;

	Audioplayer_1588494060_cb8747a796$17(Audioplayer_1588494060_cb8747a796 activity,
			AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audioplayer_1588494060_cb8747a796.access$5300(this.owner);
		this.owner.dialogTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.dialogArtist = trackInfo.artist;
			this.owner.dialogAlbum = trackInfo.album;
			this.owner.dialogYear = trackInfo.year;
		}
		else
		{
			// With no TrackInfo, the three tag fields are blanked so values left from an earlier
			// track do not show.
			this.owner.dialogArtist = "";
			this.owner.dialogAlbum = "";
			this.owner.dialogYear = "";
		}
		// The comment field is always cleared; no source for it is read here.
		this.owner.dialogComment = "";
		this.owner.dialogDescription = this.item.description;
		Audioplayer_1588494060_cb8747a796.access$5100(this.owner);
		this.owner.trackInfoRequested = true;
		Audioplayer_1588494060_cb8747a796.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
