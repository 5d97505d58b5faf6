/*
 * Performs playlist work on the IntentService worker thread, one intent at a time. A load reads a
 * file through Playlist.PlaylistLoader, checks its age, passes the result to AudioService and
 * broadcasts whether it loaded. An expand builds a new playlist from the current one plus four
 * string-array resources through Playlist.PlaylistExpander, and can then save it. A save writes
 * the current playlist to a file. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so the static is* checks can read it from any context. Cancel intents act in
 * onStartCommand on the main thread while work may be running, which is why the shared fields are
 * volatile.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists.
 */
public class Audioplayer_1588494064_b3cfbd427d_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcasts and extras are all built from this prefix, but only actions and
	 * broadcasts add the extra class segment.
	 */
	private static final String PACKAGE_BASE = "com.mivorio.dev625086.app601991";

	// Handle actions
	private static final String ACTION_LOAD = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand instead of onHandleIntent, so a cancel can interrupt work that is
	 * already running.
	 */
	private static final String ACTION_CANCEL = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.action.CANCEL";

	// Shared preferences holding the last status
	private static final String PREFERENCES_NAME = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager";
	/**
	 * The value is a PlaylistStatus name(). readStatus parses it with valueOf, so a stored name
	 * that is no longer in the enum throws IllegalArgumentException.
	 */
	private static final String STATUS_KEY = "STATUS";

	// The currently loaded playlist
	private static Playlist currentPlaylist;

	/**
	 * Builds an {@link Intent} that loads the playlist stored in <code>loadFile</code>
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String loadFile) {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_b3cfbd427d_PlaylistManager.class);
		 intent.putExtra(EXTRA_FILE_NAME, loadFile);
		 // A maximum age of 0 turns off the staleness check, because loadPlaylist only applies it
		 // when the limit is above zero.
		 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 return intent;

	}

	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent with loaded and expanded broadcasts, and with error broadcasts when a playlist id is
	 * known.
	 */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_BASE + ".PlaylistManager.extra.PLAYLIST_ID";

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by onStartCommand and never cleared in this class, so once it is set, later load
	 * and expand intents in this instance report cancellation.
	 */
	private volatile boolean cancelled;

	// Used while loading or saving
	private volatile Playlist.PlaylistLoader fileStore;

	// If expanding
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Null until onCreate, and every broadcast helper needs it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		// Matches the action and broadcast names, but not the extra names, which lack the class
		// segment.
		return PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.";
	}

	private static final String EXTRA_FILE_NAME = PACKAGE_BASE + ".PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent a load uses one day as its limit, and a value of 0 means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_BASE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Each one must name a string-array resource, because the expand handler passes them to
	 * getStringArray without checking them.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_BASE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries the status name at the time the broadcast is sent, so receivers can tell why a load
	 * or an error happened.
	 */
	private static final String EXTRA_STATUS = PACKAGE_BASE + ".PlaylistManager.extra.STATUS";

	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Honoured only when the file name extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_BASE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Always carries the status, plus the file name or the playlist id when the failing step knows
	 * it.
	 */
	private static final String ACTION_ERROR = PACKAGE_BASE + ".Audioplayer_1588494064_b3cfbd427d.PlaylistManager.broadcast.ERROR";

	public Audioplayer_1588494064_b3cfbd427d_PlaylistManager() {
		// The name is used for the worker thread.
		super(Audioplayer_1588494064_b3cfbd427d_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns a playlist only if the load completes without being cancelled or failing and is
	 * fresh enough, and otherwise returns null. The status is then STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays at the caller's LOADING if the loader reports a cancel or a
	 * failure without throwing. The loader is stored in the field before load runs, so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String fullFileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				final long currentTime = System.currentTimeMillis();
				fileStore.load(this, fullFileName);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long playlistAgeMillisecs = currentTime - fileStore.timestamp;
					// For example, with the one-day default of 86,400,000 and an age of
					// 90,000,000, the playlist is STALE. A negative age, meaning a timestamp in
					// the future, is also treated as stale.
					if (maxAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
	 * Reads the last playlist status stored in the shared preferences.
	 * @param global
	 */
	static PlaylistStatus readStatus(final ContextWrapper global) {
		// Returns UNKNOWN when no status has ever been stored.
		PlaylistStatus sStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = global.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			sStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return sStatus;
	}

	/**
	 * The playlist is static, so it is shared by every instance and by callers outside the
	 * service, with no locking.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast, and nothing is written. Otherwise the status moves from SAVING to SAVED with a
	 * saved broadcast, or to ERROR_SAVING if an IOException is thrown.
	 */
	private void savePlaylist(final Playlist inPlaylist, final String fullFileName) {
		Exception saveException = null;
		if (inPlaylist == null || fullFileName == null || "".equals(fullFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(inPlaylist);
			if (fileStore != null) {
				try {
					fileStore.save(this, fullFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fullFileName);
				} catch (IOException e) {
					saveException = e;
				}
			}
		}
		if (saveException != null) {
			saveException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fullFileName, null);
		}
	}

	/**
	 * The field and the preferences always change together, and the broadcasts read the field, so
	 * a status must be set before the broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus sstatus) {
		this.status = sstatus;
		putStatus(STATUS_KEY, sstatus);
	}

	private void broadcastPlaylistSaved(final String fullFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE_NAME, fullFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(final String plMgrStatusKey, final PlaylistStatus sstatus) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(plMgrStatusKey, sstatus.name());
				// commit() writes synchronously, so the status is stored before the next step,
				// which is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent.
	 */
	private void broadcastError(final String fullFileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fullFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILE_NAME, fullFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, which is not cleared when the service stops, so they report
	 * the last recorded state.
	 */
	static boolean isExpanding(final ContextWrapper global) {
		return readStatus(global) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper global) {
		final PlaylistStatus playlistStatus = readStatus(global);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here too, since an expand may end in a save.
	 */
	static boolean isSaving(final ContextWrapper global) {
		final PlaylistStatus playlistStatus = readStatus(global);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast manager is ready for
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left untouched while the status is SAVING, so a save in progress is not
		// marked cancelled. Otherwise a pending or running loader is marked cancelled, and the
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents run one after another on a single worker thread, so two loads, expands or saves
		// never overlap here.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String url = intent.getStringExtra(EXTRA_FILE_NAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist expPlaylist = null;
				if (url == null || "".equals(url)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(url, null);
					return;
				}
				// Cancellation is checked after loading and wins over a result, so a load
				// cancelled at the last moment reports CANCELLED_LOADING even if a playlist was
				// read.
				final Playlist playlist = loadPlaylist(url, maxAgeMillisecs);
				if (cancelled ||
					(fileStore != null && fileStore.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(url, null);
				} else {
					expPlaylist = playlist;
					if (playlist != null) {
						if (expPlaylist != null) {
							// Broadcast loaded
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = expPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_FILE_NAME, url);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						// The status extra explains the failure: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without throwing.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILE_NAME, url);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The expand needs a playlist from an earlier load or from setCurrentPlaylist, and
				// without one it fails with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String playlistId = sourcePlaylist.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String fullFileName = null;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fullFileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null file name passes this test, so the save is attempted, and savePlaylist
				// then rejects it with ERROR_SAVING.
				saveAfterExpanding = !("".equals(fullFileName)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before tracks are added, so a
							// cancel arriving during addTracks can reach it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist takes its id, title, artist, album, image and
								// genre from the source playlist.
								expander.artist = sourcePlaylist.artist;
								expander.album = sourcePlaylist.album;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel seen after the build wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast expanded
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the expanded broadcast, and its result arrives as a
						// separate saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fullFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist as it is at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fullFileName = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, fullFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when an intent arrives, even while onHandleIntent is busy
		// with an earlier one, so a cancel takes effect at once. The cancel intent is still passed
		// to super, so it is queued and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
