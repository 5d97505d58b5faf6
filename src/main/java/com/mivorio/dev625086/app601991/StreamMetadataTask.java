package com.mivorio.dev625086.app601991;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast server's status page, /7.html beside the stream,
 * whose body is one line "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
public class StreamMetadataTask extends MetadataTask<String> {
	/** The page answered but holds no status line. */
	static final int ERROR_BAD_PAGE = -1;
	/** The page could not be read; trying again later may work. */
	static final int ERROR_NETWORK = -2;
	/** The server answered the page with an HTTP error: it has no status page. */
	static final int ERROR_NO_PAGE = -3;

	public StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	LoadResult read(String streamUri) {
		String page;
		try {
			URL stream = new URL(streamUri);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			try {
				// The server sends the stream itself instead of the page to clients other than
				// browsers.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return fail(streamUri, ERROR_NO_PAGE);
				}
				page = readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return fail(streamUri, ERROR_NETWORK);
		}
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) {
			return fail(streamUri, ERROR_BAD_PAGE);
		}
		// The song title may itself hold commas, so it takes the rest of the line.
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length < 7) {
			return fail(streamUri, ERROR_BAD_PAGE);
		}
		try {
			return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException e) {
			return fail(streamUri, ERROR_BAD_PAGE);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
