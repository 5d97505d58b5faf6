/*
 * Opens the store page given by a sublink string resource, picking an Amazon, alternative or
 * Google Play link depending on IntentLauncher's market checks, and logs a Market event for each
 * link it opens.
 */
package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1588494068_b58c0f1776 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1588494068_b58c0f1776_sublink);
		if (IntentLauncher.isAmazonMarket()) {
			String packageName = IntentLauncher.extractPackageName(sublink);
			// An empty package name means no Amazon link can be built, so the user gets a toast
			// instead.
			if (packageName.length() > 0) {
				String amazonIntent = "amzn://apps/" + packageName;
				String amazonUrl = "http://www.amazon.com/gp/mas/dl/" + packageName;
				IntentLauncher.openUri(context, amazonIntent, amazonUrl);
				AnalyticsHelper.logEvent("Market", amazonIntent, null);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentLauncher.isAlternativeMarket()) {
			String marketUrl = IntentLauncher.getAlternativeMarketUrl(context, sublink);
			// A null or empty URL just ends the call, with no message and no event logged.
			if (marketUrl != null && !marketUrl.equals("")) {
				IntentLauncher.openUri(context, marketUrl, marketUrl);
				AnalyticsHelper.logEvent("Market", marketUrl, null);
			}
		} else {
			String marketIntent = "market://" + sublink;
			String webUrl;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/" + sublink;
			} else {
				webUrl = "http://play.google.com/store/" + sublink;
			}
			IntentLauncher.openUri(context, marketIntent, webUrl);
			AnalyticsHelper.logEvent("Market", marketIntent, null);
		}
	}

}
