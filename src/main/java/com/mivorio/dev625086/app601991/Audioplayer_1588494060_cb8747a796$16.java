/*
 * Download listener tied to one AudioItem: it passes each DownloadResult, with that item, to the
 * owner's access$3300, and stores log messages at level -3 or -1 as the owner's errorMessage.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494060_cb8747a796$16
	implements Downloader.Listener
{
	final Audioplayer_1588494060_cb8747a796 owner;
	final AudioItem item;

	Audioplayer_1588494060_cb8747a796$16(Audioplayer_1588494060_cb8747a796 activity,
			AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_1588494060_cb8747a796.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onMessage(String logMessage, int logLevel)
	{
		// Other levels are ignored, and a later matching message overwrites an earlier one.
		if ((logLevel == -3) || (logLevel == -1))
			this.owner.errorMessage = logMessage;
	}
}
