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

/*
 *  A service for loading, expanding or saving a playlist in the background.
 */

public class Audioplayer_1588494064_6f5b79d18d_PlaylistManager extends IntentService {

	/** Broadcaster for informing other components about the outcome of actions. */
	private LocalBroadcastManager mBroadcaster = null;	
	
	/** Loader used for loading and saving the playlist. */
	private volatile Playlist.PlaylistLoader mLoader = null;
	
	/** Expander used for expanding a playlist. */
	private volatile Playlist.PlaylistExpander mExpander = null;	

	/** Set when cancellation has been requested. */
	private volatile boolean mCancelled = false;

	/** Playlist shared with other components in the same process. */
	private static Playlist sSharedPlaylist = null;

	/** Last status set by this service. */
	private volatile PlaylistStatus mLastStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name is passed to IntentService as the name of its worker thread.
	 */
	public Audioplayer_1588494064_6f5b79d18d_PlaylistManager() {
		super("Audioplayer_1588494064_6f5b79d18d_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist read the file however old it is, skipping the staleness
	 * check.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent result = new Intent(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.LOAD",
				null,
				context,
				Audioplayer_1588494064_6f5b79d18d_PlaylistManager.class);
		
		result.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", path);
		result.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or with an error. Status is set in each of these cases except the last two, which
	 * leave it at LOADING.
	 */
	private Playlist loadPlaylist(String path, long minLoadTimeMillis) {
		Playlist result = null;
		mLoader = new Playlist.PlaylistLoader();
		
		if (null != mLoader) {		
			try {
				// Taken before open so that the age is measured from the start of the request.
				long startLoadTimeUpdateMillis = System.currentTimeMillis();					
				mLoader.load(this, path);
				
				if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
					// Age of the file in ms. A negative value means a modification time in the
					// future. For example, start 10,000 and timestamp 4,000 give age 6,000,
					// which loads only if the max age is at least 6,000.
					long lastModifiedMillis = startLoadTimeUpdateMillis - mLoader.timestamp;

					// Don't load from local files which are either in the future or older than the requested age
					if (minLoadTimeMillis <= 0L || (lastModifiedMillis >= 0L && lastModifiedMillis <= minLoadTimeMillis)) {
						result = mLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// Too old or appears to be in future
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
		
		return result;
	}
	
	/** Set the shared playlist. */
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}

	/** Accessor for the shared playlist. */
	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, or a null or empty path, goes straight to ERROR_SAVING and the error
		// report below.
		if (null!= playlist && null != path && !"".equals(path)) {

			// Status busy saving
			setStatus(PlaylistStatus.SAVING);	

			mLoader = new Playlist.PlaylistLoader(playlist);

			if (null == mLoader) {
				return;
			}
			try {
				mLoader.save(this, path);										

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(path);
				// Returning here skips the error report. An IOException falls through to it.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		// Status error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	// Set the status of the service
	private void setStatus(PlaylistStatus status) {
		// The status goes to preferences so other components can read it through getStatus without
		// holding this instance.
		mLastStatus = status;
		storeStatus("STATUS", status);
	}

	// Store the status in the shared preferences
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following report
				// is sent.
				editor.commit();
			}
		}
	}
	
	// Broadcast error notification using path (input)
	private void broadcastError(String path, String playlistId) {
		// The STATUS extra carries mLastStatus, so callers must call setStatus before this.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", mLastStatus.name());

		if (null != path) {
			intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", path);
		}

		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		mBroadcaster.sendBroadcast(intent);		
	}

	// Broadcast success notification using path (input)
	private void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", path);
        mBroadcaster.sendBroadcast(intent);		
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager";
	}

	// Get the playlist status
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		PlaylistStatus playlistStatus = null;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			if (null != playlistStatus) {
				result = playlistStatus;
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == getStatus(cw);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	/** Initialize broadcaster  */
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = LocalBroadcastManager.getInstance(this);        
    }
    
    /** Cancel running loads and expansions on destruction;
     *  a running save is left to finish.
     */
    @Override
    public void onDestroy() {
		if (mLastStatus != PlaylistStatus.SAVING) {
			if (null != mLoader) {			
				if (mLoader.isPending() || mLoader.isRunning()) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != mExpander) {
			if (mExpander.isRunning() || mExpander.isPending()) {
				mExpander.cancel();
			}
		}
    	
    	super.onDestroy();
    }

    /** Deal with the actions on the worker thread */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (null != intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
				// When the extra is missing the max age defaults to 86,400,000 ms (24 h).
				// createLoadIntent always sends 0.
				final long minLoadTimeMillis = intent.getLongExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (null == path || "".equals(path)) {
					// Status error loading using path
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}

				Playlist playlist = loadPlaylist(path, minLoadTimeMillis);
				// A cancel flag on the service, the loader or the expander all end the same way:
				// CANCELLED_LOADING.
				if (!mCancelled) {
					if (null == mLoader || !mLoader.isCancelled()) {
						if (null == mExpander || !mExpander.isCancelled()) {						
							if (null != playlist) {
								broadcastPlaylistLoaded(playlist, path);
							}
							else {
								// A null playlist covers stale, missing and failed loads. The
								// receiver reads the reason from the STATUS extra.
								broadcastPlaylistNotLoaded(path);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(path, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
				}
			}
			else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.EXPAND".equals(action)) {

				// Status busy expanding
				setStatus(PlaylistStatus.EXPANDING);

				// The static is read once, so a later setSharedPlaylist does not change the source
				// in the middle of an expansion.
				Playlist source = sSharedPlaylist;					// Local copy of the shared playlist
				if (null == source) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = source.id;

				// Resource ids of the arrays used for expansion of playlist
				final int filesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String path = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");
				// Saving is turned off only for an empty path. A null path with the save flag
				// reaches savePlaylist and reports ERROR_SAVING.
				final boolean autoSave = "".equals(path) ? false : intent.getBooleanExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				else if (null != source) {
					Resources r = getResources();
					if (null != r) {
						mExpander = new Playlist.PlaylistExpander(source.id, source.title);
						
						// Expand if expander is not null
						if (null != mExpander) {
							String files[] = r.getStringArray(filesResId);
							String titles[] = r.getStringArray(titlesResId);
							String descriptions[] = r.getStringArray(descriptionsResId);
							String trackTypes[] = r.getStringArray(trackTypesResId);

							// Copy properties from the source playlist
							mExpander.artist = source.artist;
							mExpander.imageUrl = source.imageUrl;
							mExpander.album = source.album;
							mExpander.description = source.description;							

							// Store the expanded playlist
							expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}					
				}

				// Checked after expand, so a cancel that arrives during expansion discards even a
				// built playlist.
				if (null != mExpander && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Then broadcast expanded playlist id
					if (null != expandedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store the playlist in this service so that it can be retrieved in the same process
						setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						mBroadcaster.sendBroadcast(broadcastIntent);
					}				

					// Saving happens after the expanded report. A save failure adds a separate
					// error report.
					if (autoSave) {
						savePlaylist(expandedPlaylist, path);	// Save the playlist to the provided path
					}
				}
				else {
					// Status error expanding using source playlist id
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.SAVE".equals(action)) {
				// Status busy saving
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = getSharedPlaylist();
				final String path = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, path);
			}
			else
				if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.CANCEL".equals(action)) {
				// Currently all cancellations are handled by onStartCommand
			}
		}
	}

	// Broadcast playlist loaded notification and store the playlist:
	// the intent contains id and optional path used to load it
	private void broadcastPlaylistLoaded(Playlist playlist, String path) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);	

			// Set in process location
			setSharedPlaylist(playlist);
			if (null != path) {
				intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", path);
			}
			intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			mBroadcaster.sendBroadcast(intent);
		}
	}

	// Broadcast playlist not loaded notification: sent when
	// the playlist could not be loaded
	private void broadcastPlaylistNotLoaded(String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", mLastStatus.name());
		intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", path);
		mBroadcaster.sendBroadcast(intent);
	}	
	

	/** Handles cancellation as soon as the request arrives, before queued
	 *  intents reach onHandleIntent.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued. The volatile fields let the
		// worker see the cancel while it is in the middle of a job.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_6f5b79d18d.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing shown clears this flag. Later LOAD and EXPAND requests handled by this
				// instance report as cancelled.
				mCancelled = true;
				if (null != mLoader) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != mExpander) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}		
		// CANCEL is still passed on and queued. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
