/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers can check progress from any component by
 * reading preferences. A loaded or expanded playlist is kept in a static slot that the expand and
 * save actions read back, so those actions need a playlist loaded or expanded earlier. Cancel
 * requests are handled in onStartCommand, ahead of the queued work, by flagging the service and
 * the active loader or expander.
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

public class Audioplayer_1588494064_7ff99e8ed2_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with PREFS_NAME plus a dot, which is what
   * getActionPrefix returns; the extra keys use a shorter prefix.
   */
  private static final String ACTION_POSTFIX_LOAD = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.LOAD";
  private static final String ACTION_POSTFIX_SAVE = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.SAVE";
  private static final String ACTION_POSTFIX_CANCEL = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.CANCEL";
  private static final String ACTION_POSTFIX_EXPAND = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.EXPAND";
  private static final String ACTION_POSTFIX_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_POSTFIX_NOT_LOADED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_POSTFIX_SAVED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_POSTFIX_EXPANDED = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_POSTFIX_ERROR = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Also the shared preferences file name, under which only the PREF_STATUS key is written.
   */
  private static final String PREFS_NAME = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  // one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  
  /**
   * Static, so it outlives each service instance and is shared with every caller in the process;
   * within this class it is replaced only when a load or expand result is broadcast.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the service's worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Used for both loading and saving: savePlaylist replaces it, so after a save it holds the
   * saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Passing 0 as the max age disables the age check in loadPlaylist, so the file is accepted
   * however old it is; without the extra, the one-day default would apply.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_POSTFIX_LOAD, null, context, Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    
    return intent;
  }


  public static String getActionPrefix() {
    return PREFS_NAME + ".";
  }



  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the stored copy rather than the field, so it works from any context and after the
   * service is gone; a missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // try to get the stored status to return
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  public Audioplayer_1588494064_7ff99e8ed2_PlaylistManager() {
    super("Audioplayer_1588494064_7ff99e8ed2_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // hold a reference to a local broadcast manager
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader field also carries a save in progress, so it is left alone while SAVING to keep a
   * running save from being marked cancelled; the expander is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    // cancel the loader
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // cancel the expander
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * A null intent or an unknown action does nothing. Each branch sets its status before any work,
   * so readStatus reports LOADING, EXPANDING or SAVING while it runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if (ACTION_POSTFIX_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day; a value of 0 or less means no age limit.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        
        if ((filename != null) && !"".equals(filename)) {
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

          // Any result is reported only if no cancel arrived, the loader is not cancelled and no
          // expander was cancelled. Otherwise it is reported as CANCELLED_LOADING.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            if (newPlaylist != null) {
              if (newPlaylist != null){
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_POSTFIX_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // sees the new playlist.
                setCurrentPlaylist(newPlaylist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              // Reached when loadPlaylist returned null; EXTRA_STATUS carries the status it left,
              // such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
              // reported failure without throwing.
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_POSTFIX_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          // A null or empty filename ends here, without any load attempt.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_POSTFIX_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist current = getCurrentPlaylist();
        String playlistId = null;
        Playlist newPlaylist = null;
        boolean saveAfterExpanding = false;
        String filename = null;
        
        if (current != null) {
          playlistId = current.id;
          
          // Each id falls back to 0 when its extra is absent; getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty check, so with the save flag set savePlaylist still
          // runs and reports ERROR_SAVING because it rejects a null name.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // The flag was set by onStartCommand if a cancel arrived before this intent was taken
          // from the queue; returning early skips any expansion.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null){
            final Resources resources = getResources();
            
            if (resources != null) {
               // The new expander takes the current playlist's id, title, link, description,
               // folder and items, then adds the tracks from the four resource arrays and builds a
               // new playlist.
               expander = new Playlist.PlaylistExpander(current.id, current.title);
              
              if (expander != null) {
                final String files[] = resources.getStringArray(filesResId);
                final String titles[] = resources.getStringArray(titlesResId);
                final String descriptions[] = resources.getStringArray(descriptionsResId);
                final String types[] = resources.getStringArray(typesResId);
                expander.linkUrl = current.linkUrl;
                expander.description = current.description;
                expander.folder = current.folder;
                expander.items = current.items;
                newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          
          // Checked after build because a cancel from onStartCommand can flag the expander while
          // addTracks runs; a cancelled expansion is reported as an error even when a playlist was
          // built.
          if ((this.expander != null) && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (newPlaylist != null) {
              // The audio service hears of the new playlist before the broadcast, and a requested
              // save starts only after the broadcast has been sent.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null){
                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_POSTFIX_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                setCurrentPlaylist(newPlaylist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          // No current playlist exists, so no id can go into the error broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_POSTFIX_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever getCurrentPlaylist holds; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_POSTFIX_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
        
      }
    }
  }
  
  /**
   * super.onStartCommand is what queues intents for the worker thread, so handling cancel here
   * acts at once, even while an earlier intent is still being processed. The cancel intent is
   * still passed on, and onHandleIntent ignores it; stopSelf leads to onDestroy, which cancels
   * whatever is still running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_POSTFIX_CANCEL.equals(action)) {
           cancelled = true;
           if ((loader != null)) {
              loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           if (expander != null) {
              expander.cancel();
           }
           stopSelf();
        }
     }
     return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the load succeeded, was not cancelled and the file is fresh
   * enough; other outcomes return null with the status telling why. Age is the time taken before
   * load minus the loader's timestamp: with now 1,000 and timestamp 400, age is 600 and passes a
   * one-day limit, while a timestamp later than now gives a negative age and counts as STALE
   * unless maxAge is 0 or less.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist newPlaylist = null;
    loader = new Playlist.PlaylistLoader();

    try {
      if (loader != null) {
         long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.hasFailed() && !loader.isCancelled()) {
        	long age = now - loader.timestamp;
          if ((maxAge <= 0l) || ((age >= 0l) && (age <= maxAge))) {
            newPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified as soon as the playlist is read, ahead of the loaded
            // broadcast sent by onHandleIntent.
            AudioService.onPlaylistLoaded(newPlaylist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
    }
    catch (FileNotFoundException x) {
      // FileNotFoundException is a subclass of IOException and is caught first, so a missing file
      // gives NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException x) {
      x.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return newPlaylist;
  }

  /**
   * Only the success path returns early; a null playlist, a null or empty filename or an
   * IOException from save all fall through to ERROR_SAVING and an error broadcast naming the file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (!((playlist == null) || (filename == null) || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;

      try {
        if (loader != null) {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
      }
      catch (IOException x) {
        x.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename) {
		// broadcast the fact that the playlist has been saved
  	final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_POSTFIX_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

  	broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * commit writes synchronously, so the stored status is already visible to readStatus when
   * setStatus returns and the next broadcast goes out.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Every status change goes through here, so the field and the stored copy stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  /**
   * Receivers learn the cause from EXTRA_STATUS, which is why each caller sets the status first;
   * filename and playlist id are added only when not null.
   */
  private void broadcastError(String sourceFile, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(ACTION_POSTFIX_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (sourceFile != null) {
      broadcast.putExtra(EXTRA_FILENAME, sourceFile);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

}
