/*
 * Runs playlist work off the main thread as an IntentService: load reads a playlist file, expand
 * builds a larger playlist from string-array resources, and save writes the current playlist back
 * to a file. The work centres on the static sCurrentPlaylist, which a successful load or expand
 * replaces and which expand and save read. Status changes go only through setStatus, which keeps
 * mStatus and also persists it, so readStatus and its predicates can report progress from
 * anywhere. Results leave as local broadcasts. Cancellation arrives through onStartCommand on the
 * main thread and sets flags that the worker checks after each blocking step.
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

public class Audioplayer_1588494064_6fd20cb564_PlaylistManager extends IntentService {


    /**
     * Not final, so every action and broadcast name built from it is a runtime concatenation
     * evaluated once during class initialization, in textual order; being declared first
     * guarantees it is set before ACTION_SAVE and the others further down are computed.
     */
    private static String sActionPrefix = "com.mivorio.dev625086.app601991.Audioplayer_1588494064_6fd20cb564.PlaylistManager.";

    public static String getActionPrefix() {
        return sActionPrefix;
    }

    public static final String ACTION_LOAD =
            sActionPrefix + "action.LOAD";
    /**
     * Extra keys use a shorter literal prefix than the actions and do not follow sActionPrefix.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if the extra is
     * missing, onHandleIntent uses one day instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared across the process through getCurrentPlaylist and setCurrentPlaylist; the worker
     * thread replaces it on a successful load or expand.
     */
    private static Playlist sCurrentPlaylist;

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean mIsCanceled;
    /**
     * Volatile because the worker thread creates the expander and loader while the main thread
     * cancels them, so each side must see the other's latest instance.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    private LocalBroadcastManager mBroadcastManager;
    private volatile Playlist.PlaylistLoader mPlaylistLoader;

    public Audioplayer_1588494064_6fd20cb564_PlaylistManager() {
        super("Audioplayer_1588494064_6fd20cb564_PlaylistManager");
    }

    /**
     * Max age 0 disables the age check, so a load started from this intent accepts the file
     * however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588494064_6fd20cb564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494064_6fd20cb564.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Each predicate reads the persisted status again, so it reflects the last setStatus call even
     * when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs; onCreate precedes every onHandleIntent
        // call, so the worker can rely on it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, since savePlaylist also stores its loader in
        // mPlaylistLoader; an expander is cancelled whatever the status.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistLoader != null &&
                    (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a bad request still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // With a null filename, broadcastError leaves out the filename extra, so receivers
                // get only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Blocks until the file is read; loadPlaylist itself sets STALE, FRESH,
                    // NOT_FOUND or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a loaded playlist is still discarded if
                    // any cancel flag was raised in the meantime, even though loadPlaylist may
                    // already have passed it to AudioService.
                    if (mIsCanceled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS", mStatus
                                .name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(sActionPrefix + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new playlist.
                        sCurrentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID", playlist
                                .id);
                        mBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sCurrentPlaylist;
                // Expanding needs a playlist that was loaded or set earlier; without one, no
                // playlist id can go into the error.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // A missing extra reads as 0, so the caller must supply all four array resource
                // ids for getStringArray to resolve them.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = true;
                // An empty filename always suppresses saving; a null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before expansion starts stops here, before any resources
                // are read.
                if (mIsCanceled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before tracks are added, so a cancel
                        // from onStartCommand can reach it while addTracks and build run.
                        mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (mExpander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            mExpander.description = playlist.description;
                            mExpander.album = playlist.album;
                            mExpander.artist = playlist.artist;
                            mExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = mExpander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during addTracks or build drops the result and leaves sCurrentPlaylist
                // unchanged.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before sCurrentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(sActionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast has been sent, so the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sCurrentPlaylist holds now; savePlaylist reports ERROR_SAVING if
                // it is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request before the intent is queued, so a cancel
        // takes effect while an earlier intent is still being handled; the cancel intent itself is
        // still queued by the super call and ignored by onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mIsCanceled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();

                mPlaylistLoader.load(this, filename);

                // A loader that was cancelled or failed without throwing returns null and leaves
                // the status unchanged.
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
                    long playlistAge = now - mPlaylistLoader.timestamp;
                    // Example: with a one-day limit of 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the limit, so the status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = mPlaylistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    private static final String ACTION_SAVE =
            sActionPrefix + "action.SAVE";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL =
            sActionPrefix + "action.CANCEL";

    public static final String ACTION_EXPAND =
            sActionPrefix + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Must match the literal key that readStatus checks.
     */
    private static final String KEY_STATUS = "STATUS";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_SAVED =
            sActionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            sActionPrefix + "broadcast.ERROR";

    /**
     * Uses the same preferences file name that readStatus opens; commit writes synchronously, so a
     * readStatus call right afterwards sees the new value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev625086.app601991.Audioplayer_1588494064_6fd20cb564.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeStatusPref(KEY_STATUS, mStatus);
    }

    /**
     * Replaces mPlaylistLoader with a loader wrapping this playlist, so a later cancel or
     * onDestroy acts on the save rather than on an earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached, but filename and playlist id only when they are non-null, so
     * receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }
}
