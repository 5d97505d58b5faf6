package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (README): launches the screen named by -Dscreen the way the host starts a
 * launcher entry and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough to lay out every row of a screen's list
public class StartScreen {
	private static final String ASSETS = "file:///android_asset/";

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Htmlarchive_1588494038_8fb445bcd3");
		Class<? extends Activity> type = Class.forName("com.mivorio.dev625086.app601991." + screen).asSubclass(Activity.class);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.mivorio.dev625086.app601991", type.getName());
		Map<Class<?>, Service> bound = bindServices();
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		runStartedServices(bound);
		ShadowLooper.idleMainLooper(MivorioActivity.AD_LOAD_DELAY_MS, TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());

		System.out.println("Screen: " + type.getName());
		CharSequence title = activity.getTitle();
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
		}
		System.out.println("Title: " + title);
		View content = activity.findViewById(android.R.id.content);
		List<String> texts = new ArrayList<String>();
		print(content, texts);
		for (String text : texts) {
			System.out.println("Text: " + text);
		}
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) { // a screen whose onCreateOptionsMenu does not reach Activity's
			menu = new android.support.v7.view.menu.MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
		for (int i = 0; menu != null && i < menu.size(); i++) {
			System.out.println("Menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
		}
	}

	/**
	 * Creates the services the screens bind, as the host would on their first bind, for every action
	 * a screen binds with: none, the player's START and PLAY (a tap before the player is bound), the cache's START.
	 */
	static Map<Class<?>, Service> bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		Map<Class<?>, Service> bound = new HashMap<Class<?>, Service>();
		for (Class<? extends Service> type : java.util.Arrays.asList(AudioService.class, AudioCacheService.class)) {
			Service service = Robolectric.buildService(type).create().get();
			for (String action : new String[] {null, "com.mivorio.dev625086.app601991.audio.action.START",
					"com.mivorio.dev625086.app601991.audio.action.PLAY", "com.mivorio.dev625086.app601991.AudioCache.action.START"}) {
				Intent bind = new Intent(action, null, app, type);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
			}
			bound.put(type, service);
		}
		return bound;
	}

	/**
	 * Runs the services started so far, as the host would: an IntentService handles its intent, a
	 * bound service gets the start on its bound instance. Returns the intents it ran.
	 */
	static List<Intent> runStartedServices(Map<Class<?>, Service> bound) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> ran = new ArrayList<Intent>();
		for (Intent started; ran.size() < 50 && (started = shadowOf(app).getNextStartedService()) != null; ran.add(started)) {
			Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> created = bound.containsKey(type) ? null : Robolectric.buildService(type, started).create();
			Service service = created == null ? bound.get(type) : created.get();
			if (bound.containsKey(type) && (started.getAction() == null || started.getAction().endsWith(".START"))) {
				continue; // the host records a bind as a start
			} else if (service instanceof IntentService) {
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, started);
			} else {
				service.onStartCommand(started, 0, ran.size() + 1);
			}
			if (created != null) {
				created.destroy();
			}
			ShadowLooper.idleMainLooper();
		}
		return ran;
	}

	/** Hands the screen a row's context-menu entry as the platform does: the group is the entry, the item id the row. */
	static void selectContextItem(Activity screen, int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/**
	 * The tracks' stream server on this machine (127.0.0.1:8765, where the track arrays point),
	 * answering its status page /7.html with the given status line; the caller stops it.
	 */
	static HttpServer serveStatusPage(String statusLine) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<html><body>" + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	/** A loopback server on the status page's port that answers every request with HTTP 500 and counts them. */
	static HttpServer serveFailingStatusPage(AtomicInteger requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * The screen tests' services: every media source a one-second sound, the bound services created
	 * before a test (bindServices) and destroyed after it.
	 */
	static class Services extends ExternalResource {
		Map<Class<?>, Service> bound;
		AudioService audio;

		@Override
		protected void before() {
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			bound = bindServices();
			audio = (AudioService) bound.get(AudioService.class);
		}

		@Override
		protected void after() {
			for (Service service : bound.values()) service.onDestroy();
		}

		/** Runs the services started so far (runStartedServices); returns the intents it ran. */
		List<Intent> run() throws Exception {
			return runStartedServices(bound);
		}
	}

	/** Prints lists and pages as met and collects the visible texts outside lists. */
	private static void print(View view, List<String> texts) throws Exception {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			printPage((WebView) view);
		} else if (view instanceof RecyclerView || view instanceof AdapterView) {
			ViewGroup list = (ViewGroup) view;
			String name = list.getId() == View.NO_ID ? "" : list.getResources().getResourceEntryName(list.getId()) + " ";
			System.out.println("List " + name + "(" + list.getChildCount() + " rows shown)");
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> row = new ArrayList<String>();
				print(list.getChildAt(i), row);
				System.out.println("  Row " + i + ": " + String.join(" | ", row));
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The WebView's URL, and for an app page its title and links. */
	private static void printPage(WebView webView) throws Exception {
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Page: " + url);
		if (url == null || !url.startsWith(ASSETS)) {
			System.out.println("Page title: " + webView.getTitle());
			return;
		}
		String path = url.substring(ASSETS.length());
		InputStream in = webView.getContext().getAssets().open(path);
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
		if (title.find()) {
			System.out.println("Page title: " + title.group(1));
		}
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
		while (link.find()) {
			System.out.println("Page link: " + link.group(2) + " -> " + link.group(1));
		}
	}
}
