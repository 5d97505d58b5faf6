/*
 * Runnable that shows dialog 2 for one audio item with only its title and description filled and
 * every other info field set to an empty string.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_04715c7112$18
	implements Runnable
{

	Audioplayer_1588494064_04715c7112$18(Audioplayer_1588494064_04715c7112 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1588494064_04715c7112.access$5300(outer);
		Audioplayer_1588494064_04715c7112.access$5500(outer);
		// The fields are filled after the access$5500 call here, unlike the track-info callback,
		// which calls it after setting them.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1588494064_04715c7112.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}

	final Audioplayer_1588494064_04715c7112 outer;
	final AudioItem item;
}
