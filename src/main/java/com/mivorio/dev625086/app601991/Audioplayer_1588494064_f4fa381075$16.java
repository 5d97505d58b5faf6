/*
 * Listener that passes one AudioItem's load result to the player's handleLoadResult and, only for
 * error codes -3 and -1, keeps the returned HTML in lastBadHtml; it ignores all other codes.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_f4fa381075$16 implements AsyncLoader.Listener {
	final Audioplayer_1588494064_f4fa381075 audioPlayer;
	final AudioItem item;

	Audioplayer_1588494064_f4fa381075$16(Audioplayer_1588494064_f4fa381075 audioplayer, AudioItem item) {
		this.audioPlayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		audioPlayer.handleLoadResult(item, result);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		if (errorCode == -3 ||
				errorCode == -1) {
			audioPlayer.lastBadHtml = badHtml;
		}
	}
}
