/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step's status is written both to a volatile field and to private SharedPreferences,
 * so the static isLoading-style checks can read it from any context, even while the service is not
 * running. Results go out as LocalBroadcastManager broadcasts; error broadcasts carry the status
 * name, so receivers can tell a cancel from a failure. The static currentPlaylist links the steps:
 * LOAD and EXPAND replace it, while EXPAND and SAVE read it. CANCEL is handled in onStartCommand
 * on the main thread, which sets flags that the worker checks after loading or expanding.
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

public class Audioplayer_1588494064_85682ed864_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name begins with this prefix; getActionPrefix exposes it so other
	 * classes can build the same strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager.";
	
	/**
	 * Preference file holding only the STATUS key, shared by saveStatus and readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_85682ed864.PlaylistManager";
	
	
	static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	private static final String STATUS = "STATUS";
	
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Store and expander are created on the worker but may be cancelled from the main thread, so
	 * both are volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL; the LOAD and EXPAND paths check it.
	 */
	private volatile boolean cancelled;
	
	
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Static, so it outlives each service instance and can be read between intents.
	 */
	private static Playlist currentPlaylist; 
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	
	/**
	 * EXPANDING counts as loading, because a loaded playlist is not complete until it has been
	 * expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
        Intent intent = new Intent(ctx,
        		Audioplayer_1588494064_85682ed864_PlaylistManager.class);
        
        intent.setAction(ACTION_LOAD);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
	}
	
	
	/**
	 * The broadcast carries the current status field, so callers must run setStatus with the error
	 * status first; null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
        
        Intent intent = new Intent();
        
        intent.setAction(ERROR);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        
        // Uses commit, which writes synchronously; this blocks the worker thread, not the UI.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
        
        	final SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * The field is updated first so that a broadcast sent right after carries the same status the
	 * preferences hold.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(STATUS, status);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
        
        Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_SAVED);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus constant,
	 * since valueOf rejects unknown names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final String defaultStatus = PlaylistStatus.UNKNOWN.name();
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	if (prefs.contains(STATUS)) {
        		status = PlaylistStatus.valueOf(prefs.getString(STATUS, defaultStatus));
        	}
        }
        
        return status;
	}
	
	
	//Default constructor
	public Audioplayer_1588494064_85682ed864_PlaylistManager() {
		super("Audioplayer_1588494064_85682ed864_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this, so they can only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A running or pending loader is marked cancelled, unless a save is in progress, so that a
		// write is allowed to finish; a live expander is always cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isRunning() || store.isPending() ) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
	        // Handled here on the main thread because onHandleIntent would only reach this intent
	        // after the running job ends; the flags are then seen by the worker.
	        if (ACTION_CANCEL.equals(action)) {
	        	
	        	cancelled = true;
	        	
	        	if (store != null) {
	        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //stop loader
	        	}
	        	
	        	if (expander != null) {
	        		expander.cancel(); //stop expander
	        	}
	        	
	        	stopSelf();
	        }
		}

		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
		    final String action = intent.getAction();
		    
		    if (ACTION_LOAD.equals(action)) {
		        
		        setStatus(PlaylistStatus.LOADING);
		        
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        
		        // Without the extra, the age limit is 86,400,000 ms (24 hours).
		        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); // default is 24 hours
		        
		        // An empty or missing filename fails at once and never creates a loader.
		        if (filename == null || "".equals(filename)) {
		        	
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	
		        	broadcastError(filename, null);
		        	
		        } else {
		        	
		            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // Cancellation wins even when a playlist was read, so no PLAYLIST_LOADED
		            // follows a cancel.
		            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { //if we're cancelled or if the loader or expander is cancelled
		            	
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	
		            	broadcastError(filename, null);
		            	
		            } else if (playlist == null) { 
		            
		            	// The status tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
		            	// LOADING when the loader reported failure without an exception.
		            	Intent newIntent = new Intent();
		                
		                newIntent.setAction(PLAYLIST_NOT_LOADED);
		                
		                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                
		                newIntent.putExtra(EXTRA_STATUS, status.name());
		                
		                newIntent.putExtra(EXTRA_FILENAME, filename);
		                
		                broadcastManager.sendBroadcast(newIntent);
		                
		            } else {
		            	
		            	if (playlist != null) {
		            		
		            		final Intent newIntent = new Intent();
			                
			                newIntent.setAction(PLAYLIST_LOADED);
			                
			                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                // Set before the broadcast, so receivers calling getCurrentPlaylist
			                // already see the new playlist.
			                currentPlaylist = playlist;
			                
			                newIntent.putExtra(EXTRA_FILENAME, filename);
			                
			                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                
			                broadcastManager.sendBroadcast(newIntent);
		            		
		            	}
		            	
		            }
		        }
		    } else if (ACTION_EXPAND.equals(action)) {
		    
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist playlist = null;
		    	
		    	// Read once into a local, so a setCurrentPlaylist call during expansion cannot
		    	// change the playlist being worked on.
		    	final Playlist shallowPlaylist = currentPlaylist;
		        
		        if (shallowPlaylist == null) {
		        	
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	
		        	broadcastError(null, null);
		        	
		        } else {

		        	final String playlistId = shallowPlaylist.id;
		        	// Each of the four array ids must be present: a missing one becomes 0, which
		        	// getStringArray rejects with Resources.NotFoundException.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	
		        	// A null filename also passes the empty check (for example, null with the flag
		        	// true gives saveAfter true), and savePlaylist then reports ERROR_SAVING.
		        	final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	
		        	// Checked before building anything; it returns early, so the later checks and
		        	// the save are skipped.
		        	if (cancelled) {
		        		
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		
		        		broadcastError(null, shallowPlaylist.id);
		        		
		        		return;
		        		
		        	} else if (shallowPlaylist == null) {
		        		
		        	} else {
		        		
		        		final Resources r = getResources();
		     
		        		if (r != null) {
		        	
				        	// The expander is stored in the field before tracks are added, so
				        	// onStartCommand or onDestroy can cancel it while addTracks runs.
				        	expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
				        	if (expander != null) {
					        	final String[] playlistFiles = r.getStringArray(filesResId);
					        	final String[] trackTitles = r.getStringArray(titlesResId);
					        	final String[] trackDescriptions = r.getStringArray(descriptionsResId);
					        	final String[] trackTypes = r.getStringArray(trackTypesResId);
					        	
					        	expander.author = shallowPlaylist.author;
					        	expander.imageUrl = shallowPlaylist.imageUrl;
					        	expander.description = shallowPlaylist.description;
					        	expander.linkUrl = shallowPlaylist.linkUrl;
					        	playlist = expander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
				        	}
		        		}

		        	}
		        	
		            // Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING
		            // even if build returned a playlist.
		            if (expander != null && expander.isCancelled()) {
		            	
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	
		            	broadcastError(null, playlistId);
		            	
		            } else if (playlist == null) { //Expanding failed
		            	
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	
		            	broadcastError(null, playlistId);
		                
		            } else { //Expanding successful
		            	
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// AudioService receives the expanded playlist.
		            	AudioService.onPlaylistExpanded(playlist); //Tell service that playlist has expanded
		            	
		            	if (playlist != null) {
		            		Intent newIntent = new Intent();
			                
			                newIntent.setAction(PLAYLIST_EXPANDED);
			                
			                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                // The expanded playlist replaces the shallow one, so a later SAVE
			                // writes the full track list.
			                currentPlaylist = playlist;
			                
			                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                
			                broadcastManager.sendBroadcast(newIntent);
		            	
		            	}
		            	
		            	
		            	if (saveAfter) { //User requested playlist to be saved after expanding, so save it
		            		
		            		// Runs in the same worker pass, so status moves from EXPANDED to
		            		// SAVING and then to SAVED or ERROR_SAVING.
		            		savePlaylist(playlist, filename);
		            		
		            	}
		            }
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		    	
		    	setStatus(PlaylistStatus.SAVING);
		    	
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	
		        // Saves whatever playlist is current, expanded or not; a null one leads to
		        // ERROR_SAVING.
		        final Playlist shallowPlaylist = currentPlaylist;
		    	
		    	savePlaylist(shallowPlaylist, filename);
		        
		    } else if (ACTION_CANCEL.equals(action)) { 
		    	
		    	//This action handled in onStartCommand so that the service can stop itself
		    	
		    }
		}

	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Any missing input gives ERROR_SAVING with no loader created.
		if (playlist == null || filename == null || "".equals(filename)) {
        	
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	
        	broadcastError(filename, null);
        	
        } else {
        
        	// Set again because the expand path arrives here with EXPANDED; SAVING makes onDestroy
        	// leave the store running.
        	setStatus(PlaylistStatus.SAVING);
        	
			// Kept in the shared field so the CANCEL path can reach it during the save.
			store = new Playlist.PlaylistLoader(playlist);
        
		    if (store != null) { //Save playlist
		        
		        try {
		    		
		        	store.save(this, filename);
		        	
		        	setStatus(PlaylistStatus.SAVED);
		        	
		        	broadcastPlaylistSaved(filename);
		        	
		        } catch (IOException e) { //Saving failed
		        
		        	e.printStackTrace();
		        	
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	
		        	broadcastError(filename, null);
		    	
		        } 
		        
		    }
        }
		
		
	}
	
	/**
	 * Returns null unless the file loads without cancel or failure and is no older than
	 * maxAgeMillis; each outcome leaves its reason in status, and AudioService is told only about
	 * a fresh playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist pl = null;
		
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
	        
	        try {
	        	
	            // Captured before load, so the time spent loading is not counted in the playlist's
	            // age.
	            final long now = System.currentTimeMillis();
	            
	            store.load(this, filename);
	            
	            // If the loader was cancelled or failed, pl stays null and status is left as is
	            // for the caller to inspect.
	            if (!store.isCancelled() && !store.hasFailed()) {
	                // This is the age, now minus the stored timestamp, despite the name.
	                final long timestamp = now - store.timestamp;
	                
	                // Example: with maxAge 86,400,000 and timestamp 90,000,000 ms before now, the
	                // age is too large, so the result is STALE. A negative age, meaning timestamp
	                // is later than now, is also STALE.
	                if (maxAgeMillis > 0 && (timestamp < 0 || timestamp > maxAgeMillis)) {
	                	
	                	setStatus(PlaylistStatus.STALE);
	                	
	                	return pl; //Skip to end
	                } else {
	                    // The playlist is read only after the age check passes, so a stale file is
	                    // never parsed.
	                    pl = store.readPlaylist(this);
	                    
	                	setStatus(PlaylistStatus.FRESH);
	                    
	                    AudioService.onPlaylistLoaded(pl); //Tell service that a playlist has loaded
	                }
	            }
	            
	        } catch (FileNotFoundException e) {
	        	
	            // This catch must come before IOException, since FileNotFoundException is its
	            // subclass and would otherwise be unreachable.
	            setStatus(PlaylistStatus.NOT_FOUND);
	            
	        } catch (IOException e) {
	        	
	        	e.printStackTrace();
	        	
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	            
	        } 
	        
	    } 
		
		return pl;
	}
}
