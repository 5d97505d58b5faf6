/*
 * Runs the stream and file metadata tasks for real and records what their listener receives. Each
 * test gets its own loopback HttpServer on a free port, and serve() adds fixed pages to it. run()
 * starts a task, blocks until its background work ends, then drains the main looper so the
 * listener callbacks posted there land in the fields before the assertions.
 */
package com.mivorio.dev625086.app601991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The metadata tasks: a stream's status page served on loopback by the test, a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	private HttpServer server;
	private String base;
	/**
	 * Written only by the listener's onResult; stays null until a task delivers.
	 */
	private LoadResult result;
	/**
	 * Written by onError together with errorCode; stays null when no error is reported.
	 */
	private String errorSource;
	private int errorCode;

	/**
	 * Registers a handler that answers the path with the given status and UTF-8 body, sending the
	 * byte length as the content length.
	 */
	private void serve(String path, final int code, final String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private final MetadataTask.Listener listener = new MetadataTask.Listener() {
		@Override
		public void onResult(LoadResult r) {
			result = r;
		}

		@Override
		public void onError(String source, int code) {
			errorSource = source;
			errorCode = code;
		}
	};

	/**
	 * get() waits for the background step. Without idling the main looper, the results posted back
	 * to the listener would not yet have arrived.
	 */
	private void run(MetadataTask<String> task, String source) throws Exception {
		task.execute(source);
		task.get();
		ShadowLooper.idleMainLooper();
	}

	private void run(String streamUri) throws Exception {
		run(new StreamMetadataTask(listener), streamUri);
	}

	@Test
	public void readsTheStatusPageBesideTheStream() throws Exception {
		// The status line is comma-separated: current listeners, status, peak, maximum, unique,
		// bitrate, and then the title. Commas inside the title are kept, giving "Artist - Song,
		// live".
		serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Artist - Song, live</body></html>");
		// The stream path is "/;stream.mp3", yet the task reads /7.html on the same host, as the
		// assertions show.
		run(base + "/;stream.mp3");
		assertNull(errorSource);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.streamStatus);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist - Song, live", result.getSongTitle());
	}

	@Test
	public void aMissingOrBadPageReportsTheStreamThenAnEmptyResult() throws Exception {
		// No page is registered yet, so the server answers not found. The task reports the stream
		// URI with code -3 and then still delivers the shared empty result.
		run(base + "/stream");
		assertEquals(base + "/stream", errorSource);
		assertEquals(-3, errorCode);
		assertSame(LoadResult.empty(), result);

		// The page now exists but holds no status line, which the task reports with code -1, again
		// followed by the empty result.
		serve("/7.html", 200, "<html><body>Not a status line</body></html>");
		run(base + "/stream");
		assertEquals(-1, errorCode);
		assertSame(LoadResult.empty(), result);
	}

	@Test
	public void aFileGivesItsTags() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		// The shadow retriever serves these tags for this path only, and the untagged album comes
		// back as an empty string.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		run(new LocalMetadataTask(listener), path);
		assertEquals("Song", result.getTitle());
		assertEquals("Artist", result.getArtist());
		assertEquals("", result.getAlbum());
		assertEquals("1999", result.getYear());
	}
}
