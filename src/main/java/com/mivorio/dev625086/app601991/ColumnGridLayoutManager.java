/*
 * Adjusts the grid's column count to the width of the RecyclerView it is attached to, so that each
 * column comes out close to the theme's preferred grid size. The count last passed to setSpanCount
 * is kept as the smallest count to try. When the view has not been laid out yet, a one-shot layout
 * listener repeats the computation once a width is known. Computed counts go through the
 * superclass setter so they never replace that stored base count.
 */
package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Column GridLayoutManager that will set the spanCount on attached to window.
 * Sets span count to match the preferred grid size.
 * 
 * See {@link ThemeUtils#getPreferredGridSize(Context)}
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null); 
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Tries from spanCount up to spanCount + 8 columns and keeps the count whose column width is
	 * closest to the preferred width, stopping once the gap starts to grow. Example: width 1000,
	 * spanCount 2, preferred size 600 gives a target of 300; 2 columns give 500 (gap 200), 3 give
	 * 333 (gap 33), 4 give 250 (gap 50), so the result is 3.
	 */
	protected final int computeSpanCount(int spanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}
		// A zero width means layout has not run yet, so the count stays as it is until the
		// listener runs.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
			return spanCount;
		}
		final Context context = recyclerView.getContext();
		if (ThemeUtils.usePreferredGridSize(context)) {
			final int width = recyclerView.getWidth();
			final int preferredItemWidth = ThemeUtils.getPreferredGridSize(context) / spanCount;
			int itemDifference = Integer.MAX_VALUE;
			int difference = Integer.MAX_VALUE;
			int newSpanCount = spanCount;
			for (int i = 0; i < 9; i++) {
				int count = spanCount + i;
				final int itemWidth = width / count;
				final int diff = Math.abs(itemWidth - preferredItemWidth);
				if (diff < itemDifference) {
					itemDifference = diff;
					newSpanCount = count;
				} else if (diff > difference) {
					return newSpanCount;
				}
				difference = diff;
			}

			return newSpanCount;
		} else {
			final int width = recyclerView.getWidth();
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference, so the manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Recorded as the base count that each recompute starts from.
		this.columnCount = spanCount;
	}

	/**
	 * Layout listener to set the correct number of columns.
	 */
	protected final class GlobalLayoutSpanListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public GlobalLayoutSpanListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		// This method is deprecated but we need to support Android < API 16
		@Override
		public final void onGlobalLayout() {
			final View view = recyclerView;
			// The listener-removal method differs by API level.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			int spanCount = computeSpanCount(columnCount);
			// Uses the outer superclass setter so columnCount stays the base count.
			ColumnGridLayoutManager.super.setSpanCount(spanCount);
		}
	}
}
