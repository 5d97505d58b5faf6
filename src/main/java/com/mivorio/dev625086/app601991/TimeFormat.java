package com.mivorio.dev625086.app601991;

/**
 * Formats a playback position or duration given in milliseconds as m:ss, or h:mm:ss from one hour.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}
