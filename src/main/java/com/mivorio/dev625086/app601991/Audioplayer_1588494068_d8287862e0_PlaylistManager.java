/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist, expanding the current playlist with tracks from string-array resources, and saving it
 * to a file. Results go out as local broadcasts, and each step's status is also written to
 * SharedPreferences so other components can query it through readStatus and the is… helpers. The
 * static loadedPlaylist is the state shared between steps: a successful load or expansion stores
 * it, and expansion and saving read it, so one of those (or setLoadedPlaylist) must come first. A
 * cancel intent is handled on the main thread in onStartCommand, ahead of any queued work, by
 * flagging the running loader or expander.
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

public class Audioplayer_1588494068_d8287862e0_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and save, and expander by every expansion, so a cancel always targets
	 * the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it also affects every later
	 * intent handled by the same service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	
	private static final String PACKAGE_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494068_d8287862e0.PlaylistManager";
	
	public static final String ACTION_LOAD=PACKAGE_PREFIX+".action.LOAD";
	private static final String ACTION_EXPAND=PACKAGE_PREFIX+".action.EXPAND";
	protected static final String ACTION_SAVE=PACKAGE_PREFIX+".action.SAVE";
	private static final String ACTION_CANCEL=PACKAGE_PREFIX+".action.CANCEL";

	private static final String EXTRA_BASE = "com.mivorio.dev625086.app601991.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX+".broadcast";

	public static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX+".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX+".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";
	
	
	public Audioplayer_1588494068_d8287862e0_PlaylistManager() {
		super("Audioplayer_1588494068_d8287862e0_PlaylistManager");
	}

	
	/**
	 * The preferences file shares the action prefix as its name, and KEY_STATUS is the only key
	 * written in it.
	 */
	private static final String PREF_KEY = PACKAGE_PREFIX; 
	private static final String KEY_STATUS = "STATUS";
	
	
	
	public static String getActionPrefix() {
		return PACKAGE_PREFIX+".";
	}

	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494068_d8287862e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, because the field then holds the loader
		// that savePlaylist created.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel acts at once
		// instead of waiting behind the current job; it is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to one day: 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
				if (filename!=null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
					// Any cancel signal counts: the service flag, the loader state or the
					// expander. In that case a loaded playlist is not broadcast as loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);						
						} else {
							// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, and
							// the broadcast carries it; if the loader failed without an exception,
							// status stays LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion working on one playlist even if
				// setLoadedPlaylist runs on another thread meanwhile.
				Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist != null) {
					String id = origPlaylist.id; 
					// Each id must name a string-array resource; 0 is what getIntExtra returns
					// when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the save extra true, savePlaylist
					// later rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist!=null){
						Resources resources = getResources();
						if (resources!=null) {
							// The expander is stored in the field before addTracks runs, so a
							// cancel intent or onDestroy can stop it while it works.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author =origPlaylist.author;
								expander.imageUrl = origPlaylist.imageUrl;
								expander.description = origPlaylist.description;
								expander.copyright = origPlaylist.copyright;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist !=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Besides broadcasting, this replaces loadedPlaylist with the expanded
						// playlist, so a later save intent writes the expanded version.
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded; if none is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { //stopSelf was already called in onStartCommand. Take no further action
				
			}
		}
	}
		
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getLoadedPlaylist get this playlist
			// and not an older one.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist!=null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}			
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field is for this instance; the preference copy is what readStatus returns to other
	 * components, even after this service is gone.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(KEY_STATUS, status);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with the one-day limit, a file timestamped two hours ago has age
					// 7,200,000 ≤ 86,400,000 and is FRESH. A timestamp in the future gives a
					// negative age, which counts as STALE.
					if (maxAgeMSecs <=0 || (fileAge>=0 && fileAge <=maxAgeMSecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Success returns here; every rejected argument and every IOException falls
				// through to the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}

	
	/**
	 * Returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * True while a load or an expansion has started and not yet set a final status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status==PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status==PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True while a save or an expansion is in progress, according to the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status==PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

}
