package com.mivorio.dev625086.app601991;

import android.content.Context;

/**
 * Theme and layout values the screens read.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Whether grids size their columns after {@link #getPreferredGridSize(Context)}. */
	static boolean usePreferredGridSize(Context context) {
		return getPreferredGridSize(context) > 0;
	}

	/** The width, in pixels, that a grid's columns share between them. */
	static int getPreferredGridSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_size);
	}
}
