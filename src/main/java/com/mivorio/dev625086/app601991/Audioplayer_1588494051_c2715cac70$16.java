/*
 * Passes AsyncLoader results for one AudioItem on to its owner. A successful load goes to
 * access$3300 together with the item. Only error codes -3 and -1 store their message in the
 * owner's lastErrorMessage.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494051_c2715cac70$16 implements
		AsyncLoader.Listener {
	final Audioplayer_1588494051_c2715cac70 owner;
	final AudioItem item;

	Audioplayer_1588494051_c2715cac70$16(
    final Audioplayer_1588494051_c2715cac70 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {

		Audioplayer_1588494051_c2715cac70.access$3300(owner, item,
				loadResult);

	}

	@Override
	public final void onError(final String errorMsg, final int errorCode) {
		// Any other error code is dropped and leaves lastErrorMessage unchanged.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastErrorMessage = errorMsg;
		}
	}

}
