/*
 * Forwards a stream metadata result for one audio item to the owner's prepareTrackInfo; on error
 * codes -3 or -1 it records the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev625086.app601991;

final class PrepareTrackInfoListener implements StreamMetadataTask.Listener {
	private final Audioplayer_1588494064_3d100d96b2 owner;
	private final AudioItem item;
	
	public PrepareTrackInfoListener(final Audioplayer_1588494064_3d100d96b2 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LoadResult result) {
		owner.prepareTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = url;
	}
}
