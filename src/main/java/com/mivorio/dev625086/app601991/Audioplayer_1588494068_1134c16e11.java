/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport, shuffle and repeat controls,
 * and drives playback by binding to AudioService and sending it action intents. It also binds
 * AudioCacheService, and a background CacheSyncTask brings each playlist item's cache entry in
 * line with the files on disk and with what the service is playing. A playlist that needs
 * expanding is loaded, expanded and saved by the playlist manager service, which replies through
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver handles playback
 * broadcasts, but only while isPlaylistActive says this activity's playlist is the one the service
 * holds. onStart binds both services and registers the receivers, and onStop undoes all of it;
 * shuffle and repeat modes persist in shared preferences, which currentShuffleMode and
 * currentRepeatMode read first.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row-click
 * and context-menu listener; refreshPlaylistView passes this activity to the adapter for those
 * roles.
 */
public class Audioplayer_1588494068_1134c16e11 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Holds the swatch background colour from onToolbarSwatchReady, which also paints the music
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * Passed to AdStatusHelper.getAppName when share text has to fall back to the app name; no
     * code in this class assigns it, so it keeps its initial value here.
     */
    int streamType = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, even while the title view is missing, so the
     * text survives recreation through onSaveInstanceState and can be compared with the "no track"
     * string before being overwritten.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared only in onDestroy; unbinding in onStop
     * leaves it in place, so most callers test isPlaylistActive or null before using it.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;

    // Track an item that needs to be set as a sound, waiting on permissions.
    private int pendingShowRequest = -1;
    /**
     * Both pending fields are -1 when no sound request is waiting; pendingShowRequest holds the
     * menu sound type (1 ringtone, 2 notification, 3 alarm), which also serves as the permission
     * request code, and this field holds the playlist index of the chosen track.
     */
    private int pendingSoundRequest = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart; the play intents built in this class
     * send PLAYER_TYPE 0 whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * Only cleared, on cache service disconnect; this class never reads it.
     */
    private CacheController cacheInfo;
    /**
     * Taken from the return value of bindService in onStart and set again on connection, so onStop
     * unbinds exactly when a bind was accepted.
     */
    private boolean cacheBound;
    /**
     * A new sync task is started on each cache service connection and cancelled in onStop, which
     * also makes its loop stop early through isCancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast is reused by showToast so a new shuffle or repeat message replaces the visible one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint; applyThemeColors replaces it in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Gate the context menu entries and their handlers; no code in this class changes these flags
     * after initialisation.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInToolbar = false;
    /**
     * Contents of the track info dialog (id 2); prepareTrackInfo fills them, onPrepareDialog shows
     * them, and they are saved and restored with the instance state so the dialog reappears
     * unchanged after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) shows; it is saved as
     * a parcelable, and its presence after recreation makes onPrepareDialog start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled on destroy or when the progress dialog is cancelled, and
     * cleared by prepareTrackInfo once a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * isNewBadHtml compares a live stream's uri with this; an equal uri is not queried again and
     * gets an empty result straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the playlist must come from the playlist manager; it
     * decides whether onStop saves the playlist and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and reset in every onPause.
     */
    private boolean retainingConfig;
    private boolean timeBlinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress while the playlist manager
     * works; null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made while refreshItem was null; onCreateOptionsMenu replays it
     * once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved so the dialog and its scroll
     * position come back after recreation.
     */
    boolean showingTrackInfo;

    // The playlist shown in this activity; the audio service is given this playlist for playback.
    private Playlist playlist;
    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView so the next start
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, so runnables posted here from metadata
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played at
     * most once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles this activity's playlist with the
     * service's, runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that is read with get(); the code that
            // follows still checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-off below, so when the service holds no playlist yet
            // isPlaylistActive is false and the controls are reset to the "no track" state.
            refreshPlaybackUi();

            // BLINK THE CURRENT TIME WHILE PLAYBACK OF THIS PLAYLIST IS PAUSED
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // PASS OUR CURRENT PLAYLIST TO THE SERVICE (OR TAKE THE SERVICE'S IF IT MATCHES OURS)
            if (playlist != null && audioService != null) {
                Playlist serviceActivePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours without starting
                // playback: startPosition 0 and auto-start off.
                if (serviceActivePlaylist == null || serviceActivePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // IF THE SERVICE ALREADY HOLDS THE SAME PLAYLIST, USE THE SERVICE'S INSTANCE
                    if (playlist.isSameAs(serviceActivePlaylist)) {
                        playlist = serviceActivePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceActivePlaylist);
                        }
                    }
                }

                // An explicit index from the launching intent takes precedence over
                // autoPlayPending, and both are cleared after the one play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after connecting because currentShuffleMode and
            // currentRepeatMode fall back to the service's modes when preferences are unavailable.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it loads the cache files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Both cache file names are set before the sync task starts, so the task reads the
            // state they load.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadForMerge("Audioplayer_1588494068_1134c16e11_cache.dat");
            // The task gets the activity through a field, which must be set before execute because
            // doInBackground reads it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1588494068_1134c16e11.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Each tick flips the current-time label; timeBlinkOn starts false, so the first tick hides
     * the label and the next shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView timeView = currentTimeView;
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label; it reposts itself only while
     * isPlaying is true, so the loop ends on its own once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" instead of formatting the value.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormat.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }

                // UPDATE EVERY SECOND IF THE SONG IS STILL PLAYING
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Walks the playlist in the background and corrects each cached entry against the files on
     * disk and, when the service is bound, against the service's playback state. It returns a
     * boxed boolean that is true when any entry was changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588494068_1134c16e11 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retVal = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once for the whole pass, so a network change during the loop does not alter
                // which queued items are downloaded again.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is used only when this playlist is the service's;
                    // otherwise AudioItem.empty() is compared instead, and the PLAYING/STREAMING
                    // rule below tests playlistActive as well, so such items are stopped either
                    // way.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();

                    for (int i = 0; i < playlistCount; i++) {
                        // Checked before each item so cancelling the task in onStop ends the pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem pli = activity.playlist.getItem(i);
                        if (pli != null) {
                            String itemId = pli.uri;
                            boolean isCurrentItem = pli.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                // An entry marked downloaded whose file is gone loses its complete
                                // flag, which counts as a change.
                                if (cacheItem.downloaded) {
                                    // The cached flag is cleared here when the file is missing.
                                    boolean fileExists = isCachedFileAvailable(activity, cacheItem.fileName);

                                    if (!fileExists) {
                                        // THE FILE DOES NOT EXIST, REMOVE THE ENTRY
                                        activity.audioCacheService.setComplete(itemId, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the downloaded flag is
                                    // settled by the file: present makes it complete, absent
                                    // resets it to NONE; both count as a change.
                                    boolean fileExists = isCachedFileAvailable(activity, cacheItem.fileName);

                                    if (fileExists) {
                                        // THE FILE DOES EXIST, THIS IS A CACHED FILE
                                        activity.audioCacheService.setComplete(itemId, true);
                                    } else {
                                        // THE FILE DOES NOT EXIST BUT IT SHOULD, SET IT AS NONE
                                        activity.audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                    }

                                    retVal = true;
                                }

                                // The state is taken from the cacheItem read at the top of this
                                // iteration.
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued items are sent to the cache service again only when
                                // downloads are allowed and the item is remote and not a live
                                // stream.
                                if ((downloadAllowed) && (currentState == CacheItem.CacheState.QUEUED)) {
                                    // RE-QUEUE DOWNLOADABLE ITEMS
                                    if (pli.isRemote() && !pli.type.isLiveStream()) {
                                        activity.audioCacheService.download(pli.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                    // ONLY THE CURRENT ITEM OF THE ACTIVE PLAYLIST MAY STAY PLAYING
                                    if (!playlistActive || !isCurrentItem) {
                                        // A stale PLAYING or STREAMING entry becomes STOPPED.
                                        activity.audioCacheService.setState(itemId, CacheItem.CacheState.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }

                            // SET THE ITEM STATE TO MATCH THE CURRENT AUDIO SERVICE STATE
                            if (playlistActive && isCurrentItem) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, PAUSED while paused; in any other state continue leaves
                                // only this item's entry untouched.
                                CacheItem.CacheState stateToSave;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        stateToSave = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSave = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    stateToSave = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setState(itemId, stateToSave);
                                retVal = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; PLAYING, STREAMING
                    // and QUEUED states are not touched.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem pli = activity.playlist.getItem(i);
                        if (pli != null) {
                            String itemId = pli.uri;
                            if (activity.audioCacheService.contains(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = isCachedFileAvailable(activity, cacheItem.fileName);

                                    if (!fileExists) {
                                        // THE FILE DOES NOT EXIST, REMOVE THE ENTRY
                                        activity.audioCacheService.setComplete(itemId, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCachedFileAvailable(activity, cacheItem.fileName);

                                    if (fileExists) {
                                        // THE FILE DOES EXIST, THIS IS A CACHED FILE
                                        activity.audioCacheService.setComplete(itemId, true);
                                    } else {
                                        // THE FILE DOES NOT EXIST BUT IT SHOULD, SET IT AS NONE
                                        activity.audioCacheService.setState(itemId, CacheItem.CacheState.NONE);
                                    }

                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, the type onPostExecute casts back to.
            return retVal;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Every path through doInBackground returns a boxed boolean, so this cast matches it.
            Boolean result = (Boolean) o;
            // The adapter is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null or empty file name counts as no file; otherwise the cache service maps the name to a
     * path and the file's existence decides.
     */
    private static boolean isCachedFileAvailable(Audioplayer_1588494068_1134c16e11 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The item id is the playlist position given to menu.add in onCreateTrackContextMenu, and the
     * group id selects the action. Cases that set "intent" rely on the startService call after the
     * switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions and group ids are actions, as set by
        // onCreateTrackContextMenu.
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from this activity's context menu; groups 11 to 19 are handled
        // here as well.
        int groupId = item.getGroupId();
        Intent intent = null;
        boolean refreshList = false;
        switch (groupId) {
            // When system settings are already writable, the storage-permission flow runs at once;
            // otherwise the user is first sent to the write-settings screen, and onActivityResult
            // with request code 50 resumes from there.
            case 1:
                // SET AS RINGTONE
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        setSoundWithSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                // SET AS NOTIFICATION SOUND
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        setSoundWithSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                // SET AS ALARM SOUND
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        setSoundWithSettingsPermission(3, itemId);
                    }
                }
                break;

            // Shares the selected track through an ACTION_SEND chooser; a missing playlist or item
            // only shows an error toast.
            case 4:
                // SHARE TRACK
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem pli = playlist.getItem(itemId);
                        if (pli != null) {
                            // CREATE THE SHARE INTENT
                            String shareText = buildNowPlayingText(pli);
                            // Falls back to the app-name message when buildNowPlayingText yields
                            // an empty string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AdStatusHelper.getAppName(this, streamType));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // For a remote, non-live track, builds a pending PLAY intent for AudioService and
            // hands it to the cache service's download, which receives it as its autoplay intent;
            // when the cache service is not bound, the same request goes out as a DOWNLOAD intent
            // with AUTOPLAY true.
            case 11:
                // PLAY (NO DOWNLOAD)
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(itemId);
                    if (pli != null && pli.isRemote() && !pli.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, since with flags 0 a matching PendingIntent is returned with its
                        // old extras.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = pli.title;

                        // PLAYER_TYPE is fixed at 0 here, as in the other play intents built in
                        // this class.
                        Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588494068_1134c16e11_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", itemTitle);
                        }

                        // The load intent for this playlist's JSON file travels inside the play
                        // intent, and it has its own fresh request code.
                        Intent loadPlaylistIntent = Audioplayer_1588494068_1134c16e11_PlaylistManager.createLoadIntent(this, "Audioplayer_1588494068_1134c16e11_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);

                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService can return null; that case shows the unable-to-start toast
                        // instead.
                        if (audioServicePendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(pli.uri, false, true, audioServicePendingIntent);
                            } else {
                                // NO CACHE SERVICE CONNECTION, ASK THE CACHE SERVICE TO DOWNLOAD AND AUTOPLAY
                                Intent actionIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", pli.uri);
                                actionIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                actionIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
                                startService(actionIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494068_1134c16e11");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Starts a plain download; without a bound cache service it builds a DOWNLOAD intent
            // with AUTOPLAY false, which the startService call after the switch sends.
            case 12:
                // DOWNLOAD (NO PLAY)
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(itemId);
                    if (pli != null && pli.isRemote() && !pli.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(pli.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", pli.uri);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;

            // Needs a bound cache service; without one nothing happens.
            case 13:
                // STOP DOWNLOAD
                if (playlist != null && audioCacheService != null) {
                    AudioItem pli = playlist.getItem(itemId);
                    if (pli != null) {
                        audioCacheService.cancelDownload(pli.uri);
                    }
                }
                break;

            // Both groups play the track through playTrackAt, which also sets the playlist's
            // current index.
            case 14:
            case 15:
                // PLAY
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494068_1134c16e11");
                break;

            // Pauses only when the chosen row is the current track of the playlist the service
            // holds; the pause intent is sent after the switch.
            case 16:
                // PAUSE
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17:
                // STOP
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // For the service's current track, seeks to 0 and zeroes the cached position; for any
            // other track only the cached position is zeroed, and only when the cache service is
            // bound. The list is redrawn either way.
            case 18:
                // RESET TIME
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String itemUri = playlist.getUri(itemId);
                            audioCacheService.setPosition(itemUri, 0);
                        }

                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            String itemUri = playlist.getUri(itemId);
                            audioCacheService.setPosition(itemUri, 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly, or through a DELETE intent sent after the switch
            // when the cache service is not bound.
            case 19:
                // DELETE
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(itemId);
                    if (pli != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(pli.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", pli.uri);
                        }
                    }
                }
                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then starts
            // the metadata fetch.
            case 6:
                // TRACK INFO
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(itemId);
                    if (pli != null) {
                        pendingItem = pli;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 12, 16, 17 and 19 leave an intent here.
        if (intent != null) {
            startService(intent);
        }

        // Every group that reaches the end returns true, even when a disabled flag or a failed
        // check meant no action was taken.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588494068_1134c16e11_activity_title);

        // Inflates the music controls into the stub; setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached here; updatePlayPauseButtons looks them up again
        // if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;
        // A restored pendingItem means a metadata fetch was under way, which counts as needing
        // track info even when the dialog was not showing.
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            // The key, "LastBad7Html", must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags drive the refresh item and progress in onCreateOptionsMenu and
            // where the playlist comes from.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An absent extra gives -1, meaning no auto-play.
        Intent intentBundle = getIntent();
        if (intentBundle != null) {
            autoPlayTrack = intentBundle.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, for example after recreation, no new
        // load is started and the result arrives by broadcast; only on a first creation are
        // expandability and the refresh need worked out here.
        boolean managerInProgress = Audioplayer_1588494068_1134c16e11_PlaylistManager.isLoadingOrExpanding(this);
        if (managerInProgress) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494068_1134c16e11_track_types, R.array.Audioplayer_1588494068_1134c16e11_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1588494068_1134c16e11_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Without manager work in progress, an expandable playlist is loaded from its saved
            // file and a fixed one is built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588494068_1134c16e11_track_types, R.array.Audioplayer_1588494068_1134c16e11_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !needTrackInfo) {
                    // 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day; the age stays 0 when track
                    // info is showing or pending.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadSavedPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built from four parallel resource arrays, using the saved
                // shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.contentId = "Audioplayer_1588494068_1134c16e11/playlist_41";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audioplayer_1588494068_1134c16e11_track_files, R.array.Audioplayer_1588494068_1134c16e11_track_titles,
                        R.array.Audioplayer_1588494068_1134c16e11_track_descriptions, R.array.Audioplayer_1588494068_1134c16e11_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                playlistExpander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                playlistExpander.repeatMode = repeatMode;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        // The default display's rotation is recorded when one is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown in the toolbar only when shareInToolbar is set and removed
        // otherwise; the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is replayed now that refreshItem can be
        // found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and stops the blink before the service reference is dropped;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled, including both shuffle choices, fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean retVal = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            // The shuffle cases leave retVal false, so the superclass also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat choices take effect and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;

            // Saves the scroll position, then asks the playlist manager to rebuild the playlist
            // from its resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494068_1134c16e11");
                retVal = true;
                break;

            // Prefers the service's now-playing text when it is prepared, adding the current
            // item's web uri; otherwise the playlist's current item is formatted; an empty result
            // falls back to the app name.
            case R.id.share:
                // SHARE THE CURRENTLY PLAYING SONG
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // GET CURRENT INFO FROM THE AUDIO SERVICE
                    String serviceNowPlaying = audioService.getNowPlayingText();
                    // The "no track" string is not shared as if it were a title.
                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 && !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, serviceNowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // FORMAT NOW PLAYING FROM THE PLAYLIST
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AdStatusHelper.getAppName(this, streamType));
                }

                // CREATE THE SHARE INTENT
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                retVal = true;
                break;
        }

        // Anything not handled above goes to the superclass.
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Checks the submenu entries that match the modes currentShuffleMode and currentRepeatMode
     * report, before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // UPDATE CURRENT SHUFFLE MODE OPTION
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int selectId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMode = shuffleModeSubMenu.findItem(selectId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        // UPDATE CURRENT REPEAT MODE OPTION
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF, or any mode without its own entry, checks the repeat-off item.
                int selectId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedMode = repeatModeSubMenu.findItem(selectId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the colours picked for the toolbar; a bgColor of -1 leaves the controls background
     * as it was, and fgColor goes to applyThemeColors, where -1 again selects the theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    /**
     * Creates dialog 2, the track info alert, and dialog 3, the metadata progress dialog; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case 2:
                trackInfoView = LayoutInflater.from(Audioplayer_1588494068_1134c16e11.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audioplayer_1588494068_1134c16e11.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface di, int which) {
                                        // Clearing the flag on OK or cancel stops the dialog from
                                        // being reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface di) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;

            // Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
            // showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                // With no running task the cancel changes nothing.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Filled only while showingTrackInfo is set; each optional field's heading, divider
            // and text are shown or hidden together.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "no title" string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has handled the new
                                // text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingItem; the listener hands the result to prepareTrackInfo,
            // which closes dialog 3 and shows dialog 2.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    MetadataTask.Listener listener =
                            new MetadataTask.Listener() {
                                @Override
                                public final void onResult(final LoadResult result) {
                                    prepareTrackInfo(item, result);
                                }
                            };

                    if (item.type.isLiveStream()) {
                        // ONLY QUERY THE STREAM AGAIN IF IT IS NOT THE ONE THAT LAST RETURNED BAD HTML
                        if (isNewBadHtml(item.uri)) {
                            // A live stream is queried only when its uri differs from lastBadHtml;
                            // otherwise dialog 2 is prepared at once with an empty result.
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audioplayer_1588494068_1134c16e11$16(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            prepareTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Asset tracks are opened through the asset manager with the playlist
                        // folder in front, so folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fromFile = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // APPEND THE FOLDER NAME TO THE FILENAME WITH '/' AS DELIMITER
                                    fromFile = folder + "/" + fromFile;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromFile)});
                            } catch (IOException e) {
                                // A failed open clears the pending state so a recreated activity
                                // will not retry it.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Posted so the dialog is removed after this prepare call has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is read as a local file named by its uri.
                            LocalMetadataTask fileTask = new LocalMetadataTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed after this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting blocks a
        // second bind until onStop clears it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the bind cannot be made, which leaves cacheBound false so
        // onStop will not unbind it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start audioService is usually still null, so this shows the disabled "no
        // track" state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, then cancels the sync task, unbinds both services, unregisters
     * the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No save is sent while the manager is saving or expanding; expandPlaylist asks for a save
        // after expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1588494068_1134c16e11_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or while a bind is still pending.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next start look them up again and resets the refresh
        // progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saves the track info dialog state, the pending fetch item and the flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is written only if it was set before.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each pause stores the list scroll position and the current track in the activity's own
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When returning to an expandable playlist, the manager's last status chooses the step:
     * EXPANDED expands again, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // SEE IF PLAYLIST NEEDS TO BE REFRESHED
            AdHelper.reset();

            // Any other status leaves the playlist as it is.
            PlaylistStatus managedStatus = Audioplayer_1588494068_1134c16e11_PlaylistManager.readStatus(this);
            if (managedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managedStatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(24 * 60 * 60 * 1000);  // 24 HOURS IN MILLISECONDS
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": "Audio" lower-cased gives "audio", then "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494068_1134c16e11_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the transport, shuffle and repeat buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int i = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist; without a connected service the click does nothing.
        if (i == R.id.play) {
            // START THE SERVICE; IT MAY ALREADY BE RUNNING FROM THE BINDING
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494068_1134c16e11");
            }
            return;
        }

        // Pause and stop only send the service an action intent and need a connected service.
        if (i == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (i == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // When this playlist is the service's, the service moves to the previous track; otherwise
        // only the local current index moves and the list is redrawn, with no sound.
        if (i == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Next follows the same rule as previous, advancing the local index with reason MANUAL
        // when the service plays another playlist.
        if (i == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        if (i == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newShuffleMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            int messageType = newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
            setShuffleMode(newShuffleMode, getString(messageType));
            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unrecognised mode returns
        // without a change.
        if (i == R.id.indicator_repeat) {
            int messageType = 0;
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    messageType = R.string.repeating_current_song;
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageType = R.string.repeating_all_songs;
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    messageType = R.string.repeat_is_off;
                    break;

                default:
                    return;
            }

            setRepeatMode(repeatMode, getString(messageType));
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        // CLICKED ITEM
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494068_1134c16e11");
    }

    /**
     * Builds the row's context menu with the position as every item id and the action as the group
     * id, which onContextItemSelected decodes; an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // CLICKED ITEM CONTEXT MENU
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem pli = playlist.getItem(position);
            if (pli != null) {
                menu.setHeaderTitle(pli.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, as reported by
            // hasPhoneService.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild this playlist from its resource arrays and save the
     * result; the reply comes as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // START SERVICE AND EXPAND PLAYLIST
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588494068_1134c16e11_PlaylistManager.class);

        // The shell playlist carries the content id, source, modes and owner class that the
        // manager receives through the static setLoadedPlaylist before the intent is sent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.contentId = "Audioplayer_1588494068_1134c16e11/playlist_41";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = playlistExpander.build();
        Audioplayer_1588494068_1134c16e11_PlaylistManager.setLoadedPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494068_1134c16e11_track_files);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494068_1134c16e11_track_titles);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494068_1134c16e11_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494068_1134c16e11_track_types);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494068_1134c16e11_playlist.json");
        // With saving after expansion, onStop skips its own save while the manager is still busy.
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, or queues it when the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless this activity's playlist is the one the service holds,
            // so another playlist's playback does not move these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
                // UPDATE PROGRESS BAR AND CURRENT TIME, UPDATE PLAY BUTTON / PAUSE BUTTON VISIBILITY
                String stateString = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                // valueOf throws for a null or unknown name, so every STATE_CHANGED broadcast must
                // carry a valid state extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Playing refreshes the duration, position and ticker, shows the pause button
                    // and stops the blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Preparing shows the new title and resets progress to zero before the
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and the buttons and blanks the title unless it
                    // already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the position the service reports, 0 when the extra is
                // absent.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlaying = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; after a stop, a non-empty text is blanked
                // unless the title already reads "no track".
                if (newNowPlaying == null || newNowPlaying.length() == 0) {
                    newNowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newNowPlaying = "";
                        }
                    }
                }

                setTrackTitle(newNowPlaying);
            } else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one is ignored.
                String message = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service about loading, expanding and saving this
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // RELOAD THE PLAYLIST, PRESERVING THE REPEAT MODE AND SHUFFLE MODE
                boolean serviceAlreadyRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands the result back through a static field rather than the intent.
                Playlist loadedPlaylist = Audioplayer_1588494068_1134c16e11_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The new playlist takes over the repeat and shuffle modes in effect before
                    // the load.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onNewPlaylistAvailable(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The loaded playlist is saved back to the file straight away.
                    savePlaylistToFile();
                    // The service receives the new playlist only when it had none or held the one
                    // this replaces, so playback of another playlist is left alone.
                    if (serviceAlreadyRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no recent saved playlist could be loaded, the playlist is built from its
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // RELOAD THE PLAYLIST, PRESERVING THE REPEAT MODE AND SHUFFLE MODE
                boolean serviceAlreadyRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1588494068_1134c16e11_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    onNewPlaylistAvailable(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (serviceAlreadyRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress stops after an expansion whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // NOTHING TO DO
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the progress; other statuses, and a missing status,
                // are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Formats an item for sharing and wraps it in the "listening to" string, so artist "A" and
     * album "B" with no year give "Song (A, B)", followed by a space and the uri when the item has
     * a web uri. With no title only the uri is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                // NO TITLE, TRY TO USE URI
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = itemTitle;
                // The bracket appears only when at least one of artist, album or year is present,
                // with ", " between those that are.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    String itemUri = item.uri;
                    nowPlaying += itemUri;
                }
            }
        }

        // Even an empty result is passed through the format string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * True when the device reports a phone radio; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        } else {
            // ASSUME A REAL PHONE
            return true;
        }
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        final int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }

    /**
     * Starts SetRingtoneService with the item, playlist folder and sound type (1 ringtone, 2
     * notification, 4 alarm) after checking storage, the index, live streams and, for ringtones, a
     * phone radio; each failure shows a toast instead.
     */
    private void setItemAsSound(int index, int type) {
        // Without mounted external storage nothing is started and the toast names the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem pli = null;
            if (playlist.isValidIndex(index)) {
                pli = playlist.getItem(index);
            }

            if (pli != null) {
                // A live stream cannot become a sound, so only a toast is shown.
                if (pli.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", pli);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for any other value; every
     * call in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String retVal = "";
        switch (type) {
            case 1:
                retVal = getString(R.string.ringtone);
                break;

            case 2:
                retVal = getString(R.string.notification_sound);
                break;

            case 4:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return retVal;
    }

    /**
     * Sets the sound once external storage can be written, asking first and showing a rationale
     * dialog when Android recommends it. The menu type (1 to 3) is also the permission request
     * code, so onRequestPermissionsResult can tell which sound was chosen.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingShowRequest = type;
        pendingSoundRequest = index;

        // Both pending fields are set before any dialog, so the answer can be matched to the
        // chosen track later.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // At this point pendingShowRequest still equals the menu type, so
                                // the request code matches the direct request path below.
                                ActivityCompat.requestPermissions(Audioplayer_1588494068_1134c16e11.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingShowRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears both pending fields so a later result cannot
                                // reuse them.
                                pendingShowRequest = -1;
                                pendingSoundRequest = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingShowRequest = -1;
                        pendingSoundRequest = -1;
                    }
                };

                showPermissionDialog(message, buttonListener, cancelListener);
            } else {
                // JUST REQUEST THE PERMISSION, THIS COULD BE THE FIRST TIME
                ActivityCompat.requestPermissions(this,
                        new String[] {permission},
                        type);
            }
        } else {
            // Menu types 1 and 2 keep their values, while menu type 3 becomes sound type 4 for
            // alarms; the pending fields are cleared once the sound is set.
            switch (type) {
                case 1:
                    setItemAsSound(index, 1);
                    break;

                case 2:
                    setItemAsSound(index, 2);
                    break;

                case 3:
                    setItemAsSound(index, 4);
                    break;

                default:
                    break;
            }

            pendingShowRequest = -1;
            pendingSoundRequest = -1;
        }
    }

    /**
     * Shows a dialog explaining the write-settings grant; OK opens the system screen for this
     * package with request code 50, and onActivityResult continues from there.
     */
    private void setSoundWithSettingsPermission(int type, int index) {
        pendingShowRequest = type;
        pendingSoundRequest = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri targets this app's own entry on the write-settings
                        // screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingShowRequest = -1;
                        pendingSoundRequest = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingShowRequest = -1;
                pendingSoundRequest = -1;
            }
        };

        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * The same listener handles both buttons and switches on which one was pressed; dismissing the
     * dialog runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request code 50 is the return from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // If the grant was given and a request is still pending, the storage-permission
                // step runs next.
                if (canWriteSettings()) {
                    if (pendingShowRequest != -1 && pendingSoundRequest != -1) {
                        setSoundWithPermission(pendingShowRequest, pendingSoundRequest);
                    }
                } else {
                    // Without the grant the pending request is dropped.
                    pendingShowRequest = -1;
                    pendingSoundRequest = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the menu sound types from setSoundWithPermission; a grant sets the
     * sound, and a refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundRequest, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundRequest, 2);
                }
                break;

            // Menu type 3 becomes sound type 4, the alarm.
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundRequest, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingShowRequest = -1;
        pendingSoundRequest = -1;
    }

    /**
     * Metadata task listeners call this; clearing the pending fields first means a later
     * onSaveInstanceState no longer restarts the fetch.
     */
    void prepareTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog changes are posted to the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String properties;
                    String shoutcastInfo;
                    // The empty result is compared by reference with LoadResult.empty().
                    if (result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        // With a song title the text is the item title, a blank line, then the
                        // song title, using the platform line separator.
                        if (songTitle.length() > 0) {
                            properties = item.title
                                    + newLine + newLine
                                    + songTitle;
                        } else {
                            properties = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero streamStatus reads as online; listener counts and bitrate
                        // follow, one per line.
                        sb.append(getString(result.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));

                        sb.append(newLine)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcastInfo = sb.toString();
                    } else {
                        properties = item.title;
                        shoutcastInfo = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoTitle = properties;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), since onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String fileUrl) {
        boolean retVal = false;
        // For example, with lastBadHtml null any non-null uri gives true.
        if (fileUrl != null) {
            retVal = !fileUrl.equals(lastBadHtml);
        }

        return retVal;
    }

    /**
     * Shows pause only when playing is true and this playlist is the service's; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the playlist manager to load the saved file if it is within maxAgeMillis; it replies
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        // LOAD THE SAVED PLAYLIST IF IT IS NOT OLDER THAN THE GIVEN AGE
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.action.LOAD", null, this, Audioplayer_1588494068_1134c16e11_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494068_1134c16e11_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares a newly loaded playlist for the service, matching its current track to the
     * service's current item, then hands it to the service. The hand-off is skipped when the
     * service plays content that differs from both the old playlist and the new one.
     */
    private void onNewPlaylistAvailable(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before contentEquals, which compares the service's playlist with the old
                // one.
                Playlist.prepareComparison();
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service playing something other than the old and the new playlist keeps
                    // its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // SYNCHRONIZE THE CURRENT TRACK WITH THE ONE THE SERVICE IS PLAYING OR HAS PAUSED
                    int newTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item is still the service's
                    // current item; otherwise the new playlist is searched by item, then by uri.
                    if (newTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        // FIND THE SERVICE'S CURRENT TRACK IN THE NEW PLAYLIST
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            newTrack = newPlaylist.indexOf(serviceTrack);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }

                    // An index that is not found leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // KEEP THE PLAYLIST'S PLAYER STATE IN LINE WITH THE SERVICE
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, when its content matched the old one, or
            // after the index sync.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored, and null only when the
     * preferences cannot be opened; a stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode retVal = null;
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retVal = Playlist.ShuffleMode.valueOf(name);
        }

        return retVal;
    }

    /**
     * Preferences win; the playlist, the service and finally SEQUENTIAL are used only when the
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode retVal = loadSavedShuffleMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; every other mode
     * sets the shuffle icon with the inactive icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, reshuffling both for SHUFFLE, then
     * updates the icon, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SEQUENTIAL does not restore the earlier order here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from ours, so an
            // instance shared with the service is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the next
                // currentShuffleMode read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped; the single Toast is created on first use.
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
     * Stores the first fully visible row, the player state and the current track index in this
     * activity's private preferences; restoreListScroll reads the row back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, reported for example when no row is fully visible, is stored as 0.
            int firstVisiblePositionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePositionToSave == RecyclerView.NO_POSITION) {
                firstVisiblePositionToSave = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePositionToSave);

                    if (playlist != null) {
                        // SAVE THE PLAYER STATE AND THE INDEX OF THE CURRENT TRACK
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, updates the icon, stores the
     * mode and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored, and null only when the preferences
     * cannot be opened.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode retVal = null;
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retVal = Playlist.RepeatMode.valueOf(name);
        }

        return retVal;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the accent; OFF and any other mode use the inactive icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Preferences win; the playlist, the service and then OFF are used only when the preferences
     * are unavailable.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode retVal = loadSavedRepeatMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        return retVal;
    }

    /**
     * A swatchColor of -1 takes the accent from the toolbar theme's text colour, or keeps the
     * previous accent when no toolbar theme is set; any other value is the accent itself.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // GET THE TOOLBAR THEME COLOR AND PICK AN ACCENT FOR IT
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));

                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = swatchColor;
        }

        // The icon colour defaults to the accent and is replaced by a muted shade of it when a
        // toolbar theme exists.
        this.iconColor = this.accentColor;

        // PICK THE ICON COLOR FROM THE TOOLBAR THEME COLOR AND THE ACCENT
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    this.accentColor);

            this.iconColor = iconColor;
        }

        // SET ACCENT COLOR TO THE PLAY AND PAUSE BUTTONS
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Transport buttons and time labels take the accent, while shuffle and repeat take the
        // icon colour until their update methods tint them again.
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // SET ACCENT COLOR TO THE STATUS TEXT AND THE TIME TEXT
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        // SET COLOR TO PREV/NEXT
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // SET ICON COLOR TO SHUFFLE, REPEAT
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // SET COLOR TO THE TOTAL TRACK TIME
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one; most
     * playback UI decisions depend on it.
     */
    private boolean isPlaylistActive() {
        boolean retVal = (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));

        return retVal;
    }

    /**
     * The view is found on first use and kept afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String newNowPlaying) {
        statusText = newNowPlaying;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newNowPlaying);
        }
    }

    /**
     * Makes playIndex current and asks the service to play it; the item comes from the adapter, so
     * an index outside the adapter's list, or a missing service, only changes the current index.
     */
    private void playTrackAt(int playIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem pli = adapter != null ? adapter.getItem(playIndex) : null;
        if (pli != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The PLAY intent starts the service so it keeps running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // Nulling the title view makes refreshPlaybackUi set the title from the service again.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the scroll position, then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1588494068_1134c16e11);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different playlist,
            // so current playback is not interrupted; autoPlayTrack is consumed even when it does
            // not play.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Cleared only when both the playlist and the service are available; otherwise it
            // waits for the service connection.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * The manager receives the playlist through its static field, set just before the SAVE intent,
     * and answers with PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        // HAND THE PLAYLIST TO THE PLAYLIST MANAGER TO BE SAVED TO A FILE
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494068_1134c16e11.PlaylistManager.action.SAVE", null, this, Audioplayer_1588494068_1134c16e11_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494068_1134c16e11_playlist.json");
        Audioplayer_1588494068_1134c16e11_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time label to have been found already; it leaves the label visible so a stop never
     * strands it hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the refresh action view and drops any queued progress request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, shared by any code that opens
     * the same name, unlike the activity-only preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service, or resets them to
     * the "no track" state when this playlist is not the service's.
     */
    private void refreshPlaybackUi() {
        // UPDATE THE PLAY/PAUSE DURATION AND PROGRESS
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The inactive branch also redraws the list so no row still looks as if it were
            // playing.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // Duration, title and position are read only when the service reports it is
                // prepared; otherwise progress stays at 0.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no view is cached, no text is stored, or the
                    // current text is the "no track" string.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // UPDATE EVERY SECOND IF THE SONG IS STILL PLAYING
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second ticker in progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // ATTACH THE SEEKBAR LISTENER
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags act, and the service seeks only when this
                                // playlist is the service's; the label follows the drag either
                                // way.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // UPDATE THE PLAY/PAUSE BUTTONS
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        boolean progressReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressReady = false;
        }

        startProgressWhenReady = progressReady;
    }
}
