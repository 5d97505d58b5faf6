/*
 * A thin static front to Firebase Analytics. Both methods do nothing until the static analytics
 * field has been set, so calls made before that are silently dropped.
 */
package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsHelper
{
  static FirebaseAnalytics analytics;

  static void setCurrentScreen (Activity activity, String screenName)
  {
    if (analytics != null)
    {
      analytics.setCurrentScreen (activity, screenName, null);
    }
  }

  static void logEvent (String eventCategory, String eventAction, String label)
  {
    if (analytics != null)
    {
      Bundle localBundle = new Bundle ();
      localBundle.putString ("label", label);
      localBundle.putString ("action", eventAction);
      // String.valueOf on a null Object yields the text "null", so every event carries that value.
      localBundle.putString ("value", String.valueOf ((Object) null));
      analytics.logEvent (eventCategory, localBundle);
    }
  }
}
