package com.mivorio.dev625086.app601991;

import android.content.Context;

/**
 * The app's title, as shown in share texts when there is no track text.
 */
final class AdStatusHelper {
	private AdStatusHelper() {
	}

	/** The app's label; status is the screen's ad status field, -1 while it is not fetched. */
	static String getAppName(Context context, int status) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
