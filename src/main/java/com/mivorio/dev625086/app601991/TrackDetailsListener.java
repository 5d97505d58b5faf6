/*
 * MetadataTask listener that sends a result, together with its AudioItem, to the activity and
 * keeps the error text for two of the error categories.
 */
package com.mivorio.dev625086.app601991;

final class TrackDetailsListener implements MetadataTask.Listener {
	private final Audioplayer_1588494064_b7382d0f2a activity;
	private final AudioItem item;

	TrackDetailsListener(Audioplayer_1588494064_b7382d0f2a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(LoadResult args) {
		// The item is captured at construction, so the result is matched to the track it was
		// requested for.
		activity.displayTrackInfo(item, args);
	}

	@Override
	public void onError(String error, int category) {
		// Remember the error text for these error categories
		if (category == -3 || category == -1) {
			activity.lastBadHtml = error;
		}
	}
}
