/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 with only the item's title
 * and description, blanking artist, album, year and comment.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494060_cb8747a796$18
	implements Runnable
{
	final Audioplayer_1588494060_cb8747a796 owner;
	final AudioItem item;

	Audioplayer_1588494060_cb8747a796$18(Audioplayer_1588494060_cb8747a796 activity,
			AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audioplayer_1588494060_cb8747a796.access$5300(this.owner);
		// Unlike the TrackInfoListener callback, this calls access$5500 before the dialog fields
		// are set.
		Audioplayer_1588494060_cb8747a796.access$5500(this.owner);
		this.owner.dialogTitle = this.item.title;
		this.owner.dialogArtist = "";
		this.owner.dialogAlbum = "";
		this.owner.dialogYear = "";
		this.owner.dialogComment = "";
		this.owner.dialogDescription = this.item.description;
		Audioplayer_1588494060_cb8747a796.access$5100(this.owner);
		this.owner.trackInfoRequested = true;
		this.owner.showDialog(2);
	}
}
