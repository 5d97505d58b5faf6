/*
 * Passes one AudioItem's load result to the owner's handleAudioItemLoadResult; on error, only
 * codes -3 and -1 store the message in the owner's lastErrorMessage, and any other error is
 * dropped.
 */
package com.mivorio.dev625086.app601991;

final class AudioItemLoadListener implements AudioItemLoader.Listener {
	final Audioplayer_1588494051_c7d9810df3 owner;
	final AudioItem item;
	
	AudioItemLoadListener(Audioplayer_1588494051_c7d9810df3 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		owner.handleAudioItemLoadResult(item, result);
	}

	@Override
	public final void onError(String errorMessage, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastErrorMessage = errorMessage;
		}
	}
}
