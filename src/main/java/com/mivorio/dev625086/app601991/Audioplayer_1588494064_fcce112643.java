/*
 * Shows a playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators, and per-track context actions: track info, share, set as ringtone, notification or
 * alarm sound, and cache downloads. Playback runs in AudioService and cache state lives in
 * AudioCacheService; onStart binds to both and registers three local broadcast receivers, and
 * onStop undoes all of it. The playlist comes either from the playlist manager service, which
 * loads, expands or saves it and reports back by broadcast, or is built straight from resource
 * arrays in onCreate. Shuffle and repeat modes are kept in shared preferences and copied into both
 * this activity's playlist and the service's copy. Track info uses managed dialogs:
 * onPrepareDialog starts a metadata task, and showTrackInfo posts the result dialog back on the
 * main thread.
 */
package com.mivorio.dev625086.app601991;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's listener for row taps and
 * context menus, so the adapter is constructed with this activity three times over.
 */
public class Audioplayer_1588494064_fcce112643 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent
     * screen keyed "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a real background colour, which is then painted
     * behind the music controls.
     */
    private int toolbarColor;

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each AudioService broadcast that matches the filter
            // built in onStart; the action string picks the branch.
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is bound and playing this activity's own
            // playlist, so playback started from another list never changes this screen's title,
            // seek bar or buttons.
            if (!isPlayingPlaylist()) {
                return;
            }

            if (Audioplayer_1588494064_fcce112643.this.BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to be the exact name of a PlaybackState constant;
                // an unknown name throws IllegalArgumentException and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                // Preparing shows the new title and resets progress to zero; Playing pulls
                // everything from the service through updateControls; Paused shows the play button
                // and starts blinking the time; Stopped resets progress and clears the title.
                switch (newState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinker; every other branch
                        // calls showTimeView, which stops it and makes the time visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop drops the cached seekBar reference, so a Stopped broadcast that
                        // arrives first after a restart looks the view up again instead of
                        // skipping the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeView();
                        // The title is blanked only if it shows real track text; the "no track"
                        // placeholder is left in place so it is not replaced by an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows so the per-row play indicators match the new
                // state; recyclerView is set in onCreate and is assumed to exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (Audioplayer_1588494064_fcce112643.this.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar maximum, which
                    // updateControls sets from getDuration; a missing extra counts as 0 and shows
                    // "0:00".
                    int newPosition = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if (Audioplayer_1588494064_fcce112643.this.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the "no track" string. A non-empty text that
                // arrives while the service is Stopped and a real title is already shown becomes
                // "" instead, matching how the Stopped branch above clears the title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }

                setTrackTitle(newText);
            } else if (Audioplayer_1588494064_fcce112643.this.BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (Audioplayer_1588494064_fcce112643.this.BROADCAST_ERROR.equals(action)) {
                // A missing message leaves the title as it was; otherwise the error text takes the
                // title's place until the next state or text broadcast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // read the finished list from the manager's static current-playlist slot rather than
            // from the intent.
            String action = intent.getAction();
            if (Audioplayer_1588494064_fcce112643.this.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the same one this activity showed, which means the service may be moved
                // onto the freshly loaded instance.
                boolean newPlaylistLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the loaded list takes the modes now in
                // force, taken from preferences first, instead of those stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager hands the playlist over through this static getter; a null result
                // means nothing usable was loaded and the current list is left untouched.
                Playlist list = Audioplayer_1588494064_fcce112643_PlaylistManager.getCurrentPlaylist();

                if (list == null) {
                    return;
                }

                playlist = list;
                playlist.repeatMode = savedRepeatMode;
                playlist.shuffleMode = savedShuffleMode;
                // mergePlaylist carries the service's current track into the new list and hands it
                // to the service; updateList then shows it and may autoplay a requested track.
                mergePlaylist(playlist);
                updateList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // Saving right after a load writes the list back with the modes just applied,
                // through the manager's static slot and PLAYLIST_JSON.
                savePlaylist();

                // Keep the audio service on this activity's playlist
                if (newPlaylistLoaded) {
                    // Repeats the hand-over for the case where mergePlaylist returned early, and
                    // resets the start position so playback begins from the top of a track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                // Update SeekBar, which may have been only partly initialized if we didn't have
                // a playlist at the time
                updateControls();

                // Update button states if we inherited a paused playlist.
                if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinker != null) {
                    // A paused session inherited from the service should look paused, so the time
                    // starts blinking as it does when a Paused broadcast arrives.
                    blinker.start();
                }
            } else if (Audioplayer_1588494064_fcce112643.this.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Playlist could not be loaded, and needs to be re-created (expanded)
                expandPlaylist();
            } else if (Audioplayer_1588494064_fcce112643.this.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as the load branch but without an early return and without saving;
                // the manager was asked by expandPlaylist to save on its own after expanding.
                boolean newPlaylistLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist list = Audioplayer_1588494064_fcce112643_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (newPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress is hidden whether or not a list came back, so a failed
                // hand-over still ends the spinner.
                hideRefreshAction();
            } else if (Audioplayer_1588494064_fcce112643.this.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do here
            } else if (Audioplayer_1588494064_fcce112643.this.PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // has a visible effect, stopping the refresh progress that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audioplayer_1588494064_fcce112643.this.RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (Audioplayer_1588494064_fcce112643.this.RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records for every track with the files on disk and
     * with the service's play state, then redraws the list if any record changed. The activity
     * field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Holds the owning activity; all cache, playlist and service access inside the task goes
         * through this reference.
         */
        Audioplayer_1588494064_fcce112643 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cannot meet null here.
            Boolean needsRefresh = (Boolean)result;

            // AsyncTask calls onCancelled rather than onPostExecute after a cancel; this check
            // adds a second guard for tasks cancelled by onStop.
            if (!isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] array) {
            boolean needsRefresh = false;

            // Nothing happens until both the playlist and the bound cache service are there; the
            // cache service connection starts this task, so the playlist may still be loading on
            // that first pass.
            if (activity.playlist != null && activity.cacheService != null) {
                // Sampled once per pass; items checked later in the loop use this value even if the
                // network state changes meanwhile.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound, the pass also fixes play-state indicators; without
                // it, the else branch only repairs downloaded flags.
                if (activity.audioService != null) {
                    // playingPlaylist is fixed once per pass, so a track change made by the
                    // service during the loop is picked up only on the next pass.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead;
                    // isCurrent is acted on only together with playingPlaylist, so no row of this
                    // list is marked current then.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step so onStop can end a long pass
                    // early; count is read once, so the playlist is expected not to shrink during
                    // the pass.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // isCurrent compares track identity, not index, so the right row is
                            // found even after shuffling.
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Tracks without a cache record are skipped for file checks but can
                            // still reach the play-state fix below.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Drop the pinned flag or downloaded state when the cached file is gone
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file has vanished loses the
                                    // flag, so the row stops showing an offline copy.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    needsRefresh = true;
                                }

                                // cacheState is read from cacheItem as fetched above, before the
                                // repair calls just made on the service.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Queued tracks start downloading only while the network
                                        // state allowed it at the start of the pass, and never for
                                        // live streams or items that report they cannot be cached.
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    // Items that are no longer playing are set back to STOPPED
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    // For example, a row left as PLAYING from an earlier track,
                                    // while the service has moved on, is set to STOPPED here.
                                    needsRefresh = true;
                                }
                            }

                            // For the service's current track the row state is taken from the live
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrent) {
                                // Fix track indicator state
                                CacheItem.CacheState playState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, for
                                    // example stopped or still preparing, keeps its cache state
                                    // and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                // needsRefresh is set on each pass that reaches here, so a playing
                                // track makes every pass end with a list redraw.
                                activity.cacheService.setState(url, playState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Audio service not bound: only the downloaded flag and file checks run, with
                    // no queue starts and no play-state changes.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Records whose flag matches the files on disk reach continue and
                                // leave needsRefresh alone; only real repairs cause a redraw.
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after setComplete or setState was called for this
                                // track.
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Not connected to the AudioCacheService; nothing to synchronize
            }

            // The value is boxed to Boolean and handed to onPostExecute on the main thread.
            return needsRefresh;
        }
    }

    // Variables and helper functions for interfacing with AudioService and AudioReceiver

    private AudioService audioService;
    /**
     * True from the moment a bind is requested until onStop, so onStart and playTrack do not bind
     * twice while a connection is pending.
     */
    private boolean serviceStarting = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Bridges the bound AudioService into the activity and syncs playlists once the connection is
     * up.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference object whose get() may return null; the later steps
            // check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar and buttons show the service's current
            // state before any playlist changes below.
            updateControls();

            // A paused session of this playlist starts the time blinking, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes ours without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Just pass our current playlist to the audio service when bound
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, this activity switches to
                    // the service's instance so both share one object and its current index and
                    // state; the adapter is pointed at it too. A different playlist in the service
                    // is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            // Let adapter know about changed playlist
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An AutoPlayTrack index from the launching intent has priority over
                // autoPlayPending; both are consumed here so they fire only once.
                if (autoPlayTrack >= 0) {
                    // Play track from service
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds bindService's return value from onStart and is set again on connect; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * The only value hasNewBadHtml compares against; it is saved and restored across recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service reference is used below without a null check, unlike the audio
            // service connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache data file is selected before merging this activity's own cache file into
            // it; the sync task then works against the merged records.
            cacheService.select("audio_cache.dat");
            cacheService.loadForMerge("Audioplayer_1588494064_fcce112643_cache.dat");
            // A new sync task runs on each connection; onStop cancels the current one, so at most
            // one runs per started session.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1588494064_fcce112643.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingTask is cleared when the cache service goes away.
            pendingTask = null;
        }
    };

    /**
     * Posted on the seek bar's handler; it moves the seek bar and time text to the service
     * position and reposts itself every 1000 ms only while the service is playing, so a pause ends
     * the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when no position is known; the time text then
                    // shows "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; showTimeView stops it
     * and forces the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after use, so the first tick after a start applies the
                // previous value of blinkVisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Passed to the playlist manager for every load, save and expand, and to the load intent built
     * for the audio service, so all of them use the same saved file.
     */
    private static final String PLAYLIST_JSON =  "Audioplayer_1588494064_fcce112643_playlist.json";

    /**
     * The track info dialog's content view, kept after onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can find its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; saved in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list shown on screen; it may be the very same object the audio service holds after
     * onServiceConnected or mergePlaylist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays need the playlist manager to expand them; controls saving in
     * onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * Requests playing the first track once a playlist and service are both ready;
     * onServiceConnected and updateList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Local broadcasts stay in this process; the same manager registers and unregisters all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;

    /**
     * Mirrors the title text, including while the view is missing, so it can be compared with the
     * "no track" string and restored from saved state.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh progress request made before the menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressPending;
    /**
     * Null when the menu has not been created or has no refresh item; show and hide refresh then
     * only update progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private StreamMetadataTask pendingTask;

    /**
     * The view fields are looked up lazily; onStop and playTrack drop some of them so they are
     * found again after the layout changes.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and cleared in onStop; cacheConnection starts a new one on each bind.
     */
    private CacheSyncTask cacheSyncTask;

    // Message values for onActivityResult()
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: the info dialog itself and the progress dialog shown while metadata
     * loads.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * These action strings must match what the audio service broadcasts; onStart registers them in
     * a filter, and AudioServiceReceiver matches on them.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev625086.app601991.broadcast.ERROR";

    /**
     * Actions for the ringtone service's results, registered for SetRingtoneReceiver in onStart.
     */
    private static final String RINGTONE_BROADCAST_RINGTONE_SET =
            "com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_BROADCAST_ERROR =
            "com.mivorio.dev625086.app601991.SetRingtoneService.ERROR";

    /**
     * Actions the playlist manager broadcasts for this activity's list; PlaylistManagerReceiver
     * branches on them.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.broadcast.ERROR";

    int listeningToRes = -1;
    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm; -1 means no request is
     * pending. The code and track index outlive the dialogs, the settings screen and the
     * permission result.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start-up values; applyThemeColor replaces them from the theme in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Flags deciding which context menu entries appear; shareEnabled also gates the share handler
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * shareInActionBar decides whether the share menu item is shown in the action bar or removed
     * from the options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Current phase of the blinking time text, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so metadata callbacks that
     * post through it touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // Holds the track to automatically play.
    private int autoPlayTrack = -1;

    /**
     * Builds share text as the title followed by the non-empty parts of artist, album and year in
     * parentheses, then the uri if it is a web address, all wrapped in the listening_to string.
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The uri is appended only in this branch; without a title the bare uri is used
                // instead.
                text = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title: the uri alone is used, whatever its kind; no uri at all leaves the
                // text empty.
                text = item.uri;
            }
        }

        // An empty text stays empty, so callers can fall back to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of the set-as flow, after WRITE_SETTINGS is in place. Code and index are stored
     * first because the dialog callbacks and onRequestPermissionsResult read them back later.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains why before asking; OK
            // requests the permission, Cancel, any other button or dismissing clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1588494064_fcce112643.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system prompt is shown straight away and its answer
                // comes back in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: menu codes map to ringtone types 1→1, 2→2 and 3→4, the values
            // getRingtoneTypeName accepts, and the pending request is cleared.
            switch (requestCode) {
                case 1: {
                    setTrackAs(trackIndex, 1);
                    break;
                }
                case 2: {
                    setTrackAs(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAs(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_JSON; the answer comes as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long millisSinceLastSaved) {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588494064_fcce112643_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);

        // The maximum age of the saved file in milliseconds; callers pass 86400000, which is 24 ×
        // 60 × 60 × 1000, one day, or 0 as described in onCreate.
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", millisSinceLastSaved);

        startService(intent);
    }

    /**
     * Completes a metadata fetch. Callbacks may run off the main thread, so the dialog work is
     * posted through handler; the fields filled here are what onPrepareDialog shows when
     * DLG_TRACK_INFO opens.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clear out globals
        trackInfoTask = null;
        // With the task and item cleared, the progress dialog's cancel listener no longer acts,
        // and onSaveInstanceState stops saving an in-flight fetch.
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next fetch builds a fresh
                    // one through onCreateDialog.
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // An empty result from LoadResult.empty() means no stream statistics: only the
                    // track title is shown and the stream section stays hidden.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from streamStatus, current and unique
                        // listeners, peak, maximum and bitrate, each taken from the result and
                        // formatted by a string resource.
                        shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Shoutcast information
                    trackInfoShoutcast = shoutcast;

                    // Other tags but Shoutcast
                    trackInfoArtist = "";
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description text
                    trackInfoDescription = item.description;

                    // Since we're just showing this dialog, we need to reset the
                    // scroll position.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted inactive; SHUFFLE keeps the current icon
     * tinted with the accent; any other value falls to the default branch, which resets the icon
     * and tint and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        int colour;

        if (imageButton == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL: {
                colour = inactiveColor;
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }
            case SHUFFLE: {
                colour = accentColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imageButton.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }

    /**
     * loadShufflePref returns SEQUENTIAL when nothing is stored, so the playlist and service
     * fallbacks below are used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            // No saved preference
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the shown playlist, to the service's playlist, to the indicator
     * and to preferences, then shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist currentPlaylist = null;

        // Turning shuffle on reorders the shown list right away and redraws it; switching back to
        // SEQUENTIAL changes only the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says its order differs from
            // ours, so a list already shuffled above, or shared with this activity, is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; commit writes synchronously before the
                // toast. loadShufflePref reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ALL_TRACKS the repeat icon tinted with the
     * accent, ONE_TRACK the repeat-one icon tinted with the accent; any other value falls to the
     * default branch, which resets and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        int colour;

        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF: {
                colour = inactiveColor;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                colour = accentColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colour = accentColor;
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imageView.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }

    /**
     * As with shuffle, the stored default OFF means the playlist and service fallbacks are used
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            // No saved preference
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The service gets the mode through its setter while the shown playlist field is set directly;
     * both are updated so the indicator matches whichever list plays.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE; loadRepeatPref reads it back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; back or touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise play
     * shows. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; onPrepareDialog uses it with a
     * stream uri to choose between fetching stream metadata and showing an empty result.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A null or empty name, or an unbound cache service, counts as no file; otherwise the path the
     * cache service builds for the name is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so the check is skipped and
     * true returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First step of the set-as flow when writing system settings is not allowed. OK opens the
     * system screen for this package; the answer comes back in onActivityResult with
     * REQUEST_WRITE_SETTINGS, which moves on to the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The system screen needs a package: data uri naming this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast object is reused and its text replaced, so rapid button presses update a single
     * toast instead of queueing many; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means take the accent from the toolbar theme's text colour; if the theme
     * attribute is missing, the previous accent stays. The inactive colour is then derived from
     * the accent and applied with the accent to the controls.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // inactiveColor equals the accent unless a toolbar theme exists to derive a dimmer shade
        // from.
        inactiveColor = accentColor;

        int attribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attribute), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * setAsWhat must be 1 (ringtone), 2 (notification) or 4 (alarm); getRingtoneTypeName throws
     * for other values. Checks run in order: external storage, playlist, valid index, not a live
     * stream, phone service for ringtones. Only then is the set-ringtone service started.
     */
    private void setTrackAs(int index, int setAsWhat) {
        boolean external = isExternalStorageMounted();
        String error = null;

        if (external) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no fixed file to copy, so they are refused with a message
                    // naming the chosen sound type.
                    if (item.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setAsWhat));
                    } else if (!hasPhoneService() && setAsWhat == 1) {
                        // This case shows its own toast and leaves error null, so only one message
                        // appears.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the type travel as extras; the
                        // service reports back through the ringtone broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", setAsWhat);

                        startService(intent);
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = getString(R.string.error_no_playlist);
            }
        } else {
            error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(setAsWhat));
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and ignores the call while the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row. The track is set as current in our list, checked through the adapter, and the
     * play action with the index is sent to the service. With the service unbound, or no adapter
     * yet, nothing starts.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assumed set, as it is from onCreate onward.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                // Start the play service
                audioService.setPlaylist(playlist);
                // The service gets this playlist before the play intent is processed, with start
                // position 0 and auto-start off, so the index in the intent refers to this list.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached view makes setTrackTitle look it up again.
                titleView = null;

                // A service started but not bound is bound here, and onServiceConnected then
                // refreshes the controls; when already bound they are refreshed straight away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event"; the callers shown discard the value.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps set-as types to display names; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;

        switch (type) {
            case 1: {
                stringResId = R.string.ringtone;
                break;
            }
            case 2: {
                stringResId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf ( type ) );
            }
        }

        return getString(stringResId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still survives in
        // onSaveInstanceState.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards; PLAYLIST_EXPANDED brings the result. The refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1588494064_fcce112643_PlaylistManager.class);

        // A shell playlist with this screen's content id, modes and owner is published as the
        // manager's current playlist before the service starts.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.contentId = "Audioplayer_1588494064_fcce112643/playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1588494064_fcce112643_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids, not contents, and reads files, titles, descriptions
        // and types itself.
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588494064_fcce112643_track_files);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588494064_fcce112643_track_titles);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588494064_fcce112643_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588494064_fcce112643_track_types);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: creates the adapter on first call, otherwise swaps its playlist,
     * then scrolls to the saved position. With a service bound, it may also start a requested
     * autoplay.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1588494064_fcce112643);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; without them the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Work out whether we need to autoplay a track.
        if (autoPlayTrack >= 0) {
            // hasNewPlaylist is true when this list is already the service's. Playback starts when
            // the service is stopped, or paused on a different list, so a paused track of this
            // same list is not restarted.
            boolean hasNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !hasNewPlaylist)) {
                playTrack(autoPlayTrack);
            }

            // The requested index is consumed whether or not it played, so it never fires twice.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean hasNewPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !hasNewPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only from the two autoplay branches; the plain return above leaves the flag
        // untouched.
        autoPlayPending = false;
    }

    /**
     * A named preferences file shared by the mode settings, separate from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return (SharedPreferences) getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode result;

        if (settings != null) {
            // The default name makes the result non-null whenever preferences exist; a stored name
            // that is not a RepeatMode constant makes valueOf throw.
            String value = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(value);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Same pattern as loadRepeatPref, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode result;

        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(value);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible, NO_POSITION is
            // stored as 0, the top of the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written beside the index;
                    // restoreListPosition reads only the index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Identity is decided by isSameAs, not by object equality, so a reloaded copy of the same
     * playlist still counts as playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone service; when no telephony service is returned the
     * device is assumed to have one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Only the fully mounted state counts; read-only or shared storage fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Helper functions for displaying the progress indicator in place of
    // the refresh menu item.
    private void showRefreshAction() {
        // The menu can be created after the request; progressPending then records it so
        // onCreateOptionsMenu can expand the action view later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapsing ends the spinner; the pending flag is cleared in all cases so a later menu
     * creation does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When this playlist is not
     * the one playing, everything resets to zero and "no track".
     */
    void updateControls() {
        // Looked up every call, since onStop clears the reference and the layout may be new after
        // recreation.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Until the player is prepared there is no duration, so the seek bar stays at zero but
            // enabled.
            if (audioService.isPrepared()) {
                // The seek bar maximum is the duration, so progress and the position broadcasts
                // use the same units as the service.
                seekBar.setMax(audioService.getDuration());

                // If we restored an already playing track, make sure we update the track title

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The title is taken from the service only when it shows the placeholder or
                    // nothing, so a restored error text or status is not overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows "0:00" as the total.
                position = audioService.getDuration();

                if (position != -1) {
                    setTotalTimeText(TimeFormat.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second updater; each call made while playing posts another
                // run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Update service's position
                        if (isPlayingPlaylist()) {
                            // Only drags by the user seek, and only while this playlist is still
                            // the one playing; the time text follows the drag either way.
                            audioService.seekTo(progress);
                        }

                        // Update text
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Buttons match the service's play state now that this playlist is known to be the one
            // playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the list through the playlist manager; the playlist goes through the static
     * current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_fcce112643.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1588494064_fcce112643_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        Audioplayer_1588494064_fcce112643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track position over from the service's playlist and hands the
    // playlist to the audio service
    private void mergePlaylist(Playlist newPlaylist) {
        // Requires both a bound service and a list; otherwise the service keeps whatever it had.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareComparison runs before contentEquals; callers pass the playlist field
                // itself, so the comparison is between the service's list and this one.
                Playlist.prepareComparison();

                if (!servicePlaylist.contentEquals(playlist)) {
                    // A differing playlist that is not the same as the new one belongs to someone
                    // else; the method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list by item, then
                    // by uri; for example, an item missing from the service's list but found at 5
                    // by indexOf makes 5 the new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Invalid results such as -1 leave the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The play state is copied whenever the service had a list, even if contents were
                // equal, so the rows show the right indicator.
                newPlaylist.playerState = audioService.getState();
            }

            // Start position 0 makes a later start begin at the top of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The blinker is stopped only once the time view is known; before the view is found the
     * blinker keeps running.
     */
    private void showTimeView() {
        if (blinker != null) {
            // Stop the blinker immediately in order to ensure the time indicator is
            // visible and not hidden (because of the BlinkTimer animation).
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Implement the adapter's listener interfaces

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Each play from a row tap is logged under the same category, action and label as the play
        // button and context menu plays.
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_fcce112643");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions give no menu entries, so an empty menu is shown.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids choose the action in onContextItemSelected (6 info, 1 ringtone, 2
            // notification, 3 alarm, 4 share) and the item id carries the row position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Allow ringtone option only on devices with phone service
            if (hasPhoneService()) {
                // The ringtone entry appears only when ringtones are enabled and the device has
                // phone service, matching the check setTrackAs makes later.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494064_fcce112643_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system WRITE_SETTINGS screen; the stored request continues to the storage
        // step only if the permission was granted and a request is still pending, otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returning from the system screen that manages the WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // User denied permission
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        // Play resends this playlist and the current index, or 0 with no playlist, to the service;
        // nothing happens until the service is bound.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent here and by the other play intents in this class.
                intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_fcce112643");
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go through startService actions rather than direct calls, so the
                // service handles them like its other commands.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            // While this playlist plays, previous and next are the service's job; otherwise the
            // shown list's current index moves locally and the list is redrawn, with no playback
            // started.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                Playlist list = playlist;
                if (list != null) {
                    list.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                Playlist list = playlist;
                if (list != null) {
                    // Manual advance is flagged so the playlist can tell it apart from automatic
                    // ends of track.
                    list.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Tapping shuffle toggles between the two modes, with a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Tapping repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For menus built by onCreateTrackContextMenu the item id is the track position and the
        // group id the action; id -1 goes straight to the base class.
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    // Track info
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                    }

                    if (audioItem != null) {

                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // it to start the metadata fetch.
                        trackInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);

                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // Tracks that give no text fall back to the listening_to string
                                // with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AdStatusHelper.getAppName(this, listeningToRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case 1: {
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Set-as actions need WRITE_SETTINGS first and external storage permission
                        // second; the request code 1, 2 or 3 follows the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission ( 1, itemId );
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission ( 2, itemId );
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download, then play
                    if (playlist != null) {
                        // Download then play: only cacheable, non-live tracks qualify; other rows
                        // do nothing.
                        final AudioItem item2 = playlist.getItem(itemId);

                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Separate IdGenerator codes keep the play and load PendingIntents
                            // distinct, because PendingIntents that differ only by extras would
                            // otherwise be treated as the same one.
                            int requestCode = IdGenerator.next();

                            Playlist playlist2 = this.playlist;
                            String track_title = item2.title;

                            // The play intent targets AudioService directly and carries the index,
                            // player type, playlist id and manager prefix, so the service can find
                            // this playlist when the download finishes.
                            Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);

                            if (playlist2 != null) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", playlist2.id);
                            }

                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588494064_fcce112643_PlaylistManager.getPrefix());

                            if (track_title != null && !track_title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", track_title);
                            }

                            // Intent that lets the audio service reload the playlist
                            final Intent loadIntent = Audioplayer_1588494064_fcce112643_PlaylistManager.buildLoadIntent(this, PLAYLIST_JSON);
                            // The load PendingIntent lets the service ask the manager to reload
                            // PLAYLIST_JSON if needed.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound, the download starts directly with the
                            // play PendingIntent; otherwise a DOWNLOAD intent carries the uri, the
                            // autoplay flag and the same PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    // Tell the cache service to play the item on completion
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_fcce112643");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem ( itemId );

                        // Plain download without autoplay, either through the bound service or
                        // through a started DOWNLOAD intent.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(item2.uri);
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem ( itemId );

                        if (item2 != null) {
                            // Cancelling needs the bound cache service; with it unbound the
                            // request is ignored.
                            cacheService.cancelDownload(item2.uri);
                        }
                    }

                    break;
                }
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem ( itemId );

                        if (item2 == null) {
                            break;
                        }

                        // Deleting works with or without a binding: a DELETE intent when unbound,
                        // a direct call when bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(item2.uri);
                        }
                    }

                    break;
                }
                case 18: {
                    // Back to the beginning of the track
                    if (audioService != null && playlist != null) {
                        boolean refreshUI = false;

                        // Rewind. If this row is the current track of the playing list, the player
                        // seeks to 0 and the cached position is cleared; otherwise only the cached
                        // position is reset, and only while the cache service is bound.
                        if (playlist.isSameAs ( audioService.getPlaylist() ) && playlist.isCurrentIndex ( itemId )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            refreshUI = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            refreshUI = true;
                        }

                        // The list is redrawn only when some reset took place.
                        if (refreshUI) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case 14:
                case 15: {
                    // Play
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_fcce112643");

                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        // Pause and stop act only on the current track of the playing list; other
                        // rows are ignored.
                        if (playlist.isCurrentIndex ( itemId )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }

                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex ( itemId )) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }

                    break;
                }
                default: {
                    // Unknown groups go to the base class; handled groups return true even when
                    // nothing was done.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588494064_fcce112643_activity_title);

        // The controls layout is inflated into its placeholder before any button lookup below.
        ViewStub controlsLayout = (ViewStub)findViewById ( R.id.music_controls );
        if ( controlsLayout != null ) {
            controlsLayout.setLayoutResource ( R.layout.music_controls );
            // -1 equals View.NO_ID, so ViewStub keeps the inflated root's own id instead of
            // replacing it.
            controlsLayout.setInflatedId ( -1 );

            View view = controlsLayout.inflate();

            if ( view == null ) {
                // Hide the placeholder on failure
                controlsLayout.setVisibility ( View.GONE );
            }
        }

        // All six control buttons route their clicks to onClick; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener ( this );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener ( this );
        }
        View view = findViewById(R.id.prev);
        if (view != null) {
            ImageButton imageButton = (ImageButton)view;

            if (imageButton != null) {
                imageButton.setOnClickListener ( this );
            }
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ImageButton imageButton = (ImageButton)view;

            if (imageButton != null) {
                imageButton.setOnClickListener ( this );
            }
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageButton imageButton = (ImageButton)view;

            if (imageButton != null) {
                imageButton.setOnClickListener ( this );
            }
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageButton imageButton = (ImageButton)view;

            if (imageButton != null) {
                imageButton.setOnClickListener ( this );
            }
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain this
        // view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or being fetched
        boolean restoringTrackInfo;

        // Restores track info state: restoringTrackInfo is true when the info dialog was open or a
        // fetch was in progress, since the saved item means the progress dialog was up.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key "LastBad7Html" must match onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on screen at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh menu state is restored so onCreateOptionsMenu keeps the item and replays a
            // pending spinner.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Fetch any track number passed to the activity. We'll look at the autoPlayTrack
        // parameter a bit later
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is an index into the list; -1 means none, and it is used once a
            // playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Recreate the playlist, if possible
        autoPlayPending = false;
        // If the manager is already busy, its result will arrive by broadcast; otherwise this
        // decides between loading a saved expanded list and building the list right here.
        if (!Audioplayer_1588494064_fcce112643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494064_fcce112643_track_types,
                    R.array.Audioplayer_1588494064_fcce112643_track_files);

            if (playlistExpandable) {
                // Expandable lists load the saved file with a one-day maximum age, or with 0 while
                // track info is being restored.
                refreshNeeded = true;

                // Load the saved playlist; accept any age when restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.contentId = "Audioplayer_1588494064_fcce112643/playlist_31";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audioplayer_1588494064_fcce112643_track_files,
                        R.array.Audioplayer_1588494064_fcce112643_track_titles,
                        R.array.Audioplayer_1588494064_fcce112643_track_descriptions,
                        R.array.Audioplayer_1588494064_fcce112643_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                // The service is usually not bound yet, so autoplay here waits for
                // onServiceConnected.
                updateList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; on a fresh start
            // they are worked out from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494064_fcce112643_track_types,
                        R.array.Audioplayer_1588494064_fcce112643_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running shows the refresh spinner until PLAYLIST_EXPANDED
            // arrives.
            if (Audioplayer_1588494064_fcce112643_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow control of music / game volume through the up and down buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById ( R.id.contentAdLayout );
        AdHelper.loadContentAd ( this, adLayout );

        // Rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService ( Context.WINDOW_SERVICE )).
                getDefaultDisplay();

        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The content view is kept in trackInfoView; onCreateDialog runs once per id until
            // removeDialog, while onPrepareDialog fills the view on each show.
            case DLG_TRACK_INFO: {
                AlertDialog.Builder builder;
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops
                        // recording the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate ( true );
                // Cancelling the spinner cancels the running fetch and discards the dialog;
                // without a task the cancel changes no state.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar set, share is forced into the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareInActionBar == true) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded, and a spinner requested before the
        // menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // Stop any running track info request
        if (trackInfoTask != null) {
            // A fetch still running could deliver a result after destruction, so it is cancelled
            // first.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Stopping the blinker ends its callbacks touching views of a destroyed activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle menu choices return false so the base class also sees them after the
                // mode change; repeat choices do the same only when there is no playlist.
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.refresh: {
                // Re-create the playlist
                saveListPosition();
                // The scroll position is saved first so updateList can restore it when the
                // expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_fcce112643");

                break;
            }
            case R.id.share: {
                String text;

                text = "";

                // With a prepared player the text comes from the service's now-playing text and
                // current item; otherwise it is built from the shown list's current track.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    // The "no track" placeholder is not worth sharing, so it leaves the text
                    // empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();

                    text = getNowPlayingText(item2);
                }

                // An empty text falls back to the listening_to string with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AdStatusHelper.getAppName(this, listeningToRes));
                }

                Intent intent = new Intent ( Intent.ACTION_SEND );
                intent.setType ( "text/plain" );
                intent.putExtra ( Intent.EXTRA_TEXT, text );
                startActivity ( intent );

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                processed = false;
                break;
            }
        }

        // Unhandled or deliberately passed-on items go to the base class.
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and the current track

        saveListPosition();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during
        // configuration changes.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each section's heading, divider and text show only when that field
        // has text; the title falls back to the "no title" string.
        if (id == DLG_TRACK_INFO) {
            // onPrepareDialog can run while restoring dialogs; the views are filled only when
            // showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoText;
                    View headingView;
                    View lineView;

                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoText.setText(trackInfoTitle);
                        } else {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text height
                            // is known; before that scrollTo would be clamped.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // For the progress dialog, this starts the fetch that showTrackInfo completes. Live
            // streams use a stream metadata task, assets a file descriptor task, and other items a
            // local task; a missing item closes the spinner with an error.
            final AudioItem item = trackInfoItem;

            if (item != null ) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;

                    // A stream uri equal to lastBadHtml skips the network fetch and shows the
                    // dialog with an empty result at once.
                    if (hasNewBadHtml(url)) {
                        trackInfoItem = item;
                        // The listener object receives the stream result and passes it on.
                        StreamMetadataTask loader = new StreamMetadataTask(new Audioplayer_1588494064_fcce112643$16(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onResult(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Assets are opened through the asset manager; the playlist's folder, when
                    // set, is prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);

                        trackInfoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String relativePath = (playlist != null) ? playlist.folder : null;

                            if (relativePath == null || "".equals(relativePath)) {
                                // Asset lies at the top of the assets folder
                            } else {
                                assetName = relativePath + "/" + assetName;
                            }

                            // openFd fails with IOException for missing assets and, as is well
                            // known, for compressed ones.
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and the spinner is removed
                            // through the handler, with an error toast.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audioplayer_1588494064_fcce112643.this,
                                                getString(R.string.error_getting_audio_metadata), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);

                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the spinner is dismissed with the
                // same error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                            Toast.makeText(Audioplayer_1588494064_fcce112643.this,
                                    getString(R.string.error_getting_audio_metadata), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Set select mode sub-menu options so that the correct radio button is selected
        item = menu.findItem(R.id.shuffle_mode);
        // Ticks the radio item that matches the current shuffle mode each time the menu opens.
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the OFF item for any mode other than ALL_TRACKS or ONE_TRACK.
                int repeatMenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }

                item = subMenu.findItem(repeatMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean processed = false;

        switch (requestCode) {
            case 1: {
                // Only a grant leads to setTrackAs, with codes 1, 2 and 3 mapping to types 1, 2
                // and 4; a denial ends the request silently.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, 1);
                }

                processed = true;
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, 2);
                }

                processed = true;
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, 4);
                }

                processed = true;
                break;
            }
            default:
                break;
        }

        // Codes other than 1–3 go to the base class.
        if (!processed) {
            super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
        }

        // The pending request is cleared in every case, so a later result for an old request
        // cannot reuse a stale index.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the activity, an expandable list is re-synced: an EXPANDED status
        // triggers a fresh expansion, a SAVED one a reload within a day.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audioplayer_1588494064_fcce112643_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as the item, so onCreate knows to treat track info as being
        // restored.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is open; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match those read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only once per start; serviceStarting blocks repeat binds until
        // onStop.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound holds the bind result, so a refused bind is retried on the next onStart
            // and is not unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start and released in onStop; the null
        // checks block double registration.
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(Audioplayer_1588494064_fcce112643.this.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(Audioplayer_1588494064_fcce112643.this.BROADCAST_POSITION_CHANGED);
            filter.addAction(Audioplayer_1588494064_fcce112643.this.BROADCAST_TRACK_CHANGED);
            filter.addAction(Audioplayer_1588494064_fcce112643.this.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_RINGTONE_SET);
            filter.addAction(RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed now and again in onServiceConnected once the service is bound.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding, in which case the
        // manager writes the file.
        if (playlistExpandable) {
            if (!Audioplayer_1588494064_fcce112643_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task holds the activity, so it is cancelled before the cache service is
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending, and clears both flags;
        // audioService itself stays set until onDestroy.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again in the current
        // layout.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int textColour) {
        // A background of -1 leaves the controls background alone; the text colour is applied
        // either way, with -1 meaning derive it from the theme.
        if (backgroundColour != -1) {
            toolbarColor = backgroundColour;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColour);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity's single layout, holding the controls placeholder, the list and the ad
        // area.
        setContentView(R.layout.audio_main);
    }

}
