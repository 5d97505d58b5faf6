/*
 * Clears the adapter whenever the list is detached from its window, leaving the existing views for
 * reuse by the next adapter set on it.
 */
package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Calling this after super keeps the normal detach work first; swapping in null with
		// removeAndRecycleExistingViews true unhooks the old adapter and recycles its views.
		swapAdapter(null, true);
	}
}
