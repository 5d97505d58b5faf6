/*
 * Robolectric tests for the shared screen framework: parent-screen reachability, link
 * classification and display, the store launcher, and theme colour lookups. Parent checking is
 * driven through a bare Probe subclass whose parent list each test sets by hand. The other tests
 * use a real screen built by screen() as their context. The store test runs the same launcher
 * twice, first with no resolver check and then with one, so that both its market branch and its
 * web branch are observed.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;


/** The store link, and the rules the screens rest on: parent, links, theme colours. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {
	/**
	 * The store query shared by the market URI and the web URL, so both expected intents stay in
	 * step with each other.
	 */
	private static final String STORE_PAGE = "details?id=com.mivorio.dev625086.app601991";

	/**
	 * A MivorioActivity that is never started. It exists only so ParentChecker can read a parent
	 * list the test controls, and its overrides stub out layout and analytics.
	 */
	public static class Probe extends MivorioActivity {
		/**
		 * Returned as-is by getParentClassNamesArray, so each assignment in a test changes what
		 * the checker sees.
		 */
		String[] parents;

		@Override
		protected void setContentView() {
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return "";
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return "";
		}

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}

		@Override
		protected boolean isParentReachable() {
			return false;
		}
	}

	@Test
	public void parentIsReachableOnlyThroughAnotherExistingActivity() {
		Probe probe = new Probe();
		MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
		// The list holds an unknown class name, a class that is not an activity, and the probe
		// itself. None of these counts as a reachable parent, so the result is false.
		probe.parents = new String[] {"com.mivorio.dev625086.app601991.NoSuchScreen", "java.lang.String", Probe.class.getName()};
		assertFalse(checker.isReachable(probe, "material"));
		// Adding an existing screen class besides the probe is enough to make the parent
		// reachable.
		probe.parents = new String[] {Probe.class.getName(), Htmlarchive_1588494038_8fb445bcd3.class.getName()};
		assertTrue(checker.isReachable(probe, "material"));
	}

	@Test
	public void linksAreClassifiedAndShown() {
		assertTrue(UrlUtils.isAppUri(Uri.parse("mivorio://Screen/page.html")));
		assertFalse(UrlUtils.isAppUri(Uri.parse("https://www.example.com/")));
		// Scheme matching ignores case, so "HTTPS" counts as a web URL.
		assertTrue(UrlUtils.isWebUrl(Uri.parse("HTTPS://www.example.com/")));
		assertTrue(UrlUtils.isWebUrl(Uri.parse("http://www.example.com/")));
		assertFalse(UrlUtils.isWebUrl(Uri.parse("file:///android_asset/a.html")));
		assertFalse(UrlUtils.isWebUrl(Uri.parse("mailto:info@example.com")));
		// The percent escapes in the number are decoded, so the scheme-specific part reads "+1 555
		// 0100".
		Uri dial = UrlUtils.toDialUri(Uri.parse("tel:+1%20555%200100"));
		assertEquals("tel", dial.getScheme());
		assertEquals("+1 555 0100", dial.getSchemeSpecificPart());
		assertEquals("mailto:a b@example.com", UrlUtils.getDisplayUrl(Uri.parse("mailto:a%20b@example.com")));
		// The prefix has 24 characters, so this URL has 124. It is cut to exactly
		// MAX_DISPLAY_LENGTH, ending in an ellipsis, while the 24-character URL below comes back
		// unchanged.
		String longUrl = "https://www.example.com/" + new String(new char[100]).replace('\0', 'a');
		assertEquals(UrlUtils.MAX_DISPLAY_LENGTH, UrlUtils.shortenForDisplay(longUrl).length());
		assertTrue(UrlUtils.shortenForDisplay(longUrl).endsWith("\u2026"));
		assertEquals("https://www.example.com/", UrlUtils.shortenForDisplay("https://www.example.com/"));
	}

	/**
	 * Runs the screen through create, start and resume so that it works as a themed context and as
	 * a source of started intents.
	 */
	private static Activity screen() {
		return Robolectric.buildActivity(Htmlarchive_1588494038_8fb445bcd3.class).setup().get();
	}

	@Test
	public void storeLinkOpensTheStoreAppOrItsWebPageAndIsLogged() {
		Activity activity = screen();
		new Googleplay_1588494068_b58c0f1776().runIntent(activity);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://" + STORE_PAGE, market.getDataString());
		// The analytics instance keeps each logged event name and its parameter bundle in lists.
		// The last entries belong to the store click, with the market URI as the "action"
		// parameter.
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
		assertEquals("Market", analytics.events.get(analytics.events.size() - 1));
		Bundle params = analytics.eventParams.get(analytics.eventParams.size() - 1);
		assertEquals("market://" + STORE_PAGE, params.getString("action"));
		// without a store app, the browser opens the store's web page
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + STORE_PAGE));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		new Googleplay_1588494068_b58c0f1776().runIntent(activity);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void amazonDevicesGetTheAmazonStoreLink() {
		ShadowBuild.setManufacturer("Amazon");
		Activity activity = screen();
		new Googleplay_1588494068_b58c0f1776().runIntent(activity);
		assertEquals("amzn://apps/com.mivorio.dev625086.app601991", shadowOf(activity).getNextStartedActivity().getDataString());
		// The id value of a details query is taken up to the next '&'. A non-details path, or a
		// details query with no id, yields an empty string.
		assertEquals("a.b", IntentLauncher.extractPackageName("details?id=a.b&hl=en"));
		assertEquals("", IntentLauncher.extractPackageName("developer?id=Someone"));
		assertEquals("", IntentLauncher.extractPackageName("details?hl=en"));
	}

	@Test
	public void toolbarThemeColoursAreReadFromTheAppTheme() {
		Context context = screen();
		int toolbarTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
		// The app theme points toolbar_theme at the dark AppCompat action bar overlay, and the
		// colours below are read inside that overlay.
		assertEquals(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
		Context themed = ThemeUtils.getThemedContext(context, toolbarTheme);
		assertEquals(Color.WHITE, ThemeUtils.getTextColor(themed));
		// The inactive colour comes from the themed context rather than from the red fallback.
		int inactive = ThemeUtils.getInactiveColor(themed, Color.RED);
		assertNotEquals(Color.RED, inactive);
		assertNotEquals(ThemeUtils.getTextColor(context), ThemeUtils.getTextColor(themed));
		assertEquals(0xFF3F51B5, ThemeUtils.getAttrColor(context, R.attr.colorPrimary));
		// The test expects 0 for colorAccent as this theme resolves it.
		assertEquals(0, ThemeUtils.getAttrResourceId(context, R.attr.colorAccent));
		assertEquals("Mivorio", AdStatusHelper.getAppName(context, -1));
	}
}
