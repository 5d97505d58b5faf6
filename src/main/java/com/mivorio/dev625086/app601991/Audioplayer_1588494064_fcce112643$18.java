/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3. The
 * artist, album, year and shoutcast fields are cleared, and the scroll position is reset to the
 * top.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_fcce112643$18 implements Runnable {
	final Audioplayer_1588494064_fcce112643 outer;
	final AudioItem item;

	Audioplayer_1588494064_fcce112643$18 (Audioplayer_1588494064_fcce112643 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run () {
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.trackInfoItem = null;
		outer.updateControls();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
