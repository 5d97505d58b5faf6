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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the worker thread. Every status change is
 * written to shared preferences, so the static isLoading, isExpanding and isSaving helpers can
 * answer from any component.
 */
public class Audioplayer_1588494068_e5be78d6e4_PlaylistManager  extends IntentService {
	/**
	 * Static, so it is shared across service instances. EXPAND and SAVE act on it, so one of them
	 * only works after a LOAD, an EXPAND or setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Written on the main thread and read on the worker thread. Nothing here resets it, so once
	 * set, every intent this instance still handles reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1588494068_e5be78d6e4_PlaylistManager() {
		super("Audioplayer_1588494068_e5be78d6e4_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action Load with the
	 * given parameters.
	 * @param context
	 * @param filename
	 *            Filename of playlist to load (with or without full
	 *            path)
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1588494068_e5be78d6e4_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", filename);
		// 0 turns the age check off. A LOAD intent without this extra defaults to one day instead.
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Loads a playlist from a playlist XML file
	 * 
	 * @param filename
	 * @param maxAgeInMillis
	 *            - Max age of files in playlist expressed in milliseconds.
	 *            If the file is older than this the playlist will not be
	 *            loaded and a NULL playlist result will be returned
	 * @return Playlist if file loads and is less than maxAgeInMillis old else
	 *         NULL
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the load, so the time the load itself takes does not count towards
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(
						this, filename);
				// On a failed or cancelled load, status stays as the caller set it (LOADING), and
				// that is what the not-loaded broadcast reports.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. Example: with 86400000 ms
					// (24*60*60*1000), a file stamped 90000000 ms ago is STALE. A negative age
					// (timestamp in the future) is also STALE.
					if (maxAgeInMillis > 0
							&& (age < 0 || age > maxAgeInMillis)) {
						status = PlaylistStatus.STALE;
						saveStatus("STATUS", status);
					} else {
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						saveStatus("STATUS", status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
			saveStatus("STATUS", status);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			saveStatus("STATUS", status);
		}

		return playlist;
	}

	/**
	 * @param context
	 * @return PlaylistStatus retrieved from application preferences
	 */
	static PlaylistStatus readStatus(
			ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return String prefix used for the actions and broadcasts of this IntentService
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.";
	}
	
	/**
	 * Keep the playlist in memory for use in this service until it is replaced.
	 * 
	 * @param playlist
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty filename, gives ERROR_SAVING without touching the
		// loader.
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			saveStatus("STATUS", status);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					saveStatus("STATUS", status);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Save status in the PlaylistManager and in the PlaylistManager's shared
	 * preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Send PLAYLIST_SAVED {@link Intent} broadcast to interested listeners.
	 * The {@link Intent} has the following application specific extras:
	 * extra.FILENAME - the string of the filename used to save
	 * the playlist
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Helper method to save the PlaylistStatus
	 * 
	 * @param key
	 * @param status
	 *            - The new status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Send ERROR {@link Intent} to listeners. The {@link Intent} has the
	 * following application specific extras: extra.STATUS -
	 * this.status.name() extra.FILENAME - filename param
	 * extra.PLAYLIST_ID - playlistId param
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time, so callers must set status before calling.
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the last loaded or expanded Playlist.
	 * 
	 * @return Playlist saved
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @param context
	 * @return TRUE if status stored in SharedPreferences is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	/**
	 * @param context
	 * @return TRUE if status stored in SharedPreferences is either EXPANDING or
	 *         LOADING
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return loading;
	}

	/**
	 * @param context
	 * @return TRUE if status stored in SharedPreferences is either SAVING or
	 *         EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so a running save can finish.
		// The expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader
							.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Extra values: <code>
	 * action.LOAD
	 * <ul>
	 * <li>extra.FILENAME - file to load
	 * <li>extra.MAX_AGE_MILLISECS - max age loaded playlist can be
	 * </ul>
	 * 
	 * action.EXPAND
	 * <ul>
	 * <li>extra.FILES_RES_ID - string array id of files to expand into
	 * playlist
	 * <li>extra.TITLES_RES_ID - string array id of titles accompanying files to
	 * expand
	 * <li>extra.DESCRIPTIONS_RES_ID - string array id of decriptions
	 * <li>extra.TRACK_TYPES_RES_ID - string array id of track types
	 * <li>extra.FILENAME - file to save expanded playlist to
	 * <li>extra.SAVE_AFTER_EXPANDING - TRUE if expanded playlist should be
	 * saved to FILENAME, false otherwise.
	 * </ul>
	 * 
	 * action.SAVE
	 * <ul>
	 * <li>extra.FILENAME - file to save to
	 * </ul>
	 * 
	 * </code>
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first, so isLoading reports true for the whole time this intent is
				// handled, including the error path.
				status = PlaylistStatus.LOADING;
				saveStatus("STATUS", status);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillis = intent.getLongExtra(
						"com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					saveStatus("STATUS", status);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked after the load returns and wins over the result, so
					// a loaded playlist is then dropped and lastPlaylist is kept. A cancelled
					// expander left from an earlier EXPAND in this instance also marks this load
					// cancelled.
					if (cancelled
							|| ((loader != null && loader
									.isCancelled()) || (expander != null && expander
									.isCancelled()))) {
						status = PlaylistStatus.CANCELLED_LOADING;
						saveStatus("STATUS", status);
						broadcastError(filename, null);
					} else if (p == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								"com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra(
								"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before its id is read for the broadcast.
						lastPlaylist = p;
						loadedIntent.putExtra(
								"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra(
								"com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID",
								lastPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.EXPAND".equals(action)) {
				status = PlaylistStatus.EXPANDING;
				saveStatus("STATUS", status);
				Playlist p = lastPlaylist;
				if (p == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus("STATUS", status);
					broadcastError(null, null);
				} else {
					final String id = p.id;
					final int filesId = intent.getIntExtra(
							"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descId = intent.getIntExtra(
							"com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId = intent.getIntExtra(
							"com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						saveStatus("STATUS", status);
						broadcastError(null, id);
						return;
					} else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									p.id,
									p.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descs = resources
										.getStringArray(descId);
								String[] types = resources
										.getStringArray(typesId);
								// Carries the source playlist's metadata over to the expanded one.
								expander.action =
										p.action;
								expander.date =
										p.date;
								expander.version =
										p.version;
								expander.imageUrl =
										p.imageUrl;
								playlist = expander.addTracks(files, titles, descs,
										types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						saveStatus("STATUS", status);
						broadcastError(null, id);
					} else if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						saveStatus("STATUS", status);
						AudioService.onPlaylistExpanded(playlist);
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced by the expanded playlist, so a later SAVE writes the expanded
						// version.
						lastPlaylist = playlist;
						expandedIntent.putExtra(
								"com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID",
								lastPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						saveStatus("STATUS", status);
						broadcastError(null, id);
					}
				}
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever lastPlaylist holds; a null there ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent
						.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only reach
			// it after the running load or expand had finished.
			if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_e5be78d6e4.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, so it is also queued; onHandleIntent ignores
		// it.
		int returnId = super.onStartCommand(intent, flags, startId);
		return returnId;
	}
}
