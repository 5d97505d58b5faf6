package com.mivorio.dev625086.app601991;

/**
 * The kind of player the user chose in the preferences.
 */
public enum PlayerType {
	STREAM
}
