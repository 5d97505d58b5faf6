/*
 * Passes loader callbacks for one audio item back to the owning activity, keeping only status
 * messages with codes -3 or -1 as its load error message.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_b3cfbd427d$16 implements Loader.Listener
{
	final Audioplayer_1588494064_b3cfbd427d owner;

	final AudioItem item;

	Audioplayer_1588494064_b3cfbd427d$16(Audioplayer_1588494064_b3cfbd427d activity, AudioItem audioitem1)
	{
		owner = activity;
		item = audioitem1;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		owner.handleLoadResult(item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Other codes leave any earlier error message in place.
		if (i == -3 || i == -1)
		{
			owner.loadErrorMessage = s;
		}
	}
}
