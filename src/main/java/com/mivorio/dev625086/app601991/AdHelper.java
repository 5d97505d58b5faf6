package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The screens' entry to the ads: banners in their content ad container and the interstitial.
 * Each kind has its providers; the first that can serve does.
 */
final class AdHelper {
	/** Banner providers, asked in this order. */
	static final List<BannerHelperBase> banners = new ArrayList<BannerHelperBase>(Arrays.asList(
			new NoOpBannerA(), new NoOpBannerB(), new NoOpBannerC(), new NoOpBannerD()));

	/**
	 * Interstitial providers; asked highest priority first. No AdMob unit id is configured, so the
	 * build template's placeholder, which AdMobInterstitial recognises, stands for it.
	 */
	static final List<InterstitialHelperBase> interstitials = new ArrayList<InterstitialHelperBase>(Arrays.asList(
			new AdMobInterstitial("${mivorio.ads.interstitial.mivorio.admob.pool.id}"),
			new NoOpInterstitialA(), new NoOpInterstitialB(), new NoOpInterstitialC()));

	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
		loadContentAd(activity, container, AdConfig.AdType.BANNER);
	}

	/** Shows the first banner a provider can show at the top of the container. */
	static void loadContentAd(Activity activity, LinearLayout container, AdConfig.AdType type) {
		if (container == null) {
			return;
		}
		for (BannerHelperBase banner : banners) {
			if (banner.show(activity, container, 0)) {
				return;
			}
		}
	}

	/** Drops the loaded interstitials, so the next load asks the providers afresh. */
	static void reset() {
		for (InterstitialHelperBase interstitial : interstitials) {
			interstitial.destroy();
		}
	}

	/** No consent to personalised ads is asked for or given in the app. */
	static boolean hasPersonalizedAdsConsent() {
		return false;
	}

	static void loadInterstitial(Activity activity) {
		for (InterstitialHelperBase interstitial : byPriority()) {
			if (interstitial.isEnabled()) {
				interstitial.loadInterstitial(activity);
			}
		}
	}

	/** Shows the interstitial of the first ready provider; false when none showed one. */
	static boolean showInterstitial(Activity activity) {
		for (InterstitialHelperBase interstitial : byPriority()) {
			if (interstitial.isEnabled() && interstitial.isReady() && interstitial.show(activity)) {
				return true;
			}
		}
		return false;
	}

	private static List<InterstitialHelperBase> byPriority() {
		List<InterstitialHelperBase> sorted = new ArrayList<InterstitialHelperBase>(interstitials);
		Collections.sort(sorted, new Comparator<InterstitialHelperBase>() {
			@Override
			public int compare(InterstitialHelperBase a, InterstitialHelperBase b) {
				return b.getPriority() - a.getPriority();
			}
		});
		return sorted;
	}
}
