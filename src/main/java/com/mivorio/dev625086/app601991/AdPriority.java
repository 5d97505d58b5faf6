package com.mivorio.dev625086.app601991;

/**
 * Priorities of the interstitial providers: AdHelper asks the highest first.
 */
final class AdPriority {
	static final int NONE = 0;
	static final int ADMOB = 1;

	private AdPriority() {
	}
}
