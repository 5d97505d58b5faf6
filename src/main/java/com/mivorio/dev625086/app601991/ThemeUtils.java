package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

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

	/** The resource id a theme attribute holds (such as a style), 0 when the theme does not set it. */
	static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** The context with the style or theme overlay styleRes applied over its own theme. */
	static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of the (themed) context: the colour of titles and controls on it. */
	static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of the (themed) context, for inactive controls; fallback when unset. */
	static int getInactiveColor(Context themed, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}

	/** The colour value of a theme attribute, 0 (transparent) when the theme does not set it. */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
