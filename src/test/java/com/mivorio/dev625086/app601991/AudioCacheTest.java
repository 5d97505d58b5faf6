/*
 * Drives AudioCacheService end to end under Robolectric against a loopback HttpServer with four
 * paths: a full track, an HTML page, a body cut short, and one that stalls mid-body until the test
 * releases it. setUp clears the registered cache maps, sets a Wi-Fi network and records every
 * local broadcast of the cache actions. Each test binds the service with bind() and sends requests
 * with request(). It then finds the start intents of the services the cache started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with started(), runs
 * their onHandleIntent by hand and idles the main looper so their results reach the service and
 * the receiver.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The cache jobs through AudioCacheService as the screens start it (bound, or by intent), with the
 * services it starts run the way the system would run them, and downloads from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the app's action and extra names; setUp and request() build full names by
	 * appending a suffix to it.
	 */
	private static final String P = "com.mivorio.dev625086.app601991.";
	/**
	 * Index file that bind() selects; the tests switch to "other_cache.dat" to make a different
	 * index current.
	 */
	private static final String INDEX = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Payload of the track endpoints; setUp stores i cast to byte, so the values wrap every 256
	 * bytes (byte 256 is 0 again) and a copy at a wrong offset fails assertArrayEquals.
	 */
	private final byte[] body = new byte[3000];
	/**
	 * Every received local broadcast in arrival order; broadcast() scans it to the end, so it
	 * returns the latest match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Opened by the /slow.mp3 handler once its first 1000 bytes are flushed, so cancelsADownload
	 * knows the download is mid-body.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the rest of the /slow.mp3 body until counted down by cancelsADownload or by
	 * tearDown.
	 */
	private final CountDownLatch slowGoOn = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Set only by bind(); tearDown destroys it when it is non-null.
	 */
	private ServiceController<AudioCacheService> controller;
	private BroadcastReceiver receiver;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which url() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces the full 3000 bytes, matching what is written, so the downloader sees a
			// complete response.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A text/html response; failedDownloadsLeaveNoFileAndAreReported expects a download of it
		// to end in ERROR with no file left.
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("<p></p>".getBytes());
			exchange.close();
		});
		server.createContext("/cut.mp3", exchange -> {
			// Announces 3000 bytes but writes only the first 1000, so the client receives a short
			// body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, 1000);
			exchange.getResponseBody().flush();
			// Closing short of the announced length drops the connection.
			exchange.close();
		});
		// Writes 1000 of the 3000 bytes, signals slowStarted, then blocks the server's handler
		// thread on slowGoOn before writing the remaining 2000.
		server.createContext("/slow.mp3", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, 1000);
			out.flush();
			slowStarted.countDown();
			try {
				slowGoOn.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(body, 1000, body.length - 1000);
			exchange.close();
		});
		server.start();
		// Each test is a fresh start of the program: no cache maps registered yet.
		AudioCacheService.registerMap(INDEX, null);
		// registerMap is called on the class, so each index name any test uses is reset here, not
		// only INDEX.
		AudioCacheService.registerMap("other_cache.dat", null);
		AudioCacheService.registerMap("player_cache.dat", null);
		// Wi-Fi is the network type on which NetworkState.isDownloadAllowed() returns true;
		// networkStateDecidesWhetherADownloadMayStart checks that mobile and no network refuse
		// downloads.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Runs AsyncTask work on the calling thread, so it has finished when the call returns and
		// only the main looper needs idling.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// The broadcast names are P + "AudioCache.broadcast." + a short name; broadcast() matches
		// them by that short suffix.
		for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(FileDownloader.BROADCAST_PROGRESS);
		filter.addAction(FileDownloader.BROADCAST_CANCELLED);
		// A filter category lets broadcasts that carry CATEGORY_DEFAULT match; intents without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Releases a /slow.mp3 handler that is still blocked on the latch, so the handler thread
		// does not stay waiting once the server stops.
		slowGoOn.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: nothing of this test may stay registered there.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// controller is null in tests that never call bind().
		if (controller != null) {
			controller.destroy();
		}
	}

	private void setNetwork(int type) {
		// A negative type means no active network (null NetworkInfo); any other value is a
		// connected network of that ConnectivityManager type, e.g. setNetwork(-1) makes
		// NetworkState.isConnected() false.
		NetworkInfo info = (type < 0) ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Binds the service the way the screens do and selects the shared index file. */
	private AudioCacheService bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The screens reach the service through the binder's serviceReference rather than the
		// controller, so the tests do too.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
		// After bind() an AudioCacheLoader start request for the index exists, which the loader
		// tests take with started().
		service.select(INDEX);
		return service;
	}

	/** The screens' request when the service is not bound. */
	private void request(String action, String uri) {
		// Every request uses start id 1; all requests go to the service instance that bind()
		// created.
		controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
	}

	/** The last start request for a service class, or null. */
	private Intent started(Class<?> service) {
		// Keeps the last matching intent, so tests compare results by identity (==) to tell
		// whether a new start request was made.
		Intent found = null;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
				found = intent;
			}
		}
		return found;
	}

	private void runDownloader(Intent intent) {
		// Runs the service's work directly on the test thread, then idles the main looper so what
		// it posted there (state updates, result broadcasts) is delivered.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	private Intent broadcast(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			// Matches by suffix, so short names such as "PROGRESS" and "CANCELLED" also find
			// FileDownloader's broadcasts.
			if (intent.getAction().endsWith(action)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Returns the path the service reports for uri whether or not the download succeeded;
	 * failedDownloadsLeaveNoFileAndAreReported relies on that for failing URLs.
	 */
	private String cache(AudioCacheService service, String uri) {
		request("DOWNLOAD", uri);
		runDownloader(started(FileDownloader.class));
		return service.getFilePath(uri);
	}

	@Test
	public void cachesATrack() throws Exception {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		request("DOWNLOAD", uri);
		// Before the downloader runs, the service is already in the foreground with the
		// downloading title and the item is QUEUED.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);

		runDownloader(started(FileDownloader.class));
		File file = new File(service.getFilePath(uri));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		// The last progress broadcast counts all 3000 bytes of the body.
		assertEquals(body.length, broadcast("PROGRESS").getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		// With its only download finished, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savesTheIndexAndLoadsItOnTheNextStart() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		String path = cache(service, uri);
		// The finished download saved the index.
		Intent save = started(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		ShadowLooper.idleMainLooper();
		assertEquals(INDEX, broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
		// Destroying the service and clearing INDEX's registration make the next bind() behave
		// like a new program start.
		controller.destroy();

		AudioCacheService.registerMap(INDEX, null);
		AudioCacheService next = bind();
		// The fresh index does not hold the track before its loader runs, so the load is what
		// brings the entry back.
		assertFalse(next.contains(uri));
		Intent load = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		ShadowLooper.idleMainLooper();
		assertEquals(INDEX, broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(next.isCached(uri));
		assertEquals(path, next.getFilePath(uri));
	}

	/** A change made while the index is being saved still counts as unsaved afterwards. */
	@Test
	public void aChangeDuringASaveIsSavedLater() throws InterruptedException {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		cache(service, uri);
		// The save request is taken before the PAUSED change and run after it, so the save covers
		// an older state than the service now holds.
		Intent save = started(AudioCacheSaver.class);
		// The service stamps its times from the wall clock, which the looper's clock doesn't move.
		Thread.sleep(10);
		service.setState(uri, CacheItem.CacheState.PAUSED);
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		ShadowLooper.idleMainLooper();
		// With ONLY_IF_CHANGED true, the SAVE_CACHE request starts the saver only when unsaved
		// changes remain; the count of 2 shows the PAUSED change was still unsaved.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		// filterEquals ignores extras, so it counts every start of the same saver action and
		// component.
		assertEquals(2, shadowOf(app).getAllStartedServices().stream().filter(i -> i.filterEquals(save)).count());
	}

	@Test
	public void mergesAPlayersOwnIndexIntoTheSharedOne() throws Exception {
		String uri = url("/track.mp3");
		// The player's own index is written to "player_cache.dat" before binding; after the merge
		// the entry is in the shared index and the player's file has been deleted.
		AudioCacheMap own = new AudioCacheMap();
		own.setComplete(uri, true);
		own.save(app, "player_cache.dat", new CacheTask());
		AudioCacheService service = bind();
		service.loadForMerge("player_cache.dat");
		Intent load = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isCached(uri));
		assertFalse(app.getFileStreamPath("player_cache.dat").exists());
		// A merged file is never asked for again.
		service.loadForMerge("player_cache.dat");
		// The same intent object is still the last loader start, so no new load was requested.
		assertTrue(load == started(AudioCacheLoader.class));
	}

	@Test
	public void givesACachedTrackItsFileForPlayback() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		String path = cache(service, uri);
		Intent download = started(FileDownloader.class);
		// Download-and-play of a cached track answers with the file instead of downloading.
		request("DOWNLOAD", uri);
		// Identity with the earlier downloader intent shows the second DOWNLOAD started no new
		// download.
		assertTrue(download == started(FileDownloader.class));
		assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertTrue(new File(path).exists());
		// Answering from the cache leaves the item READY and takes the service out of the
		// foreground again.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedTrack() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		String path = cache(service, uri);
		request("DELETE", uri);
		ShadowLooper.idleMainLooper();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// The file goes, but the entry stays in the index in READY state, no longer cached.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertEquals(path, broadcast("DELETED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void cancelsADownload() throws Exception {
		AudioCacheService service = bind();
		String uri = url("/slow.mp3");
		request("DOWNLOAD", uri);
		Intent download = started(FileDownloader.class);
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		// onHandleIntent blocks while the server holds back the body, so it runs on its own
		// thread; waiting on slowStarted makes sure the download is mid-body before the cancel.
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
		worker.start();
		slowStarted.await();

		// Cancelling a running download makes a new FileDownloader start request, which is
		// delivered here to the downloader whose worker is still inside onHandleIntent.
		service.cancelDownload(uri);
		downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
		// Releases the rest of the body; join then waits until onHandleIntent has returned before
		// the results are checked.
		slowGoOn.countDown();
		worker.join();
		ShadowLooper.idleMainLooper();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(service.isCached(uri));
		assertEquals(uri, broadcast("CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
		// A cancel is reported as CANCELLED with no ERROR broadcast.
		assertNull(broadcast("ERROR"));
	}

	@Test
	public void updaterRecordsADownloadInTheIndexItWasStartedFor() throws Exception {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		request("DOWNLOAD", uri);
		Intent download = started(FileDownloader.class);
		// The screen switches to another index before the download ends.
		service.select("other_cache.dat");
		runDownloader(download);
		// The finished download is not recorded in the index now selected.
		assertFalse(service.contains(uri));

		Intent update = started(AudioCacheUpdater.class);
		// The updater start names the index the download was started for, not the one selected
		// when it finished.
		assertEquals(INDEX, update.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
		ShadowLooper.idleMainLooper();
		String path = broadcast("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH);
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		// Reading INDEX from its file shows the updater saved the entry to disk with DOWNLOADED
		// state and the file's path.
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, INDEX, new CacheTask());
		assertTrue(saved.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
		assertEquals(path, saved.getFilePath(uri));
	}

	@Test
	public void aDownloadThatFailsAfterTheIndexChangedCanBeRetried() {
		AudioCacheService service = bind();
		// /page.html fails, and the failure arrives while "other_cache.dat" is selected.
		String uri = url("/page.html");
		request("DOWNLOAD", uri);
		Intent download = started(FileDownloader.class);
		service.select("other_cache.dat");
		runDownloader(download);
		service.select(INDEX);
		request("DOWNLOAD", uri);
		// Back on INDEX, a second DOWNLOAD must start the downloader again; filterEquals ignores
		// extras, so two equal starts mean a retry happened.
		assertEquals(2, shadowOf(app).getAllStartedServices().stream().filter(i -> i.filterEquals(download)).count());
	}

	@Test
	public void networkStateDecidesWhetherADownloadMayStart() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		assertTrue(NetworkState.isConnected());
		assertTrue(NetworkState.isDownloadAllowed());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertTrue(NetworkState.isConnected());
		// A mobile connection counts as connected but does not allow downloads.
		assertFalse(NetworkState.isDownloadAllowed());

		setNetwork(-1);
		assertFalse(NetworkState.isConnected());
		assertFalse(NetworkState.isDownloadAllowed());
		// Without a network download() returns false and leaves nothing behind: no downloader
		// start, no index entry and no foreground notification.
		assertFalse(service.download(uri));
		assertNull(started(FileDownloader.class));
		assertFalse(service.contains(uri));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void itemStateChangesAreBroadcastOnceAndKeptByPositionChanges() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		service.setState(uri, CacheItem.CacheState.PLAYING);
		service.setState(uri, CacheItem.CacheState.PLAYING);
		service.setPosition(uri, 5000);
		ShadowLooper.idleMainLooper();
		int changes = 0;
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				changes++;
				assertEquals("PLAYING", intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		// Two PLAYING calls and one position change together give exactly two STATUS_CHANGE
		// broadcasts, each naming PLAYING, and the position change leaves the state PLAYING.
		assertEquals(2, changes);
		assertEquals(CacheItem.CacheState.PLAYING, service.getItem(uri).state);
		// Only a queued or running download can be cancelled.
		service.cancelDownload(uri);
		assertNull(started(FileDownloader.class));
	}

	@Test
	public void theIndexDropsItsLeastRecentlyUsedEntryWithTheFile() {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		String path = cache(service, uri);
		// Adds cacheSize() new entries after the cached track, so the index holds one more entry
		// than cacheSize() in total; the least recently used entry, the cached track, is dropped
		// together with its file.
		for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
			service.setState(url("/other" + i + ".mp3"), CacheItem.CacheState.QUEUED);
		}
		ShadowLooper.idleMainLooper();
		assertFalse(service.contains(uri));
		assertFalse(new File(path).exists());
		assertEquals(uri, broadcast("DELETED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
	}

	@Test
	public void failedDownloadsLeaveNoFileAndAreReported() {
		AudioCacheService service = bind();
		// Three failures: a path with no server context (answered 404), an HTML response and a
		// body cut short.
		for (String path : new String[]{"/missing.mp3", "/page.html", "/cut.mp3"}) {
			String uri = url(path);
			// Clearing the list makes broadcast("ERROR") see only this round's broadcasts.
			broadcasts.clear();
			cache(service, uri);
			assertEquals(path, CacheItem.CacheState.ERROR, service.getItem(uri).state);
			assertFalse(path, new File(service.getFilePath(uri)).exists());
			assertTrue(path, broadcast("ERROR") != null);
		}
		// A failed download is tried again on the next request.
		Intent failed = started(FileDownloader.class);
		request("DOWNLOAD", url("/cut.mp3"));
		// A new start intent object means the failed track was downloaded again.
		assertFalse(failed == started(FileDownloader.class));
	}

	@Test
	public void deleteFailureIsReported() throws Exception {
		AudioCacheService service = bind();
		String uri = url("/track.mp3");
		String path = cache(service, uri);
		// A non-empty directory in the file's place cannot be deleted.
		new File(path).delete();
		new File(path, "x").mkdirs();
		request("DELETE", uri);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.unable_to_delete_file, path),
				broadcast("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		// A failed delete leaves the track cached.
		assertTrue(service.isCached(uri));
	}

	@Test
	public void aMissingIndexFileLeavesAnEmptyIndex() {
		AudioCacheService service = bind();
		Intent load = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		ShadowLooper.idleMainLooper();
		// A missing index file is reported as ERROR, with no LOADED broadcast.
		assertTrue(broadcast("ERROR") != null);
		assertNull(broadcast("LOADED"));
		// The service keeps working on the empty index.
		String uri = url("/track.mp3");
		cache(service, uri);
		assertTrue(service.isCached(uri));
	}
}
