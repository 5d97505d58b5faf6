/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in two places: the volatile
 * status field, which the broadcasts read, and private SharedPreferences, which the static
 * isLoading, isSaving, isExpanding and readStatus use without a service instance. A loaded or
 * expanded playlist goes into the static sharedPlaylist, and expand and save work on whatever that
 * field holds, so they need a prior load or a setSharedPlaylist call. Cancel requests are caught
 * in onStartCommand on the main thread, so they can reach the loader or expander the worker is
 * running at that moment.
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

public class Audioplayer_1588494064_87fd097bb9_PlaylistManager extends IntentService {

	private static final String PREFIX			= "com.mivorio.dev625086.app601991.Audioplayer_1588494064_87fd097bb9.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	/**
	 * Static so it outlives each service instance; replaced after a successful load or expand, and
	 * read by expand, save and getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * The volatile fields are written on the worker thread by onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recent loader, whether loadPlaylist or savePlaylist created it, so a cancel
	 * reaches whichever one ran last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_87fd097bb9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// playlist however old; DEFAULT_MAX_AGE_MILLISECS applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1588494064_87fd097bb9_PlaylistManager() {
		super("Audioplayer_1588494064_87fd097bb9_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * An expand counts as both loading and saving, so isLoading and isSaving are both true while
	 * it runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader made by savePlaylist is not marked cancelled, so
		// destroying the service leaves a save in progress alone; the expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails before any loader is created, and ERROR_LOADING
				// is set first so the error broadcast carries it.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel request, a cancelled loader, or a cancelled expander all end
				// in CANCELLED_LOADING, even when a playlist was read.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes sharedPlaylist before the LOADED broadcast, so a
						// receiver calling getSharedPlaylist sees it.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader reports failure without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist linkedPlaylist = sharedPlaylist;
				// With nothing in sharedPlaylist there is nothing to expand, so the request ends
				// as ERROR_EXPANDING.
				if (linkedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// The id is copied now so the cancel and error broadcasts below can name the
				// playlist being expanded.
				String linkedPlaylistId = linkedPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the flag and a non-empty filename; a null filename
				// passes this test, and savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, linkedPlaylist.id);
					return;
				} else if (linkedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(linkedPlaylist.id, linkedPlaylist.folder);
						if (expander != null) {
							final String[] filesArray = resources.getStringArray(filesResId);
							final String[] titlesArray = resources.getStringArray(titlesResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// The expander is seeded with the linked playlist's arrays before the
							// resource arrays are handed to addTracks.
							expander.files = linkedPlaylist.files;
							expander.titles = linkedPlaylist.titles;
							expander.descriptions = linkedPlaylist.descriptions;
							expander.trackTypes = linkedPlaylist.trackTypes;
							playlist = expander.addTracks(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A cancel that arrives while addTracks runs is only noticed here, after build, so
				// a playlist built in that time is dropped.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, linkedPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService learns of the expanded playlist before the broadcast and before
					// any save starts.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the linked one, so a later ACTION_SAVE
						// writes the expanded version.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
						// not the final status when a save follows.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, linkedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds when this intent is handled; with none
				// there, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is PREFIX without its trailing dot, the same name putStatus
		// writes to.
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) { 
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException; with no STATUS key, UNKNOWN is returned.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));					
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = this.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null) { 
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());				
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and a readStatus from another component sees it.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// sendErrorBroadcast reads this field, so every caller sets the status before sending an
		// error.
		this.status = status;
		putStatus("STATUS", status);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is loader.timestamp up to this moment. Example: with a max of 86400000 and a
				// start 25 hours earlier, age is 90000000, so the result is STALE. A negative age
				// also counts as stale.
				final long now = System.currentTimeMillis();
				// now is read before load runs, so the time spent loading is not added to the age.
				loader.load(this, filename);
				// A cancelled or failed load returns null without setting a status here.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				final long poolAgeMillis = now - loader.timestamp;
				if ((maxAgeMillis > 0) &&
						((poolAgeMillis < 0) || (poolAgeMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told of the playlist here, before onHandleIntent checks for
				// cancellation and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		boolean saved = false;
		// The saver replaces the loader field, so a cancel request during the save sets this
		// loader's state to CANCELLED.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// saved becomes true only when save returns without throwing; any IOException
				// leaves it false and leads to ERROR_SAVING.
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers have to allow for
		// either being absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent checks this flag after loadPlaylist returns and before an expand
			// begins.
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;	
			}
			if (expander != null) {
				expander.cancel();	
			}
			// The cancel intent still goes to super, which queues it; onHandleIntent does nothing
			// for ACTION_CANCEL.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist sharedPlaylist) {
		Audioplayer_1588494064_87fd097bb9_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
}
