package com.mivorio.dev625086.app601991;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad settings shared by the ad helpers.
 */
final class AdConfig {
	private static final AdConfig instance = new AdConfig();

	/** Ad kinds a screen asks for. */
	enum AdType {
		BANNER
	}

	/** Provider name to enabled flag; a provider missing here counts as enabled. */
	final Map<String, Boolean> enabledNetworks = new HashMap<String, Boolean>();

	private AdConfig() {
	}

	static AdConfig getInstance() {
		return instance;
	}
}
