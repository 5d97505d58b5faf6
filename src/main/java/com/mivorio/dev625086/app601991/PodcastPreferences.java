/*
 * Reads the player choice the user stored in the default shared preferences.
 */
package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's player preferences.
 */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * STREAM when nothing is stored; a stored name that is not a PlayerType constant makes valueOf
	 * throw.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
