/*
 * Banner provider that does nothing: it is never ready, attach and show return false without
 * touching the activity, view or container, and its height is always zero.
 */
package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerC extends BannerHelperBase {
  @Override
  protected final boolean isReady() {
    return false;
  }

  @Override
  protected final boolean attach(Activity activity, View view) {
    return false;
  }

  @Override
  public final boolean show(Activity activity, ViewGroup container,
                            int index) {
    return false;
  }

  @Override
  protected final int getHeight() {
    return 0;
  }
}
