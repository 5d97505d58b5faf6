package com.mivorio.dev625086.app601991;

/**
 * Listener for loading item. A successful result is handed back to the outer player together
 * with the item.
 */
final class Audioplayer_1588494064_571ac76492$16 implements AsyncLoader.Listener {
	final Audioplayer_1588494064_571ac76492 owner;
	final AudioItem item;

	Audioplayer_1588494064_571ac76492$16(Audioplayer_1588494064_571ac76492 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1588494064_571ac76492.access$3300(this.owner, this.item, loadResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message in errorMessage. Other codes are ignored.
		if (i == -3 || i == -1) {
			this.owner.errorMessage = s;
		}
	}
}
