/*
 * Callback that gets track info for one audio item and fills the activity's info fields, blanking
 * artist, album and genre when the info is null, before showing dialog 2.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_04715c7112$17
	implements TrackInfoListener
{

	Audioplayer_1588494064_04715c7112$17(Audioplayer_1588494064_04715c7112 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1588494064_04715c7112.access$5300(outer);
		outer.infoTitle = item.title;
		if(trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
        {
			// Null track info yields empty strings rather than nulls, so the fields always hold
			// text.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1588494064_04715c7112.access$5100(outer);
		// Every info field is filled before showTrackInfo is set and dialog 2 is shown.
		outer.showTrackInfo = true;
		Audioplayer_1588494064_04715c7112.access$5500(outer);
		outer.showDialog(2);
	}

	final Audioplayer_1588494064_04715c7112 outer;
	final AudioItem item;
}
