package com.mivorio.dev625086.app601991;

/**
 * Receives a track's tags; null means none could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
