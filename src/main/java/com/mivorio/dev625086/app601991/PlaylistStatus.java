package com.mivorio.dev625086.app601991;

/**
 * Where a PlaylistManager stands with its playlist file. The managers store name() in their
 * SharedPreferences and in the STATUS broadcast extra; valueOf reads it back.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
