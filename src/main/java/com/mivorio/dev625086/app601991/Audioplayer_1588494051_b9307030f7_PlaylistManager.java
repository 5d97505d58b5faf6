/*
 * Runs playlist jobs from queued intents on one background thread. A load reads a playlist file
 * through a Playlist.PlaylistLoader and checks its age. An expand builds a larger playlist from
 * string-array resources through a Playlist.PlaylistExpander, and a save writes a playlist out.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences under
 * the key STATUS, so static helpers such as isLoading can read it through any ContextWrapper.
 * Expand and save both work on the static loaded playlist, which is filled by a successful load or
 * expand or by setLoadedPlaylist. Results go out as local broadcasts, and a cancel intent is
 * caught in onStartCommand before it reaches the queue.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588494051_b9307030f7_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances. It is set by broadcastPlaylistLoaded, broadcastPlaylistExpanded or
	 * setLoadedPlaylist, and it is the input for every expand and save job.
	 */
	private static Playlist loadedPlaylist;
	private static final String ACTION_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.",
			EXTRA_PREFIX = "com.mivorio.dev625086.app601991.PlaylistManager.",
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
					+ "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
					+ "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
					+ "extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Mirror of the last status written to preferences. It is volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can mark
	 * the current job's loader or expander as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here. Any later load or expand handled by the same
	 * service instance therefore also reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588494051_b9307030f7_PlaylistManager() {
		super("Audioplayer_1588494051_b9307030f7_PlaylistManager");
	}

	/**
	 * The literal action and extra keys spell out ACTION_LOAD, EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS. Passing a maximum age of 0 turns off the staleness check, because
	 * loadPlaylist applies it only when the limit is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1588494051_b9307030f7_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null. A missing file sets NOT_FOUND, other IO errors set
	 * ERROR_LOADING, and a file that is too old sets STALE. A cancelled or failed loader returns
	 * null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load(), so the time spent opening does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// Age is measured against the timestamp the loader read. For example, now 10,000
				// and timestamp 4,000 give an age of 6,000 ms, which is STALE under a 5,000 ms
				// limit. A negative age (a timestamp in the future) is also treated as stale.
				final long loaderAge = now - loader.timestamp;

				if (maxAgeMillisecs > 0 && (loaderAge < 0 || loaderAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist here. This happens before onHandleIntent
				// checks for cancellation and picks which broadcast to send.
				AudioService.onPlaylistLoaded(playlist);

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than any instance field, so code outside a running service
	 * sees the last status written. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = wrapper
				.getSharedPreferences(
						"com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager",
						MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return returnStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist (for example, a save requested before any load) or a null or empty name
		// ends as ERROR_SAVING. The error broadcast includes the name only if the name is
		// non-null.
		if ((playlist == null) || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}

		// SAVING is set before writing so that onDestroy leaves this loader running instead of
		// cancelling a partly written save.
		setStatus(PlaylistStatus.SAVING);

		// The new loader replaces the field, so a later cancel or onDestroy acts on this save and
		// not on an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(fileName);

			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}

	/**
	 * Every status change goes to both the field and preferences. readStatus and the static is*
	 * helpers depend on the persisted copy.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts here as loading and, in isSaving, as saving. An expand job can also
		// save when EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored status is already current
	 * when the next step or another component reads it.
	 */
	private void persistStatus(final String key, final PlaylistStatus currentStatus) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494051_b9307030f7.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, currentStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other running or pending loader, and any
		// running or pending expander, is marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time. Jobs never overlap, and
		// each one sees the status and static playlist left by the previous job.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 86,400,000 ms (one day). Intents from
				// createLoadIntent always carry 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
					return;
				}

				final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				final boolean loaded = (playlist != null);

				// If we were cancelled while loading, report the cancellation
				// instead of the result.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(fileName, null);
				} else {
					if (loaded) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						// A null result without cancellation ends here. The broadcast carries the
						// status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader reported failure.
						broadcastPlaylistNotLoaded(fileName);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the most recent load or expand. If there is none, the
				// job stops with ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// Each extra names a string-array resource. A missing extra becomes 0. The four
				// arrays go to addTracks in the order files, titles, descriptions, track types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0), titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after the expand happens only when the extra asks for it and the name is
				// not empty. A null name still passes this test and is then rejected by
				// savePlaylist.
				final boolean saveAfter = "".equals(fileName) ? false : intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// we may have been cancelled while waiting to run on the
				// background thread
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title. The lines
						// below copy album, artist, image URL and genre across.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResId), titles = resources
									.getStringArray(titlesResId), descriptions = resources
									.getStringArray(descriptionsResId), trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							expander.genre = playlist.genre;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}

					}
				}

				// we may have been cancelled while running on the background
				// thread
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist != null) {
					// broadcastPlaylistExpanded below stores the expanded list as the loaded
					// playlist, so a following save or expand works on it. AudioService is
					// notified first.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist);

					if (saveAfter) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is in the static field at this moment, using the file
				// name taken from the intent.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = loadedPlaylist;

				savePlaylist(playlist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Unlike onHandleIntent, this runs on the main thread as soon as the intent arrives, so a
		// cancel can reach a job already running on the worker thread. The intent is still passed
		// to super and queued, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current status name goes with every error broadcast, so receivers can tell ERROR_* from
	 * CANCELLED_* causes. The file name and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(final String fileName,
			final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String fileName,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it the input for later expand and save jobs.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the loaded playlist with the expanded one before receivers are told.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell a stale file from a missing or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

}
