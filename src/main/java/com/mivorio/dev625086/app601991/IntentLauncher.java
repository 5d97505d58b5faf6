package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens links in other apps, app links in the app's own screens, and the store page of an app.
 */
final class IntentLauncher {
	/** Web address of the alternative store's app pages; empty when the app is not sold there. */
	static final String ALTERNATIVE_MARKET_URL = "";

	private IntentLauncher() {
	}

	/**
	 * Opens an app link mivorio://&lt;screen class&gt;/&lt;page&gt;: the screen of the app named by
	 * the host (case is ignored), given the path as its NAVIGATION_PAGE. False when the app has
	 * no such screen.
	 */
	static boolean openAppUri(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if (screen == null) {
			return false;
		}
		ActivityInfo[] activities;
		try {
			activities = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (activities == null) {
			return false;
		}
		for (ActivityInfo info : activities) {
			if (info.name.equalsIgnoreCase(activity.getPackageName() + "." + screen)) {
				Intent intent = new Intent().setClassName(activity, info.name);
				String page = uri.getPath();
				if (page != null && page.length() > 0) {
					intent.putExtra("com.mivorio.dev625086.app601991.NAVIGATION_PAGE", page);
				}
				activity.startActivity(intent);
				return true;
			}
		}
		return false;
	}

	/** The intent that writes a message to an sms:/smsto: link's recipient. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/** Opens the address in the app that views it; throws ActivityNotFoundException when none does. */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Amazon devices get their apps from the Amazon Appstore. */
	static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isAlternativeMarket() {
		return ALTERNATIVE_MARKET_URL.length() > 0;
	}

	/** The package a store sublink details?id=&lt;package&gt; names; "" for any other sublink. */
	static String extractPackageName(String sublink) {
		if (!sublink.startsWith("details?")) {
			return "";
		}
		String packageName = Uri.parse("market://" + sublink).getQueryParameter("id");
		return packageName == null ? "" : packageName;
	}

	/** The alternative store's page of the app a sublink names; "" when it names none. */
	static String getAlternativeMarketUrl(Context context, String sublink) {
		String packageName = extractPackageName(sublink);
		return packageName.length() == 0 ? "" : ALTERNATIVE_MARKET_URL + packageName;
	}

	/**
	 * Opens the store link in the store app, or, when no app opens it, the store's web page; a
	 * toast tells when neither opens.
	 */
	static void openUri(Context context, String primaryUri, String fallbackUrl) {
		try {
			openUrl(context, primaryUri);
		} catch (ActivityNotFoundException e) {
			try {
				openUrl(context, fallbackUrl);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
