package com.mivorio.dev625086.app601991;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of every screen: the toolbar, Up navigation to the parent screen, the screen report to
 * analytics and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Time after onCreate at which onDelayedAdLoad runs. */
	static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Says whether a screen has a parent to go Up to. One instance is kept per screen class.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * True when a class named in the activity's parent list is an activity of the app other
		 * than the activity itself. The style names the navigation style of the caller; every
		 * screen asks for "material".
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return getParentClass(activity) != null;
		}
	}

	/** The first class named in the parent list that is an activity other than this one, or null. */
	static Class<?> getParentClass(MivorioActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names == null) {
			return null;
		}
		for (String name : names) {
			try {
				Class<?> parent = Class.forName(name);
				if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// a name that is not in the app is skipped
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isToolbarEnabled()) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if (AnalyticsHelper.analytics == null) {
			AnalyticsHelper.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		}
		AnalyticsHelper.setCurrentScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the layout of the screen; called by onCreate before it returns. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen colours the status bar itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the screens this one goes Up to, the first existing one wins. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen goes Up by returning to the screen that opened it. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/**
	 * Colours taken from the toolbar's image once known; -1 means none. Nothing in the app
	 * supplies such colours yet, so the screens keep the ones of their theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return flag;
	}

	/** Runs once, AD_LOAD_DELAY_MS after onCreate: loads the interstitial shown on leaving. */
	public void onDelayedAdLoad() {
		AdHelper.loadInterstitial(this);
	}

	/** Leaving the app from a screen shows the interstitial when one is ready. */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AdHelper.showInterstitial(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		Class<?> parent = getParentClass(this);
		if (!isDetailActivity() && parent != null) {
			Intent intent = new Intent(this, parent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
		return true;
	}
}
