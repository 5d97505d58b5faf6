package com.mivorio.dev625086.app601991;

import android.content.Context;

/**
 * The ad status of the app.
 */
final class AdStatusProvider {
	static final int NON_PERSONALIZED = 0;
	static final int PERSONALIZED = 1;

	private AdStatusProvider() {
	}

	/** Whether ads are personalised, after the user's consent. */
	static int getAdStatus(Context context) {
		return AdHelper.hasPersonalizedAdsConsent() ? PERSONALIZED : NON_PERSONALIZED;
	}
}
