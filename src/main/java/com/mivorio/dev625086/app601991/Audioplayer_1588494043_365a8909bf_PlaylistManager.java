/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read the state from other components without a running service. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist. An
 * expand builds a new playlist from currentPlaylist plus four string-array resources, replaces it,
 * and can then save it. A cancel request is caught in onStartCommand on the main thread and sets
 * flags that the worker checks after each step.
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

public class Audioplayer_1588494043_365a8909bf_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus together with the preference copy; broadcastError reads the name from
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance, which
	 * IntentService stops when its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A new loader replaces this for each load and save, and a new expander for each expand, so
	 * onStartCommand and onDestroy can cancel whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1588494043_365a8909bf_PlaylistManager() {
		super("Audioplayer_1588494043_365a8909bf_PlaylistManager");		
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager";
	/**
	 * Key of the stored status name; readStatus turns it back into an enum with valueOf.
	 */
	private static final String STATUS_OPEN_KEY = "STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Sets the age limit to 0, which loadPlaylistFile treats as no limit. The one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(ctx, Audioplayer_1588494043_365a8909bf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the loader is cancelled or fails, the file is stale or
	 * missing, or an IOException occurs. On the cancelled or failed path the status stays LOADING.
	 * Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms old, age is
	 * greater than the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {				
				// Taken before load, so time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Leaves the status unchanged; onHandleIntent then checks loader.isCancelled to
				// report a cancellation.
				if (loader.isCancelled() || loader.hasFailed()) return ret;
				final long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, also counts as stale when a
				// limit is set.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					/* the playlist file is too old */
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent stores the playlist and sends
					// the broadcast.
					AudioService.onPlaylistLoaded(ret);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they work from any context. A status
	 * from an earlier run stays until it is overwritten.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_OPEN_KEY)) {
				String s = prefs.getString(STATUS_OPEN_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this service stay inside the app process.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. A pending or running loader for any other
		// operation is marked cancelled, and an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding returns true while the file is
			// being read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is a one-day limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			// A null name gives an error broadcast without a filename extra, because
			// broadcastError skips null values. An empty name is included in the broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylistFile(filename, maxAgeMillis);
			// Cancellation wins over the result: a playlist that did load is discarded and
			// reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					/* broadcast that the playlist was loaded */
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					localBroadcastManager.sendBroadcast(broadcast);

				}
			} else {
				/* broadcast that the playlist was not loaded */
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader failed without an exception.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);

			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			String p_id = null;
			final int filesResid, titlesResid, descriptionsResid, trackTypesResid;
			Playlist expanded = null;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				p_id = p.id;
				// The caller must supply all four resource ids. The default 0 is not a valid id,
				// and getStringArray would throw Resources.NotFoundException, which is not caught
				// here.
				filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A save is done only when the name is not the empty string. A null name passes
				// this check, but savePlaylist then rejects it with ERROR_SAVING.
				if (! "".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else {
					if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the current playlist's id, title and metadata and
							// builds a new playlist with the tracks from the four arrays.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] itemFileURLArrays = res.getStringArray(filesResid);
								String[] itemTitleArrays = res.getStringArray(titlesResid);
								String[] itemDescriptionArrays = res.getStringArray(descriptionsResid);
								String[] itemTrackTypeArrays = res.getStringArray(trackTypesResid);
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.album = p.album;
								expander.genre = p.genre;
								expanded = expander.addTracks(itemFileURLArrays, itemTitleArrays, itemDescriptionArrays, itemTrackTypeArrays).build();
							}
						}
					}
				}
				// A cancel that reached the expander during the build takes priority over any
				// built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p_id);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order here is: notify AudioService, replace currentPlaylist,
						// broadcast EXPANDED, then save, so any SAVED or error broadcast comes
						// after EXPANDED.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							/* broadcast that the playlist was expanded */
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, p_id);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or a missing name ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			/* cancelling is handled in onStartCommand */
		}
	}
	
	/**
	 * On success it returns early after the SAVED broadcast. Every other path, including an
	 * IOException, falls through to ERROR_SAVING. The new loader replaces the field so onDestroy
	 * sees the SAVING status and leaves it running.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				/* Cancel requested */
				cancelled = true; 
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}   	
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates memory and preferences together. commit writes synchronously, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_OPEN_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra comes from the field, so every caller runs setStatus just before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		/* broadcast an error */
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
