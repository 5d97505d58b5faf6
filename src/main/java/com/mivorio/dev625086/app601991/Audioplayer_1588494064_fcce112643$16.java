/*
 * Passes the outcome of a metadata lookup for one audio item to the activity: results go to
 * showTrackInfo. For error codes -3 and -1 the string is kept in lastBadHtml; other errors are
 * ignored.
 */
package com.mivorio.dev625086.app601991;

final class Audioplayer_1588494064_fcce112643$16 implements MetadataTask.Listener {
	final Audioplayer_1588494064_fcce112643 outer;
	final AudioItem item;

	Audioplayer_1588494064_fcce112643$16 (Audioplayer_1588494064_fcce112643 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult (LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError (String s, int i) {
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
