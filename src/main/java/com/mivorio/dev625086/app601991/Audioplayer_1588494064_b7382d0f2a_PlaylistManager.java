/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and may reject
 * it as stale, EXPAND builds a larger playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus twice:
 * in a volatile field and, by name, in shared preferences, so other components can poll it through
 * getStatus and the is... helpers. Results go out as local broadcasts, and successful loads and
 * expansions are also passed to AudioService. The static currentPlaylist links the actions, so
 * LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE have anything to work on. CANCEL
 * is caught in onStartCommand on the calling thread, so it can reach work that is already running.
 */
package com.mivorio.dev625086.app601991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev625086.app601991.Playlist.PlaylistExpander;
import com.mivorio.dev625086.app601991.Playlist.PlaylistLoader;
import com.mivorio.dev625086.app601991.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * <p>
 * Background service that loads, expands and saves playlists. The current
 * status is kept in the shared preferences and results are reported through
 * local broadcasts.
 */
public class Audioplayer_1588494064_b7382d0f2a_PlaylistManager extends IntentService {
	/**
	 * Default max age, used when a LOAD intent carries no max-age extra: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms, one day. createLoadIntent always supplies 0 instead, which turns the age
	 * check off.
	 */
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Actions and extras for intents that start this service; the EXTRA_ keys use a shorter prefix
	 * than the actions.
	 */
	public static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.EXPAND";
	public static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions for the local broadcasts that report results, each sent with CATEGORY added; ERROR
	 * and NOT_LOADED also carry the status name in EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the shared-preferences file that holds the status under the STATUS key; getStatus
	 * reads it and saveStatus writes it.
	 */
	public static final String PREFERENCES_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager";
	public static final String STATUS = "STATUS";
	public static final String CATEGORY = "android.intent.category.DEFAULT";

	/**
	 * Static, so it outlives a single service instance: EXPAND and SAVE read it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written on the worker thread and read or changed by onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588494064_b7382d0f2a_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588494064_b7382d0f2a_PlaylistManager");
	}

	/**
	 * Constructs an intent to load a playlist based on filename.
	 *
	 * @param context The context.
	 * @param filename The filename
	 * @return The constructed intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service class, so starting the service with it delivers it
		// here.
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1588494064_b7382d0f2a_PlaylistManager.class);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of zero disables the age check in loadPlaylist, so this load accepts a
		// playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load a playlist.
	 *
	 * @param filename      The filename.
	 * @param maxAgeMillisecs The maximum age for the playlist; an older playlist is
	 *                      treated as stale. Zero or less disables the check.
	 * @return The loaded playlist (or null, if the load was cancelled, the playlist
	 *         was stale or there was an error)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The loader is stored in the field before loading begins, so onStartCommand and onDestroy
		// can mark it CANCELLED while load runs.
		loader = new PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus failureStatus;

			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the load has been cancelled or failed, return a null playlist
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE with a null
					// playlist; a negative age, from a timestamp later than now, is treated as
					// stale too.
					long age = now - loader.timestamp;

					// If max age specified, check the age of the playlist
					if (maxAgeMillisecs > 0 &&
							(age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the playlist
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				// When the loader reports cancelled or failed without throwing, no status is set
				// here, so the caller's LOADING status remains.
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other IO errors so the NOT_LOADED broadcast
				// can report NOT_FOUND.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}

			// An IO error occurred
			setStatus(failureStatus);
		}

		return playlist;
	}

	/**
	 * Reads the status from shared preferences, so any component can query it without the service
	 * instance; an absent key gives UNKNOWN, and a stored value must be a PlaylistStatus name
	 * because valueOf rejects any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences
				(Audioplayer_1588494064_b7382d0f2a_PlaylistManager.PREFERENCES_NAME, 0);

		if (settings != null) {
			if (settings.contains(Audioplayer_1588494064_b7382d0f2a_PlaylistManager.STATUS)) {
				status = PlaylistStatus.valueOf(
						settings.getString(Audioplayer_1588494064_b7382d0f2a_PlaylistManager.STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Every ACTION_ constant begins with this prefix; PREFERENCES_NAME is the same text without
	 * the trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_b7382d0f2a.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1588494064_b7382d0f2a_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The status is set to SAVING before the write so that onDestroy leaves the loader running. A
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				saved = true;
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(Audioplayer_1588494064_b7382d0f2a_PlaylistManager.STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY);

		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences
				(Audioplayer_1588494064_b7382d0f2a_PlaylistManager.PREFERENCES_NAME, 0);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling; the
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(CATEGORY);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work from any context without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Fetched before any intent is handled, since every branch of onHandleIntent and both
		// broadcast helpers send through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Note - we don't cancel saving - it needs to complete.
		if (status != PlaylistStatus.SAVING) {
			// A pending or running loader is only marked CANCELLED here, not stopped; the expander
			// below is cancelled whatever the status.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Cancel it and mark it as cancelled
					loader.state = LoaderState.CANCELLED;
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
	 * Handles intents - action loads, expands or saves a playlist as requested.
	 *
	 * @param intent An intent specifying one of the supported actions (load, expand, save or cancel).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread one intent at a time, so a LOAD queued behind an EXPAND waits
		// until the EXPAND finishes.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			Intent broadcastIntent;

			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so pollers see the load as started
				// even when it fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Falls back to MAX_AGE_MILLISECS only when the extra is absent.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// The load may have been cancelled
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// A cancel takes priority over a loaded playlist: a playlist read before
						// the cancel is dropped and CANCELLED_LOADING is reported.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(CATEGORY);
							// The loaded playlist becomes the base for later EXPAND and SAVE
							// intents.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager
									.sendBroadcast(broadcastIntent);

						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING when loadPlaylist
						// set one, otherwise still LOADING when the loader failed without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

						localBroadcastManager
								.sendBroadcast(broadcastIntent);

					}
				} else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				// EXPANDING is stored first, so isExpanding and the other helpers report it to
				// other components while this branch runs.
				setStatus(PlaylistStatus.EXPANDING);

				playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename;
				boolean resetTrackTypes = false;

				if (playlist != null) {
					playlistId = playlist.id;

					// Each resource id defaults to 0 when its extra is absent, and each one is
					// passed to getStringArray below, so the intent has to supply string-array
					// ids.
					filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

					// If a filename has been specified, this playlist will be saved
					filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

					// The save-after-expanding flag is read only when filename is not the empty
					// string; at the end it decides whether the expanded playlist is written to
					// filename.
					if (!"".equals(filename)) {
						resetTrackTypes =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion began stops the branch here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						String tracks[] = null;
						String titles[] = null;
						String trackDescriptions[] = null;
						String trackTypes[] = null;

						if (resources != null) {
							// The new expander is stored in the field so onStartCommand and
							// onDestroy can cancel it during addTracks and build.
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							
							if (expander != null) {
								tracks = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								trackDescriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// The source and the repeat, shuffle and auto-play settings of the
								// current playlist carry over to the expanded one.
								expander.source = playlist.source;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.autoPlay = playlist.autoPlay;

								expandedPlaylist =
										expander
												.addTracks(tracks, titles, trackDescriptions,
														trackTypes).build();
							}
						}
					}

					// The expansion may have been cancelled
					if (expander != null && expander.isCancelled()) {
						// Checked after build, so a cancel that arrives during expansion drops the
						// result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the EXPANDED broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(CATEGORY);
								// The expanded playlist replaces the current one, so a following
								// SAVE writes it.
								currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								localBroadcastManager
										.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (resetTrackTypes) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// SAVE works on currentPlaylist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before the intent is
		// queued, so CANCEL can flag and stop work the worker thread is doing at that moment.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Cancel it and mark it as cancelled
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The intent is still passed on and queued, and onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
