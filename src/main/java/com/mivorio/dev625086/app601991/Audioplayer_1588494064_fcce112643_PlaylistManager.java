/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getPrefix(). Every
 * status change goes through setStatus, which keeps the instance field and a private
 * SharedPreferences entry in step. Because of that, the static queries can read progress from any
 * ContextWrapper without a service instance. A successful load or expand stores its result in the
 * static currentPlaylist, which later expand and save requests read, so those requests need an
 * earlier load or setCurrentPlaylist. Cancel requests act in onStartCommand on the main thread by
 * flagging the loader and expander that the worker thread checks.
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

public class Audioplayer_1588494064_fcce112643_PlaylistManager extends IntentService {

    /*
    ** Constants
     */
    // Action that directs the service to load a playlist
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    // Action that directs the service to expand a playlist
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    // Action that directs the service to cancel
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // Action that directs the service to save a playlist
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    // Name of the shared preferences file that stores the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager";
    // Name of shared preference that stores the status
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Evaluates to 86,400,000 in int arithmetic, well inside int range, and is then widened to
     * long. It is the max age a load uses when its intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_IN_A_DAY = 1 * 24 * 60 * 60 * 1000;
    // Maximum age of a playlist in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Whether the playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Name of the filename to be used as the playlist
    private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    // Status of the playlist manager
    private static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    // Id of the playlist
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
    // Resource IDs of the arrays used to expand a playlist
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /*
    ** Variables
     */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Written true on the main thread by a cancel request and read on the worker thread, hence
	 * volatile. Nothing in this class sets it back, so every later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors.
	 * Loads and expands write it on the worker thread before they broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	// Empty constructor for intent service to call
    public Audioplayer_1588494064_fcce112643_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588494064_fcce112643_PlaylistManager");		
	}


    /*
    ** Methods
     */

    /**
     * Return the intent that is used to load a playlist from file.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588494064_fcce112643_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted. An intent without this extra would be limited to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the playlist loaded from the specified file.  If the playlist is not available or is older
     * than the specified maximum age, a null Playlist will be returned.
     */
     private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
		         
        // Create a PlaylistLoader and try and load and parse the file
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        if (loader != null) {
        	try {
                // Age is measured from when loading began, not from when it finished.
                final long startTime = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A cancelled or failed loader gives null without setting a status, so the status
        		// set before the call stays (LOADING when called from onHandleIntent).
        		if (loader.isCancelled() || (loader.hasFailed())) {
        			playlist = null;
        		}  else {
                    // Example with maxAgeMillis of one day: a timestamp 25 hours before startTime
                    // gives 90,000,000 ms, which is more than 86,400,000, so the result is STALE
                    // and null. A timestamp later than startTime gives a negative age and is also
                    // STALE. With maxAgeMillis of 0, neither test runs.
                    final long playlistAge = startTime - loader.timestamp;
                    if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
        			    playlist = null;
        			} else {
        				playlist = loader.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);   		                        	    		
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
        			}
        		}
        	} catch (FileNotFoundException e) {
        		playlist = null;
        		errorStatus = PlaylistStatus.NOT_FOUND;
        	} catch (IOException e) {
        		e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
        		playlist = null;
        	}
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        		
        return playlist;
     }


    static PlaylistStatus getStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =  c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREFERENCE_STATUS))) {
			// The stored string comes from PlaylistStatus.name() in saveStatus, so valueOf maps it
			// back; a string naming no constant would make valueOf throw IllegalArgumentException.
			// A missing key gives UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    

    public static String getPrefix() {
 		// Both the request actions and the broadcast actions are built from this prefix, so a
 		// receiver listens for getPrefix() + "broadcast.PLAYLIST_LOADED", for example.
 		return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.";
	}


    /**
     * Lets other code supply the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }


    private void savePlaylist(final Playlist p, final String filename) {    	
        boolean success = false;
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying the given filename.
        if ((p != null) && (filename != null) && (!"".equals(filename))) {
		    setStatus(PlaylistStatus.SAVING);
		    // The replacement loader wraps the playlist to write. onDestroy leaves it alone while
		    // status is SAVING.
		    loader = new Playlist.PlaylistLoader(p);
		    if (loader != null) {
		    	try {
		    		loader.save(this, filename);
		    		success = true;
		    	} catch (IOException e) {
		    		e.printStackTrace();
                }
		    }
        }
		if (success) {
			setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}			    
	}


    private void setStatus(final PlaylistStatus status) {
		this.status = status;
        // commit writes synchronously, so once this returns, getStatus in any component of the app
        // sees the new value.
        saveStatus(PREFERENCE_STATUS, status);
	}


    private void broadcastSaved(final String filename) {
        // Broadcast to any listeners save complete
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String id) {
        // Broadcast to any listeners that an error occurred
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn from this status which step went wrong, so each caller runs setStatus
        // before broadcastError. The filename and id extras are left out when they are null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


    static boolean isExpanding(final ContextWrapper c) {
    	return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
    	// The preference is read once, so both comparisons test the same value.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }    
   
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// A loader that is still pending or running is cancelled unless a save is in progress, so
    	// a save is not cut short. An active expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
    	if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
        	expander.cancel();
        }    	    	    	    	
		super.onDestroy();
	}


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so a load, an expand and a save
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a null or empty filename moves
                // the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrived mid-load discards the result. A
                // cancelled expander left from an earlier expand in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast to any listeners load complete
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast to any listeners load failed
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through.
                final Playlist active = currentPlaylist;                	
                if (active != null) {
                    final String id = active.id;
                    // Each id defaults to 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException. Callers must therefore supply all
                    // four ids.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist still runs and ends in ERROR_SAVING. An empty filename turns
                    // saving off.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, active.id);
                        return;
                    } else if (active != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes its id and title from the active playlist, and
                            // the metadata below is copied so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(active.id, active.title);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.description = active.description;
                                expander.imageUrl = active.imageUrl;
                                expander.author = active.author;
                                expander.genre = active.genre;
                                expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel takes priority over a finished expansion, so the expanded result is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService that the current playlist has been expanded
                        AudioService.onPlaylistExpanded(expanded);

                        // Broadcast to any listeners expansion complete
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, currentPlaylist is replaced before the broadcast so
                            // receivers see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the playlist if requested
                        if (saveAfterExpanding) {
                            // Runs after the expansion broadcast, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, neither a filename nor an id is sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. If currentPlaylist is
                // null, the status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before queued work
            // reaches onHandleIntent, so a cancel can reach a load or expand that is already
            // running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, after which IntentService handles no further queued
                // intents.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService to queue; if it is reached,
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
