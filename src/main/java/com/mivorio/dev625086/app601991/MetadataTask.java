package com.mivorio.dev625086.app601991;

import android.os.AsyncTask;

/**
 * Reads one track's metadata in the background. The listener gets the result once, on the main
 * thread; a read that failed first reports its source and error code, then gets LoadResult.empty().
 * A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, LoadResult> {

	public interface Listener {
		void onResult(LoadResult result);

		/**
		 * The read of source failed. Codes -1 and -3 mean the source has no metadata to give, so
		 * callers keep it and don't ask again; others (-2) may pass.
		 */
		default void onError(String source, int code) {
		}
	}

	private final Listener listener;
	private String errorSource;
	private int errorCode;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	/** Reads the metadata of source, off the main thread. */
	abstract LoadResult read(P source);

	/** Records a failed read, for the listener's onError. */
	final LoadResult fail(String source, int code) {
		errorSource = source;
		errorCode = code;
		return LoadResult.empty();
	}

	@SafeVarargs
	@Override
	protected final LoadResult doInBackground(P... sources) {
		return read(sources[0]);
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (errorSource != null) {
			listener.onError(errorSource, errorCode);
		}
		listener.onResult(result);
	}
}
