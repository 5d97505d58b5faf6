// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): the callbacks the app
// overrides, all doing nothing by default. No ad service is contacted.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
