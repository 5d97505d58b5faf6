/*
 * Passes a load result for one audio item back to its owner and keeps some status messages.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494068_d8287862e0$16
	implements AsyncLoader.Listener
{
	final Audioplayer_1588494068_d8287862e0 owner;
	final AudioItem item;

	Audioplayer_1588494068_d8287862e0$16(Audioplayer_1588494068_d8287862e0 owner,
			AudioItem audioitem)
	{
		this.owner = owner;

		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		Audioplayer_1588494068_d8287862e0.access$3300(owner, item, result);
	}

	@Override
	public final void onStatus(String status, int state)
	{
		// Only states -3 and -1 store the message; any other state leaves lastStatusMessage
		// unchanged.
		if (state == -3 || state == -1)
			owner.lastStatusMessage = status;
	}
}
