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
 * An {@link IntentService} subclass for handling playlist operations in a
 * background thread. Helper methods for creating the intents used to trigger
 * the operations are available as static methods in this class. Results are
 * reported through local broadcasts.
 */
public class Audioplayer_1588494064_aeae063b0b_PlaylistManager extends IntentService
{
	/** Playlist manager action for loading a playlist in a background thread.
	 * The {@code com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME} extra
	 * should contain the filename of the playlist file from which to
	 * load the playlist
	 */
	public static final String ACTION_LOAD_PLAYLIST_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.action.LOAD";

	/** Id of a playlist file resource */
	public static final String EXTRA_FILES_RES_ID_I = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";

	/** Id of a playlist titles resource */
	public static final String EXTRA_TITLES_RES_ID_I = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";

	/** Id of a playlist description resource */
	public static final String EXTRA_DESCRIPTIONS_RES_ID_I = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Id of a playlist track types resource */
	public static final String EXTRA_TRACK_TYPES_RES_ID_I = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Filename of the playlist file to load from or save to */
	public static final String EXTRA_FILENAME_A = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";

	/** Id for status extra */
	public static final String EXTRA_STATUS_A = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";

	/** Playlist manager action for saving the currently loaded playlist in a
	 * background thread.
	 */
	public static final String ACTION_SAVE_PLAYLIST_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.action.SAVE";

	/** Playlist manager action for expanding the currently loaded playlist in a
	 * background thread.
	 */
	public static final String ACTION_EXPAND_PLAYLIST_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.action.EXPAND";

	/** Playlist manager action for cancelling loading or expanding */
	public static final String ACTION_CANCEL_A = 
			"com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.action.CANCEL";

	/** Indicates that the expanded playlist should be saved to the file given by the filename extra */
	public static final String EXTRA_SAVE_AFTER_EXPANDING_B = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Maximum age in millisecs for a saved cache. If the cache is older than this
	 * value, it will not be loaded. A value that is not positive disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS_L =  
		"com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/** Playlist manager broadcast message that the playlist has been expanded successfully. */
	public static final String BROADCAST_PLAYLIST_EXPANDED_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Playlist manager broadcast message that the playlist has been loaded successfully. */
	public static final String BROADCAST_PLAYLIST_LOADED_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Playlist manager broadcast message that the playlist has not been loaded successfully. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Playlist manager saved playlist action */
	public static final String BROADCAST_PLAYLIST_SAVED_A = 
			"com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Playlist manager error action */
	public static final String BROADCAST_ERROR_A = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.broadcast.ERROR";

	/** Id of the playlist, used in extra for broadcast */
	public static final String EXTRA_PLAYLIST_ID_I = 
			"com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";

	/** Most recently loaded or expanded playlist, kept in a static variable for
	 * access by other components.
	 */
	private static Playlist loadedPlaylist = null;

	/** Loader for loading or saving playlists - defined as a member variable so
	 * that {@link #onDestroy()} and {@link #onStartCommand(Intent, int, int)} can cancel it
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** Builder used to add files to a playlist. Defined as a member variable so
	 * that the {@link #onDestroy()} method has access to it 
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/** Status of this service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Key for the status name in the preferences file shared by putStatusPref and readStatus, so
	 * the static queries see what the worker thread last wrote.
	 */
	private static final String PREF_STATUS_X = "STATUS";

	/** Flag set in onStartCommand to denote that a cancel has been sent to the service */
	private volatile boolean cancelled;

	/** Manager used to send local broadcasts about playlist changes */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audioplayer_1588494064_aeae063b0b_PlaylistManager()
	{
		// IntentService runs onHandleIntent for queued intents one at a time on a worker thread
		// with this name.
		super("Audioplayer_1588494064_aeae063b0b_PlaylistManager");
	}

	/**
	 * Construct intent to schedule loading of the playlist from the file
	 * specified by filename, without a maximum age for the file
	 * @param context - context with which to construct the intent
	 * @param filename - file name from which to load playlist
	 * @return a newly constructed intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD_PLAYLIST_A, null, context,
				Audioplayer_1588494064_aeae063b0b_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME_A, filename);
		/* No age limit for the cached file */
		result.putExtra(EXTRA_MAX_AGE_MILLISECS_L, 0L);
		return result;
	}

	/**
	 * Load playlist from a cached file
	 * @param filename - playlist filename from which to load
	 * @param maxAgeMillis - maximum age in millisecs for a cache. If the cache
	 * is older than this value, it will not be loaded. A value that is not
	 * positive disables the check.
	 * @return loaded playlist if successful, otherwise null
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis)
	{
		Playlist result = null;

		/* Create the loader used to load the playlist from a file */
		playlistFile = new Playlist.PlaylistLoader();
		if ( playlistFile != null )
		{
			try
			{
				// The time is taken before loading, so the time the load itself takes is not
				// counted in the file's age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled or failed load returns null without setting a status here;
				// onHandleIntent decides what to report.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					result = null;
				}
				else
				{
					/* Get age of cache file */
					long ageCacheFile = nowMillis - playlistFile.timestamp;
					/* If maxAgeMillis is 0, don't check */
					if ( (maxAgeMillis > 0) &&
							((ageCacheFile < 0L) ||
							 (ageCacheFile > maxAgeMillis)) )
					{
						/* The cache time is in the future or the cache is too old */
						result = null;
						// Example: now 10,000, timestamp 4,000 gives age 6,000, which is stale for
						// a maximum of 5,000. A timestamp after now gives a negative age, which is
						// also stale.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, separate from other I/O errors, and no stack
				// trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the status of playlist manager from the shared preferences in which
	 * the latest status is stored
	 * @param context - context with which to read the preferences
	 * @return {@link PlaylistStatus} for the most recently reported status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file name as putStatusPref.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS_X))
			{
				String status = prefs.getString(PREF_STATUS_X,
						PlaylistStatus.UNKNOWN.name());
				// The stored string must be a PlaylistStatus constant name, as putStatusPref
				// writes it; any other string makes valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	/**
	 * Getter for action prefix of this service
	 * @return action prefix of this service
	 */
	public static String getActionPrefix()
	{
		// Prefix of the action and broadcast strings only; the extra keys use a different prefix.
		return "com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager.";
	}

	/**
	 * Setter for the currently loaded playlist
	 * @param playlist - playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Save {@code playlist} to the file {@code filename}
	 * @param playlist - playlist to be saved
	 * @param filename - name of file to which to save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// With no playlist, or a null or empty filename, nothing is written, and ERROR_SAVING is
		// broadcast.
		if ((playlist == null) || 
				filename == null ||
				"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel in onStartCommand reaches the saver. onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile == null )
			{
				return;
			}
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the new status
	 * @param status - {@link PlaylistStatus} to set as the current status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every change is persisted at once, so readStatus in other components reflects it.
		putStatusPref(PREF_STATUS_X, this.status);
	}

	/**
	 * Broadcast PLAYLIST_SAVED action with the filename the playlist was saved to
	 * @param filename - filename to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED_A);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME_A, filename);

		// A local broadcast reaches only receivers registered in this app's process.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save status as a shared preference
	 * @param key - key under which to save {@code status}
	 * @param status - {@link PlaylistStatus} to save as a string
	 */
	private void putStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev625086.app601991.Audioplayer_1588494064_aeae063b0b.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if ( prefsEdit != null )
			{
				prefsEdit.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the next step runs on
				// this thread.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Broadcast ERROR action with the current status and, if given, the
	 * filename and playlist id
	 * @param filename - filename for the playlist, or null
	 * @param playlistId - id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR_A);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling, so this extra carries the reason for the error.
		intent.putExtra(EXTRA_STATUS_A, this.status.name());
		if ( filename != null )
		{
			intent.putExtra(EXTRA_FILENAME_A, filename);
		}

		if ( playlistId != null )
		{
			intent.putExtra(EXTRA_PLAYLIST_ID_I, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Accessor for current playlist
	 * @return currently loaded playlist
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Test if playlist manager is busy expanding a playlist
	 * @param context - context with which to query playlist manager
	 * @return true if playlist manager is busy expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * Test if playlist manager is busy loading or expanding a playlist
	 * @param context - context with which to query playlist manager
	 * @return true if playlist manager is busy loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status) );
	}

	/**
	 * Test if playlist manager is busy saving or expanding a playlist
	 * @param context - context with which to query playlist manager
	 * @return true if playlist manager is busy saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ( (PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status) );
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not marked cancelled, so a running save is not
		// interrupted here.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
		    ( playlistFile.isPending() || playlistFile.isRunning() ) )
		{
			playlistFile.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistBuilder != null &&
			( playlistBuilder.isPending() || playlistBuilder.isRunning() ) )
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST_A.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME_A);
				// createLoadIntent always passes 0, so this 24-hour default applies only to
				// intents built elsewhere.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS_L, 24 * 60 * 60 * 1000);

				if ( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					/* Load the playlist */
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);

					/* If a cancel occurred, ignore the result */
					if ( cancelled ||
						 ( playlistFile != null && playlistFile.isCancelled() ) ||
						 ( playlistBuilder != null && playlistBuilder.isCancelled() ) )
					{
						// cancelled is set by onStartCommand on the main thread while this runs on
						// the worker thread; that is why the fields are volatile.
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						/* Broadcast loaded playlist */
						if (playlist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction(
									BROADCAST_PLAYLIST_LOADED_A);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// get the new playlist.
							loadedPlaylist = playlist;
							myIntent.putExtra(EXTRA_FILENAME_A, filename);
							myIntent.putExtra(EXTRA_PLAYLIST_ID_I, playlist.id);
							broadcastManager.sendBroadcast(myIntent);
						}
					}
					else
					{
						Intent myIntent = new Intent();
						myIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED_A);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						myIntent.putExtra(EXTRA_STATUS_A, status.name());
						myIntent.putExtra(EXTRA_FILENAME_A, filename);
						broadcastManager.sendBroadcast(myIntent);
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST_A.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME_A);

				// Always saves the static playlist, i.e. the most recently loaded or expanded one.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_EXPAND_PLAYLIST_A.equals(action))
			{
				/* Set status to expanding */
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once so a later setLoadedPlaylist does not change the playlist being
				// expanded.
				final Playlist playlistToExpand = loadedPlaylist;
				if ( playlistToExpand == null )
				{
					/* No playlist has been loaded that could be expanded */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlistToExpand.id;
					// All four resource ids are needed. A missing extra yields 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_I, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_I, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_I, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_I, 0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME_A);
					// A null filename still allows saveAfterExpand to be true; savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpand = ( ! "".equals(filename) ) &&
							( intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_B,
									false) );

					Playlist expandedPlaylist = null;

					/* If cancelled, the playlist is not expanded */
					if ( cancelled )
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if ( resources == null )
						{
							expandedPlaylist = null;
						}
						else
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks runs.
							playlistBuilder = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.title);
							if ( playlistBuilder != null )
							{
								String[] fileList = resources.getStringArray(filesResId);
								String[] titleList = resources.getStringArray(titlesResId);
								String[] descList = resources.getStringArray(descriptionsResId);
								String[] trackTypeList = resources.getStringArray(trackTypesResId);

								playlistBuilder.description = playlistToExpand.description;

								playlistBuilder.album = playlistToExpand.album;

								playlistBuilder.artist = playlistToExpand.artist;

								playlistBuilder.genre = playlistToExpand.genre;

								expandedPlaylist = 
										playlistBuilder.addTracks(
												fileList,
												titleList,
												descList,
												trackTypeList)
										.build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during addTracks discards the
					// result.
					if ( ( playlistBuilder != null ) &&
							( playlistBuilder.isCancelled() ) ) 
					{
						/* Expanding was cancelled; the result is ignored */
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; loadedPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						/* Broadcast expanded playlist */
						if (expandedPlaylist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED_A);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							myIntent.putExtra(EXTRA_PLAYLIST_ID_I, expandedPlaylist.id);
							broadcastManager.sendBroadcast(myIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if ( saveAfterExpand )
						{
							/* Save expanded playlist to filename */
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_CANCEL_A.equals(action))
			{
				/* Cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_A.equals(action))
			{
				// onStartCommand runs on the main thread at once, rather than queued behind the
				// current intent, so the cancel reaches a load or expand already running.
				cancelled = true;
				/* Stop loader */
				if ( playlistFile != null )
				{
					playlistFile.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( playlistBuilder != null )
				{
					playlistBuilder.cancel();
				}
				// super.onStartCommand still queues this intent; onHandleIntent ignores CANCEL.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
