// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The served SDK runs
// under Robolectric but its data collection does not start there ("Data collection startup
// failed. No data will be collected."), so nothing it is given is logged. This stand-in has only
// the members the app calls and records what it is given, in memory; it sends nothing anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	/** Screen names given to setCurrentScreen, oldest first. */
	public final List<String> screens = new ArrayList<String>();
	/** Event names given to logEvent, oldest first; eventParams holds their bundles. */
	public final List<String> events = new ArrayList<String>();
	public final List<Bundle> eventParams = new ArrayList<Bundle>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		screens.add(screenName);
	}

	public void logEvent(String name, Bundle params) {
		events.add(name);
		eventParams.add(params);
	}
}
