package com.mivorio.dev625086.app601991;

import android.net.Uri;

/**
 * How the web screens classify and show the links of their pages.
 */
final class UrlUtils {
	/** Longest link shown in a message; longer ones are cut and end in an ellipsis. */
	static final int MAX_DISPLAY_LENGTH = 64;

	private UrlUtils() {
	}

	/** An app link (mivorio:), opened inside the app. */
	static boolean isAppUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** A web address (http or https), which the WebView loads itself. */
	static boolean isWebUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The tel: link of the number a tel: link names, for the dialer. */
	static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** The link handed to another app for the given link kind; links go as they are. */
	static Uri convert(Uri uri, int kind) {
		return uri;
	}

	/** The link handed to another app when every link opens outside; links go as they are. */
	static Uri toExternal(Uri uri) {
		return uri;
	}

	/** The link as a reader sees it, with escapes decoded. */
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	static String shortenForDisplay(String url) {
		if (url == null || url.length() <= MAX_DISPLAY_LENGTH) {
			return url;
		}
		return url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
