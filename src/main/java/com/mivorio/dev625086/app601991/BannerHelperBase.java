package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner provider: AdHelper asks each in turn to show its banner in a screen's ad container.
 */
public abstract class BannerHelperBase {
	protected abstract boolean isReady();

	protected abstract boolean attach(Activity activity, View view);

	/** Shows the banner at the given child index of the container; false when it shows nothing. */
	public abstract boolean show(Activity activity, ViewGroup container, int index);

	protected abstract int getHeight();
}
