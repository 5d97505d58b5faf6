package com.mivorio.dev625086.app601991;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a listener.
 */
public final class Downloader {
    public interface DownloadListener {
        /** The number of bytes read between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        /** The length the server announced, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * A response other than 200, a content type in badMimeTypes or a body shorter than announced
     * throws IOException. A failed or stopped download leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> badMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && badMimeTypes != null && badMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(total);
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                int count;
                do {
                    // The buffer is filled before it is written, so progress is reported once per
                    // buffer.
                    count = 0;
                    int read;
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) >= 0) {
                        count += read;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (listener.onProgress(bytes)) {
                        return;
                    }
                } while (count == buffer.length);
                if (total > 0 && bytes < total) {
                    throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
