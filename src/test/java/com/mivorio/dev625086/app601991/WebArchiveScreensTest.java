/*
 * Robolectric tests that start each web-archive screen with a launcher intent, then drive its
 * WebView client, menu, dialogs and key events to check page loading, title, analytics, ads, link
 * routing, error retry, back handling and navigation-page limits. Recording ad providers are put
 * into the shared AdHelper lists and taken out after each test. The launch helper runs the
 * activity through setup and drains pending main-looper work, so later checks see a settled screen
 * while delayed tasks stay queued until the clock is advanced.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The three web-archive screens, started as the host starts a launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class WebArchiveScreensTest {
	/**
	 * Ends with a dot so it can prefix both class names and extra keys; launch strips the dot to
	 * get the package name.
	 */
	private static final String PKG = "com.mivorio.dev625086.app601991.";
	/**
	 * The first screen acts as the parent of the other two, as the up-navigation test checks.
	 */
	private static final String[] SCREENS = {"Htmlarchive_1588494038_8fb445bcd3", "Htmlarchive_1588494039_17da7834a8", "Htmlarchive_1588494039_c7596ab3aa"};

	/** A banner provider that shows nothing and notes the containers it was given. */
	static class RecordingBanner extends BannerHelperBase {
		/**
		 * Containers in the order show was called, so index 1 is the second placement.
		 */
		final List<ViewGroup> containers = new ArrayList<ViewGroup>();

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		protected boolean attach(Activity activity, View view) {
			return false;
		}

		/**
		 * Records the container and reports success without adding any view; the index argument is
		 * ignored.
		 */
		@Override
		public boolean show(Activity activity, ViewGroup container, int index) {
			containers.add(container);
			return true;
		}

		@Override
		protected int getHeight() {
			return 0;
		}
	}

	/** An interstitial provider that is always ready and notes what it is asked. */
	static class RecordingInterstitial extends InterstitialHelperBase {
		/**
		 * Counts calls to loadInterstitial and show, read by the tests after advancing the clock
		 * or leaving.
		 */
		int loads;
		int shows;

		@Override
		protected boolean loadInterstitial(Activity activity) {
			loads++;
			return true;
		}

		@Override
		protected boolean isEnabled() {
			return true;
		}

		@Override
		protected boolean show(Activity activity) {
			shows++;
			return true;
		}

		@Override
		protected int getPriority() {
			return AdPriority.ADMOB;
		}

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		protected void destroy() {
		}
	}

	/**
	 * JUnit builds a new test instance per test method, so each test gets fresh counters.
	 */
	private final RecordingBanner banner = new RecordingBanner();
	private final RecordingInterstitial interstitial = new RecordingInterstitial();

	/**
	 * AdHelper's lists are static and outlive the test, so leaving these providers in would let
	 * later tests count their calls.
	 */
	@After
	public void removeProviders() {
		AdHelper.banners.remove(banner);
		AdHelper.interstitials.remove(interstitial);
	}

	/**
	 * Returns a controller past setup, which runs create, start and resume; idling the looper runs
	 * tasks already due but does not advance the clock, so delayed work stays pending.
	 */
	private static ActivityController<? extends Activity> launch(String screen, String page) throws Exception {
		Class<? extends Activity> type = Class.forName(PKG + screen).asSubclass(Activity.class);
		// The package name is PKG without its trailing dot, "com.mivorio.dev625086.app601991", so
		// the component matches the app's own package.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PKG.substring(0, PKG.length() - 1), type.getName());
		if (page != null) {
			// The extra key is the package prefix plus NAVIGATION_PAGE; with a null page no extra
			// is set and the screen loads its index.
			intent.putExtra(PKG + "NAVIGATION_PAGE", page);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static String content(Activity activity, String screen) {
		return "file:///android_asset/" + screen + "/index.html";
	}

	@Test
	public void startShowsPageTitleAdsAndReportsTheScreen() throws Exception {
		// Inserted at index 0 so this banner comes before any provider already in the list; the
		// interstitial is appended.
		AdHelper.banners.add(0, banner);
		AdHelper.interstitials.add(interstitial);
		ActivityController<? extends Activity> controller = launch(SCREENS[0], null);
		Activity activity = controller.get();
		assertEquals(content(activity, SCREENS[0]), shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals("Archive: First steps", ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
		// getInstance hands back one shared recorder, so earlier tests may have added screens;
		// only the newest entry is checked.
		List<String> screens = FirebaseAnalytics.getInstance(activity).screens;
		assertEquals("HTML Archive: Archive: First steps", screens.get(screens.size() - 1));
		// the banner goes into the content ad container in onCreate and again on the delayed load
		assertEquals(1, banner.containers.size());
		assertEquals(0, interstitial.loads);
		// Advancing the clock by the ad delay runs the delayed load, which places the banner a
		// second time and loads the interstitial once.
		ShadowLooper.idleMainLooper(MivorioActivity.AD_LOAD_DELAY_MS, TimeUnit.MILLISECONDS);
		assertEquals(2, banner.containers.size());
		assertEquals(R.id.contentAdLayout, banner.containers.get(1).getId());
		assertEquals(1, interstitial.loads);
		// leaving the app shows the interstitial
		controller.userLeaving();
		assertEquals(1, interstitial.shows);
	}

	@Test
	public void upLeadsToTheParentScreen() throws Exception {
		Activity parent = launch(SCREENS[0], null).get();
		// Masking with DISPLAY_HOME_AS_UP gives 0 when the parent shows no up arrow.
		assertEquals(0, ((AppCompatActivity) parent).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		for (String screen : new String[] {SCREENS[1], SCREENS[2]}) {
			Activity activity = launch(screen, null).get();
			assertTrue(screen, (((AppCompatActivity) activity).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			// The started intent names the parent class, and the child finishes instead of staying
			// on the stack.
			assertEquals(PKG + SCREENS[0], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	/**
	 * Asserts the client claims the URL, then returns the intent the screen started, or null if
	 * starting failed.
	 */
	private static Intent follow(Activity activity, String url) {
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachLinkKindGoesWhereTheScreenSendsIt() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = launch(screen, null).get();
			WebView webView = webView(activity);
			// Returning false leaves web pages and pages inside the screen's own asset folder to
			// the WebView.
			assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/"));
			assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/" + screen + "/more.html"));
			Intent dial = follow(activity, "tel:+15550100");
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			// The dial intent keeps the number as the scheme-specific part, here "+15550100".
			assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
			assertEquals(Intent.ACTION_VIEW, follow(activity, "sms:+15550100").getAction());
			assertEquals(Intent.ACTION_SENDTO, follow(activity, "smsto:+15550100").getAction());
			for (String url : new String[] {"mailto:info@example.com", "geo:0,0?q=Main+Street+1", "market://details?id=x.y", "vnd.youtube:example"}) {
				Intent view = follow(activity, url);
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertEquals(url, view.getData().toString());
			}
			// A mivorio link whose host names a screen opens that screen class and passes the
			// path, here "/more.html", as the navigation page.
			Intent app = follow(activity, "mivorio://" + SCREENS[2] + "/more.html");
			assertEquals(PKG + SCREENS[2], app.getComponent().getClassName());
			assertEquals("/more.html", app.getStringExtra(PKG + "NAVIGATION_PAGE"));
			// with no app for a link, a toast tells so
			assertNull(follow(activity, "mivorio://NoSuchScreen/"));
			assertEquals("Failed to open mivorio://NoSuchScreen/", ShadowToast.getTextOfLatestToast());
			// With activity checking on, Robolectric throws ActivityNotFoundException when nothing
			// resolves, so the dial fails and a toast shows; it is turned off again before later
			// links in the loop.
			shadowOf(activity.getApplication()).checkActivities(true);
			assertNull(follow(activity, "tel:+15550100"));
			assertEquals("No dialer available", ShadowToast.getTextOfLatestToast());
			shadowOf(activity.getApplication()).checkActivities(false);
			// a download is offered to an app for its type
			shadowOf(webView).getDownloadListener().onDownloadStart("file:///android_asset/" + screen + "/notes.txt", "", "", "text/plain", 10);
			Intent download = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("text/plain", download.getType());
		}
	}

	@Test
	public void loadErrorOffersRetryAndRefreshReloadsWithSpinner() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = launch(screen, null).get();
			WebView webView = webView(activity);
			WebViewClient client = shadowOf(webView).getWebViewClient();
			String page = "https://www.example.com/" + screen;
			// Starting a page expands the refresh item's action view, which acts as the spinner.
			client.onPageStarted(webView, page, null);
			MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
			assertTrue(screen, refresh.isActionViewExpanded());
			// -2 is WebViewClient.ERROR_HOST_LOOKUP; the screen answers by loading about:blank and
			// showing a retry dialog.
			client.onReceivedError(webView, -2, "no connection", page);
			assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
			// The shadow WebView fires no client callbacks itself, so the blank page's start and
			// finish are sent by hand to collapse the spinner.
			client.onPageStarted(webView, "about:blank", null);
			client.onPageFinished(webView, "about:blank");
			assertFalse(refresh.isActionViewExpanded());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(page, shadowOf(webView).getLastLoadedUrl());
			// Showing about:blank first proves refresh reloads the last real page rather than what
			// the WebView currently shows.
			webView.loadUrl("about:blank");
			assertTrue(activity.onOptionsItemSelected(refresh));
			assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void backWalksThePageHistoryThenLeaves() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = launch(screen, null).get();
			WebView webView = webView(activity);
			// the pages the WebView has shown (the host's WebView keeps no history of its own)
			shadowOf(webView).pushEntryToHistory(content(activity, screen));
			shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/more.html");
			// Both down and up are sent, as a real key press delivers them.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// The first back goes to the previous history entry and keeps the activity open.
			assertEquals(content(activity, screen), webView.getUrl());
			assertFalse(activity.isFinishing());
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// With no earlier entry left, back finishes the activity.
			assertTrue(screen, activity.isFinishing());
		}
	}

	@Test
	public void afterTheRendererIsGoneBackLeaves() throws Exception {
		for (String screen : SCREENS) {
			Activity activity = launch(screen, null).get();
			WebView webView = webView(activity);
			// Reports the renderer as crashed with exit priority 0 before back is pressed.
			shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
				@Override
				public boolean didCrash() {
					return true;
				}

				@Override
				public int rendererPriorityAtExit() {
					return 0;
				}
			});
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(screen, activity.isFinishing());
		}
	}

	@Test
	public void navigationPageOpensAPageOfTheArchiveOnly() throws Exception {
		// A navigation page is resolved inside the screen's own asset folder.
		assertEquals("file:///android_asset/" + SCREENS[2] + "/more.html", shadowOf(webView(launch(SCREENS[2], "/more.html").get())).getLastLoadedUrl());
		// A path that climbs out with "/.." into another screen's folder is not followed; the
		// screen loads its own index.html instead.
		Activity outside = launch(SCREENS[2], "/../" + SCREENS[0] + "/index.html").get();
		assertEquals(content(outside, SCREENS[2]), shadowOf(webView(outside)).getLastLoadedUrl());
	}
}
