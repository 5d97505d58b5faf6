/*
 * Shows dialog 2 for an audio item with only its title and description, leaving artist, album,
 * year and comment empty.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_d8287862e0$18
	implements Runnable
{
	final Audioplayer_1588494068_d8287862e0 owner;
	final AudioItem item;

	Audioplayer_1588494068_d8287862e0$18(Audioplayer_1588494068_d8287862e0 owner,
			AudioItem audioitem)
	{
		this.owner = owner;

		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1588494068_d8287862e0.access$5300(owner);
		// Here access$5500 runs before the fields are set, whereas the TrackInfo listener runs it
		// after setting trackInfoShown.
		Audioplayer_1588494068_d8287862e0.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1588494068_d8287862e0.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
