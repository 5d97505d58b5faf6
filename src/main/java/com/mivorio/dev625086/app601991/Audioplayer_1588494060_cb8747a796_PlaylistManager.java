/*
 * Runs playlist work as a queued background service: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a larger playlist from four string-array resources, and
 * a SAVE intent writes the current playlist to a file. Intents are handled one at a time on a
 * worker thread, while onStartCommand sees a CANCEL request on the main thread and flags the live
 * loader and expander at once. Each step records a PlaylistStatus both in a field and in shared
 * preferences, which the static helpers read back, and reports its outcome through local
 * broadcasts. The loaded or expanded playlist sits in a static field, so EXPAND and SAVE work on
 * whatever a prior LOAD or setCurrentPlaylist left there.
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

public class Audioplayer_1588494060_cb8747a796_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built on this prefix; getActionPrefix hands it to outside
	 * code so receivers can match the broadcasts.
	 */
	private static final String ACTION_PREFIX="com.mivorio.dev625086.app601991.Audioplayer_1588494060_cb8747a796.PlaylistManager.";
	private static final String EXTRA_PREFIX="com.mivorio.dev625086.app601991.PlaylistManager.extra.";
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
	/**
	 * Age limit in milliseconds; zero or less turns the freshness check off.
	 */
	private static final String EXTRA_MAX_AGE=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Status persists in this private preferences file under PREF_STATUS_KEY, so readStatus can
	 * answer from any context even when no service instance is running.
	 */
	private static final String PREF_NAME="com.mivorio.dev625086.app601991.Audioplayer_1588494060_cb8747a796.PlaylistManager";
	private static final String PREF_STATUS_KEY="STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; it stays null until a load or expand succeeds or a caller sets it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The fields below are written on the worker thread and read by onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL request; LOAD and EXPAND check it around their slow
	 * steps.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1588494060_cb8747a796_PlaylistManager() 
	{
		super("Audioplayer_1588494060_cb8747a796_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{// initializes communication mechanism with UI components
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A cancel calls stopSelf while work may still run, so this flags whatever loader and
		// expander are live; a loader in use for saving is left alone so a save is not cut short.
		if (this.status != PlaylistStatus.SAVING && this.store != null) 
		{
			if (this.store.isPending() || this.store.isRunning()) this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning()) this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{// loading a playlist from file
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L*60L*60L*1000L);
			if (filename == null || "".equals(filename)) 
			{// no filename provided -> can't load
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loadPlaylist returns, so a cancel that arrived during loading wins
			// over any result, even a playlist that did load.
			if (this.cancelled || (this.store != null && this.store.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) 
			{// can't load playlist (doesn't exist, stale, I/O error,...)
				// The broadcast carries whatever status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
				final Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_STATUS, this.status.name());
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(doneIntent);
				return;
			}
			final Intent doneIntent = new Intent();
			doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before broadcasting so a receiver that calls getCurrentPlaylist finds the new
			// playlist.
			currentPlaylist = playlist;
			doneIntent.putExtra(EXTRA_FILENAME, filename);
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(doneIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{// expanding playlist 
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist == null)
			{// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts sent after expanding still name the source playlist.
			final String currentPlaylistId = playlist.id;
			Playlist expandedPlaylist = null;
			// Callers must supply all four array resource ids; a missing extra reads as 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false:
			    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (this.cancelled) 
			{// expanding cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else
			{
				final Resources res = this.getResources();
				if (res != null) 
				{// resources object obtained
					// Held in a field so onStartCommand and onDestroy can cancel it while
					// addTracks runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) 
					{// expander created
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.copyright = playlist.copyright;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
						                           .build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand while addTracks() is running.
			if (this.expander != null && this.expander.isCancelled())
			{// expanding cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expandedPlaylist == null) 
			{// can't expand playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the broadcast goes out and before currentPlaylist is
			// replaced.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			final Intent doneIntent = new Intent();
			doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(doneIntent);
			// Saving runs after the EXPANDED broadcast, so listeners get that first and then a
			// separate SAVED or ERROR broadcast.
			if (saveAfterExpanding) 
			{// saving expanded playlist requested
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{// saving playlist
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// SAVE writes whatever currentPlaylist holds; if nothing was loaded, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist,filename);
		}
		else if (ACTION_CANCEL.equals(action)) 
		{// doesn't do anything itself but the cancelled flag set in onStartCommand() will stop loading/expanding
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{// sets the cancelled flag and stops running work on a cancel request
		if (intent != null)
		{
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{// cancel request
				this.cancelled=true;
				if (this.store != null)
				{// stop loading/saving
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{// stop expanding
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The intent is still passed on and queued; a CANCEL reaching onHandleIntent does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{// loads playlist from the given file
		Playlist loadedPlaylist = null;
		// The loader goes into the field so a cancel can mark it while load runs.
		this.store=new Playlist.PlaylistLoader();
		if (this.store != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from when the load started.
				long now=System.currentTimeMillis();
				store.load(this, filename);
			    if (!store.isCancelled() && !store.hasFailed())
			    {// not cancelled or failed
			    	long age = now-store.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds the limit, the status becomes STALE and null is returned. A
					// timestamp ahead of the clock gives a negative age and is also stale unless
					// the check is off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{// file not expired or age check disabled
						loadedPlaylist=store.readPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);
					    // AudioService gets the playlist before onHandleIntent checks for
					    // cancellation and broadcasts.
					    AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{// file expired
						setStatus(PlaylistStatus.STALE);
					}
			    }
			}
			catch (FileNotFoundException e)
			{// file doesn't exist
				loadedPlaylist=null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadedPlaylist=null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{// saves playlist under the given filename
		if (playlist == null || filename == null || "".equals(filename))
		{// no playlist to save or no filename provided
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		    return;
		}
	    setStatus(PlaylistStatus.SAVING);
	    // The new loader wraps the playlist and replaces the field, so a later cancel or onDestroy
	    // acts on this save.
	    this.store=new Playlist.PlaylistLoader(playlist);
	    if (this.store == null) return;
	    try
	    {
	    	store.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
	    }
	    catch (IOException e)
	    {// not able to save playlist
		    e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
	    }
	}
	
	/**
	 * commit writes the preference synchronously, so a readStatus called from another component
	 * right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {// stores new status locally and persistently
		this.status=newStatus;
		saveStatus(PREF_STATUS_KEY, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{// notify listeners that playlist has been saved successfully
		final Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(doneIntent);
	}
	
	/**
	 * The status name always goes with the error; filename and playlist id are added only when
	 * non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{// notify listeners that an error has occured
		final Intent doneIntent = new Intent();
		doneIntent.setAction(BROADCAST_ERROR);
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			doneIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(doneIntent);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{// retrieves playlist status from local shared preferences
		// Stored values come from saveStatus as enum names, so valueOf maps them back; with no
		// stored key the result is UNKNOWN.
		SharedPreferences playlistPrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    if (playlistPrefs != null)
	    {
	    	if (playlistPrefs.contains(PREF_STATUS_KEY))
	    	{
	    		status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{// stores playlist status in local shared preferences
	    SharedPreferences playlistPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	    if (playlistPrefs != null)
	    {
	    	SharedPreferences.Editor spe = playlistPrefs.edit();
	    	if (spe != null) 
	    	{
	    	    spe.putString(key, status.name());
	    	    spe.commit();
	    	}
	    }
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
    static Playlist getCurrentPlaylist()
    {
    	return Audioplayer_1588494060_cb8747a796_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
    	Audioplayer_1588494060_cb8747a796_PlaylistManager.currentPlaylist = newPlaylist;
    }
    
    static Intent createLoadIntent(Context appContext, String filename)
    {// allow UI components to create an intent to load an unexpanded playlist
    	// The intent names this service directly, so startService queues it for onHandleIntent as
    	// a LOAD.
    	final Intent intent = new Intent(ACTION_LOAD, null, appContext, Audioplayer_1588494060_cb8747a796_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
    	return intent;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {// tells if playlist is busy being loaded or expanded 
    	final PlaylistStatus status = readStatus(context);
    	// Based on the persisted status, so it works without a reference to a running service.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {// tells if playlist is busy being expanded 
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {// tells if playlist is busy being saved or expanded 
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
