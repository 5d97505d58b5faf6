/*
 * Lays out real RecyclerViews at fixed pixel widths to check ColumnGridLayoutManager's column
 * count, and that DetachingRecyclerView gives up its adapter when removed from its parent.
 * attach() measures and lays out explicitly, so sizes are known before the assertions.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewsTest {
	/**
	 * Three blank rows with no binding are enough to give the recycler content to lay out.
	 */
	private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return 3;
		}
	}

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Adds the view to a fresh content root at the given width and 400 px height, then measures,
	 * lays out and idles the looper so pending layout work runs.
	 */
	private RecyclerView attach(RecyclerView view, int widthPx) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(widthPx, 400));
		activity.setContentView(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, widthPx, 400);
		ShadowLooper.idleMainLooper();
		return view;
	}

	@Test
	public void columnCountFollowsTheWidthAndPreferredGridSize() {
		// preferred_grid_size is 600dp = 600px at mdpi; 2 columns aim at 300px items.
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		attach(recycler, 1080);
		// 1080 / 4 = 270 is closest to 300 (360 for 3, 216 for 5).
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		// A single column at 300 px, holding the three-row adapter.
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
		recycler.setAdapter(new Adapter());
		attach(recycler, 300);
		((ViewGroup) recycler.getParent()).removeView(recycler);
		assertNull(recycler.getAdapter());
	}
}
