/*
 * Interstitial provider with no ad behind it: isEnabled, isReady, loadInterstitial and show all
 * return false, destroy is empty, and getPriority returns AdPriority.NONE.
 */
package com.mivorio.dev625086.app601991;

import android.app.Activity;

public final class NoOpInterstitialB extends InterstitialHelperBase {

  @Override
  protected final boolean loadInterstitial(Activity activity) {
    return false;
  }

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final boolean show(Activity activity) {
    return false;
  }

  @Override
  protected final int getPriority() {
    return AdPriority.NONE;
  }

  @Override
  protected final boolean isReady() {
    return false;
  }

  @Override
  protected final void destroy() {

  }
}
