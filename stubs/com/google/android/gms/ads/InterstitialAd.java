// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd). Ads are not part of
// this build: a request is never sent, so no ad ever loads and show() has nothing to
// show. No ad service is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
