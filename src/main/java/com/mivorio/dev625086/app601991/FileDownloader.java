/*
 * An IntentService that downloads one file per queued request on its worker thread and reports
 * each stage as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and passes a DownloadProgress listener to Downloader.download. A
 * CANCEL intent is matched in onStartCommand on the main thread against the running request's URI
 * and timestamp. The volatile fields are how the two threads share the running request and the
 * cancel flag. Every broadcast copies the request's extras, so receivers can match it to their
 * request.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public final static String ACTION_CANCEL = "com.mivorio.dev625086.app601991.FileDownloader.action.CANCEL";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev625086.app601991.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev625086.app601991.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_ERROR = "com.mivorio.dev625086.app601991.FileDownloader.broadcast.ERROR";
	public final static String BROADCAST_PROGRESS = "com.mivorio.dev625086.app601991.FileDownloader.broadcast.PROGRESS";
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev625086.app601991.extra.ACCEPT_HEADER";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE";
	public final static String EXTRA_FROM_URI = "com.mivorio.dev625086.app601991.extra.FROM_URI";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev625086.app601991.extra.OVERWRITE";
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev625086.app601991.extra.PROGRESS_BYTES";
	public final static String EXTRA_TIMESTAMP = "com.mivorio.dev625086.app601991.extra.TIMESTAMP";
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev625086.app601991.extra.TOTAL_BYTES";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev625086.app601991.extra.TO_PATH";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev625086.app601991.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Set in onCreate, so every broadcast helper depends on the service having been created first.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Kept as a field so onStartCommand and onDestroy can flag the running listener from the main
	 * thread.
	 */
	volatile DownloadProgress progress;
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads a file from a URI
	 */
	private File downloadFile(String fromURI, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		// Both helpers and onHandleIntent treat a null return as "nothing to report as
		// downloaded".
		if ((fromURI == null) || (toPath == null)) {
			return null;
		}
		File toFile = new File(toPath);
		// A directory target gets a name guessed from the URI, e.g. a URI ending in /a.pdf becomes
		// a file named a.pdf inside that directory.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromURI, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		// An existing file with overwrite off is returned without downloading, so onHandleIntent
		// still broadcasts DOWNLOADED for it.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}
		WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Non-reference-counted, so the single release in finally frees it however many
				// times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				String toPathCompleted = toFile.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromURI);
				intent.putExtra(EXTRA_TO_PATH, toPathCompleted);
				broadcastManager.sendBroadcast(intent);
				progress = new DownloadProgress(fromURI, new Intent(originalIntent));
				Downloader.download(fromURI, toFile, acceptHeader, unacceptableMimeTypes, progress);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromURI, e.getMessage(), originalIntent);
			}
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void sendCancelled(String fileName, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fileName, String error, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks both flags so a download still running on the worker thread stops reporting
		// progress when the service goes away.
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent originalIntent) {
		// A CANCEL was handled in onStartCommand; queued here as well, it is no download request.
		if (ACTION_CANCEL.equals(originalIntent.getAction())) {
			return;
		}
		fromUri = originalIntent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp stays 0, which makes any cancel for the same URI match.
		timestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if ((fromUri == null) || (toPath == null)) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), originalIntent);
		} else {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);
			// Checked before the file result, so a cancelled request reports CANCELLED even if a
			// file came back.
			if (cancelled) {
				sendCancelled(fromUri, originalIntent);
				return;
			} else if (file != null) {
				String fromURI = fromUri;
				String toPathCompleted = file.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromURI);
				intent.putExtra(EXTRA_TO_PATH, toPathCompleted);
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent originalIntent = intent;
		if (originalIntent != null) {
			String action = originalIntent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel only applies to a request not newer than itself: running timestamp 1000
				// with cancel timestamp 900 is ignored, 1000 or later cancels, and 0 on either
				// side always passes.
				boolean cancelOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel with no URI stops whatever is running; an empty URI matches nothing;
				// otherwise it must equal the running URI.
				if ((cancelUri == null) || ((cancelUri.length() > 0) && cancelUri.equals(fromUri) && cancelOk)) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					sendCancelled(fromUri, originalIntent);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// Passing on to the superclass still queues the intent, including CANCEL ones.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Listener handed to the download call; it turns byte counts into PROGRESS broadcasts.
	 */
	final class DownloadProgress implements Downloader.DownloadListener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		DownloadProgress(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total, never below 2097152 bytes: a total of 100000000 gives
			// 5000000, and a total of 10000000 gives 500000, so 2097152 is used.
			return Math.max((int) (totalBytes * 0.05d), 2097152);
		}

		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			// Returns true once cancelled is set, and from then on no further PROGRESS broadcasts
			// are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
