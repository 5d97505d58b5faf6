/*
 * Listener handed to an AsyncLoader for one audio item: a finished load is passed with that item
 * to the activity, and status messages with codes -3 or -1 are stored as the activity's
 * trackInfoError.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_04715c7112$16
	implements AsyncLoader.Listener
{

	Audioplayer_1588494064_04715c7112$16(Audioplayer_1588494064_04715c7112 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer_1588494064_04715c7112.access$3300(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if(code == -3 || code == -1)
			outer.trackInfoError = message;
	}

	final Audioplayer_1588494064_04715c7112 outer;
	final AudioItem item;
}
