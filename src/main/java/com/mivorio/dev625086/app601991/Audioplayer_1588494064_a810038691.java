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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, so row taps and context menu building for each row come back to this
 * activity.
 */
public class Audioplayer_1588494064_a810038691 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter
        .TrackClickListener, PlaylistAdapter.ContextMenuListener{

    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The stop and
     * now-playing handlers compare it with the no-track string to decide whether to blank the
     * title, and it is saved under StatusText across recreation.
     */
    private String statusText;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Taken from the binder when the playback connection completes and cleared in onDestroy;
     * almost every control path checks it for null because binding is asynchronous and the service
     * may not be connected yet.
     */
    private AudioService audioService;
    /**
     * True only after the playback connection callback has run; onServiceDisconnected clears it
     * again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared in onStop; with serviceBound it stops onStart
     * from binding twice and tells onStop to unbind even if the connection never completed.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started every time the cache service connects and cancelled in onStop, so at most one sync
     * runs per visible period.
     */
    private CacheSyncTask cacheSyncTask;
    private StreamMetadataTask cacheMonitor;
    /**
     * Set from the return value of bindService in onStart and again in the connection callback;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, pulls the cache service out of the binder's reference, selects the shared cache
     * file, loads this screen's own cache file for merging, and then starts a CacheSyncTask so
     * cache records are reconciled with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.loadForMerge("Audioplayer_1588494064_a810038691_cache.dat");
            // The task reads playlist, cacheService and audioService straight from the activity
            // field, so the activity reference must be assigned before execute is called.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1588494064_a810038691.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheMonitor = null;
        }

    };
    /**
     * On connect, refreshes the controls, restarts the time blinker if this playlist is paused,
     * then reconciles the screen's playlist with the service's. Pending autoplay requests are
     * served last, after the service holds the right playlist.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused service on this playlist resumes the blinking current-time display that a
            // Paused broadcast would have started, since that broadcast may have arrived while
            // unbound.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty playlist that isSameAs ours, the
                    // activity adopts the service's instance so its current index and player state
                    // carry over, and the adapter is pointed at that instance too. A non-empty
                    // playlist that is not the same is left untouched in the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start position is reset and auto start turned off before any play
                        // request is sent, so handing over the playlist does not by itself begin
                        // playback.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours so later play
                    // intents refer to this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track index from the launch intent wins over the generic autoplay
                // flag; both are cleared after use so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    /**
     * In-process broadcast channel; the three receivers are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The screen's playlist; it is replaced by manager load and expand results, by the
     * resource-built list in onCreate, or by the service's own instance on connect.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to AdStatusHelper.getAppName to build the share text when no track description is
     * available.
     */
    int nowPlayingIndex = -1;
    /**
     * The refresh menu item, or null when the menu has not been created or the item was removed;
     * startRefreshAnimation falls back to a deferred flag when it is null.
     */
    private MenuItem refreshItem;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra; -1 means no track is waiting to be played.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean inBackground;
    // The following are used for cancelling ringtone/alarm/notification modification
    // if the user doesn't allow permission when prompted. Set to -1 when idle.
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the track chosen from the context menu, which setAsSound
     * later receives as its index. Its partner field stores 1, 2 or 3 for ringtone, notification
     * or alarm, and that same number is used as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back to the sound type.
     */
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * Recomputed by applyToolbarColors; the primary colour tints play, pause, previous, next, the
     * title and both time labels, and active shuffle or repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * derives it from the primary colour when the toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Each of these switches decides whether its context menu entry is added, and the matching
     * selection handler checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true, the share option is pinned to the toolbar as an action; otherwise it is removed
     * from the options menu.
     */
    private boolean shareAsAction = false;
    /**
     * True when the playlist can be expanded from its sources; decides whether the refresh menu
     * item is kept, and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; gates loading through
     * the manager, saving in onStop and re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility the blinker will apply to the current-time view.
     */
    private boolean timeViewVisible = false;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so the current time
            // alternates between shown and hidden on successive ticks; showTimeView stops the
            // timer and forces the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeViewVisible ? View.VISIBLE : View.INVISIBLE);
                timeViewVisible = !timeViewVisible;
            }
        }

    });
    /**
     * One Toast is reused so quick successive mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * True while the track info dialog is open; both its OK and cancel handlers clear it, and it
     * is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog; read from the live dialog when saving state and
     * applied again after the description is laid out.
     */
    int trackInfoScrollY;
    // The following are used for showing track info after loading it
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // While track info is being loaded, this is set to the track to be looked up. Also saved across
    // activity recreation.
    AudioItem pendingItem;
    /**
     * The running metadata lookup, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by every completion path.
     */
    MetadataTask pendingTask;
    /**
     * URL of the last stream whose info page failed with a bad or missing page, so isNewHtml can
     * skip asking it again; saved across recreation. It is volatile because the error callback
     * writes it directly rather than through the handler.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    View trackInfoView;
    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service once a second: the label shows the formatted position, or 0:00
            // when the service reports -1. It reschedules itself only while the service is
            // playing, so polling stops on its own after a pause or stop; updatePlayerControls
            // starts it.
            if (audioService != null) {
                if (seekBar != null) {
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
     * Builds the share text for one item. A titled item becomes "title (artist, album, year)"
     * using only the parts that are present: title "Song" with album "Hits" and year "1999" but no
     * artist gives "Song (Hits, 1999)", and a title alone gives "Song". An untitled item falls
     * back to its URI, and the result is wrapped with the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    s = title + " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveAlbum) {
                        s += album;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }
                else s = title;
                // For live streams the stream URI is appended after a space, so the shared text
                // carries the address that can be opened.
                if (item.type.isLiveStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // With no title, the URI alone is used; the live-stream append above is not
                // reached, so the URI never appears twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // An empty result is returned as is so callers can test its length and supply their own
        // fallback, such as the app name in the share handler.
        return (s.length() > 0) ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Records which sound type and track are pending before anything else, because the permission
     * answer and the rationale dialog arrive later and read those fields. With permission already
     * granted the sound is set at once and the pending state cleared; otherwise the system request
     * is shown directly or after a rationale dialog.
     */
    private void ensureStoragePermission(final int which, final int type) {
        pendingPermissionRequest = which;
        pendingRingtoneType = type;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean haveWriteExternalStoragePermission = permissionCheck == PackageManager.PERMISSION_GRANTED;
        if (!haveWriteExternalStoragePermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!showRationale) {
                // The sound type number 1, 2 or 3 is used as the request code, matching the cases
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            } else { // must show rationale for requesting permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Inside this listener the parameter named which is the dialog
                                // button id and hides the outer argument, so the OK branch
                                // re-issues the request with the stored pendingPermissionRequest
                                // instead.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // show the real permission request dialog
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588494064_a810038691.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user hit Cancel
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    // Any other button id clears the pending request the same way
                                    // as Cancel.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                // Back or an outside tap cancels the rationale dialog and drops the pending
                // request, so a later permission answer will not set a sound.
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }

                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
        } else {
            // Permission already held: the code selects ringtone, notification or alarm, and type
            // carries the track index handed to setAsSound.
            switch (which) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds; onCreate passes 0 or one day and onRestart one day. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1588494064_a810038691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_a810038691_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback state, for
     * each playlist item, on a worker thread. The result is a Boolean that is true when any record
     * changed, which makes onPostExecute redraw the list. With the playback service bound it also
     * marks the current track's playing, streaming or paused state, stops stale markers and
     * restarts queued downloads; without it only file presence is checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588494064_a810038691 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a cache service nothing is examined and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isCurrent means the service is on this same playlist; otherwise the empty
                    // item is compared, and isTrack only counts together with isCurrent further
                    // down.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // Cancellation is checked before each item so the cancel issued in onStop ends
                    // the walk promptly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrack = item.isSameTrack(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file has disappeared loses its
                                // completed flag.
                                if (cacheItem.downloaded) {
                                    if (!isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Handle any stray items
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when NetworkState allows
                                // downloading and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !isTrack) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING depending on
                            // isStreaming, or PAUSED when paused; other service states leave it
                            // alone. This runs whether or not the cache already held a record for
                            // the URI.
                            if (isCurrent && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    result = false;
                    // Without the playback service only the file checks run; continue skips
                    // records that need no change so result is set only for changed ones.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object r) {
            // doInBackground always returns a boxed Boolean, so the cast holds.
            boolean modified = (Boolean)r;
            // A cancelled task skips the redraw; the whole adapter is refreshed because any row
            // may have changed.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise the stored
     * name is resolved through the cache service's file path and checked on disk. It is called
     * from the worker thread of CacheSyncTask.
     */
    static boolean isCachedFilePresent(Audioplayer_1588494064_a810038691 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    /**
     * Handles the playback service's broadcasts. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so playback started from another screen does not update
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is converted with valueOf, so it has to be the exact name of a
                // PlaybackState constant.
                String state = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title comes from the service, the pause button is shown, any
                    // blinking stops, and the bar resets to 0:00 before a duration is known.
                    case Preparing:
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
                    case Playing:
                        // updatePlayerControls also reads the duration and schedules the
                        // once-a-second position polling.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;
                    case Paused:
                        // Paused swaps back to the play button and starts the blinking current
                        // time.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeView();
                        // The title is blanked only when it currently shows something other than
                        // the no-track text: "Song A" becomes empty, while the no-track message is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label in the same units the bar's maximum
                // uses, which comes from the service duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text arriving while the service
                // is stopped becomes empty when the current title is anything other than no-track,
                // matching the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are both read from
     * the manager's static slot, given the persisted repeat and shuffle modes, handed to the
     * service and shown in the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; it is also true when the service holds no playlist.
                // Replacing the field first would compare against the new list instead.
                boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the field changes because getRepeatMode and
                // getShuffleMode can fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588494064_a810038691_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back to the file here, while an expanded one is
                    // saved by the manager itself because expandPlaylist sends
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load the controls are refreshed and the blinker restarted if the
                    // service is paused on this playlist.
                    updatePlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from its resource arrays
                // instead, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsSame = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588494064_a810038691_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops once expansion ends, whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local value hides the statusText field; it carries a PlaylistStatus name.
                // Only ERROR_EXPANDING stops the spinner, other errors are ignored, and valueOf
                // throws on an unknown name.
                String statusText = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // A negative position, as RecyclerView reports for a row no longer bound, is ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        // Logs a "Play" event under the "Audio" category for this screen.
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_a810038691");
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row position,
     * which onContextItemSelected reads back as the track index. The track info entry appears only
     * for an existing item, and the ringtone entry only when ringtones are enabled and the device
     * has telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494064_a810038691_activity_title);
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
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The outcome is read from canWriteSettings rather than the
     * result code; when granted and a request is still pending, the chain continues with the
     * storage permission check, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Prev and next go through the service only while it plays
     * this playlist; otherwise they just move the local current index and redraw the list. Shuffle
     * toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the screen's playlist to the service first, then sends the
                    // play action with the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_a810038691");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The toggle reads the persisted mode, so it stays correct even if the playlist
                // object was replaced.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        int i = mi.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (i == -1) {
            return super.onContextItemSelected(mi);
        }
        Intent intent;
        switch (mi.getGroupId()) {
            case Menu.FIRST + 5:
                // Track info: the item is stored and the progress dialog is shown; onPrepareDialog
                // for that dialog starts the actual lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case Menu.FIRST + 15:
                // Pause and stop from the menu act only when the row is the current track of the
                // playlist the service is playing.
                if (isPlayingContextChange(i)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 16:
                if (isPlayingContextChange(i)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 17:
                boolean adapterChanged = false;
                // Resets a track to its beginning. For the current track of the service's playlist
                // the service seeks to 0 and the cache's stored position is zeroed too; for any
                // other row only the cache position is reset, which needs the bound cache service.
                // The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(i), 0);
                        }
                        adapterChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(i), 0);
                            adapterChanged = true;
                        }
                    }
                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Download with autoplay. A PLAY intent for the playback service carries the index,
            // playlist id, manager prefix, optional title and a pending intent that reloads the
            // saved playlist, and is itself wrapped in a pending intent for the cache service to
            // fire once the file arrives.
            case Menu.FIRST + 10:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null && item.isCacheable()) {
                        if (!item.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two pending intents
                            // distinct, since pending intents differing only in extras would
                            // otherwise match each other.
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588494064_a810038691_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1588494064_a810038691_PlaylistManager.createLoadIntent(this, "Audioplayer_1588494064_a810038691_playlist.json");
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the pending intent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_a810038691");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                }
                break;
            case Menu.FIRST + 11:
                // Download without autoplay, using the same bound or unbound split as above.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null && item.isCacheable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case Menu.FIRST + 12:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case Menu.FIRST + 18:
                // Deleting the cached copy goes straight to the bound service or through a DELETE
                // intent when unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case Menu.FIRST + 13:
            // Both of these groups play the selected row and log a "Play" event.
            case Menu.FIRST + 14:
                playTrack(i);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_a810038691");
                break;
            // Setting a sound first needs the write-settings permission on Android 6 and later,
            // then the storage permission; 1, 2 and 3 stand for ringtone, notification and alarm,
            // and i is the row's track index.
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                }
            break;
            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                }
            break;
            case Menu.FIRST + 3:
                // Shares one track's description, falling back to the app name when describeTrack
                // returns empty. A missing item or playlist shows a toast and leaves the intent
                // null so nothing starts.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String message = describeTrack(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AdStatusHelper.getAppName(this, nowPlayingIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            break;
            default:
                return super.onContextItemSelected(mi);
        }
        // Every handled group returns true, even when its guard conditions skipped the action.
        return true;
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores saved state, reads
     * the autoplay extra, and then either asks the manager to load the playlist or builds it
     * directly from resources before colouring the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588494064_a810038691_activity_title);
        // The stub replaces itself with the music_controls layout; an inflated id of NO_ID leaves
        // the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached, since other methods also fill these
        // fields lazily.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean playlistAlreadyLoaded = false;
        // The keys read here must match those written in onSaveInstanceState. An open info dialog
        // or a lookup in progress marks the playlist as already loaded, which makes the load below
        // use an age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistAlreadyLoaded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                playlistAlreadyLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown right away instead of waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Load the saved playlist, refreshing it if it is more than one day old
        if (!Audioplayer_1588494064_a810038691_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager service, which reports back by
            // broadcast. Others are built synchronously from the files, titles, descriptions and
            // types arrays, using the persisted modes and this class as owner, and shown
            // immediately.
            playlistExpandable = Playlist.isExpandable(Audioplayer_1588494064_a810038691.this,
                    R.array.Audioplayer_1588494064_a810038691_track_types, R.array.Audioplayer_1588494064_a810038691_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(playlistAlreadyLoaded ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same content id as expandPlaylist.
                builder.contentId = "Audioplayer_1588494064_a810038691/playlist_34";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1588494064_a810038691_track_files,
                        R.array.Audioplayer_1588494064_a810038691_track_titles,
                        R.array.Audioplayer_1588494064_a810038691_track_descriptions,
                        R.array.Audioplayer_1588494064_a810038691_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, for example after a rotation, so no new
            // request is sent; the flags are recomputed only on a first creation, because
            // otherwise they came from saved state. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588494064_a810038691_track_types, R.array.Audioplayer_1588494064_a810038691_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1588494064_a810038691_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's text colour as primary.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info alert built around the inflated info layout; OK and cancel both
     * clear showingTrackInfo so it is not restored later. Dialog 3 is the indeterminate progress
     * shown during a lookup; cancelling it aborts the task and removes the dialog so the next show
     * rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                return dialog;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a lookup that is still running is cancelled.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept only as a toolbar action; otherwise it is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when the playlist can be refreshed, and a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Content ad loading is repeated when the base class signals a delayed ad load.
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks do not post dialog work to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blinker so it no longer toggles the time view.
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_a810038691");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing text unless it is the
                // no-track string, adds the stream URI for a live stream, and otherwise describes
                // the local current item; an empty result falls back to the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String description = title;
                        if (!description.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.type.isLiveStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AdStatusHelper.getAppName(this, nowPlayingIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave result false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop reports the item as handled even when no service is bound.
                result = true;
                break;
        }
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground.
        saveListPosition();
        inBackground = false;
    }

    /**
     * Runs before every showing. Dialog 2 fills five sections, each heading, divider and text
     * shown only when its field is non-empty. Dialog 3 starts the metadata lookup for pendingItem:
     * a metadata task for assets or local files, a stream task for live streams whose page has not
     * failed before.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only an info dialog that should be showing is refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout has measured the
                                // description; scrolling immediately could be clamped before the
                                // content has a height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item is captured in a final local so callbacks still have it after
                // pendingItem has been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        pendingItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {

                            @Override
                            public void onResult(final LoadResult results) {
                                final AudioItem nowPlaying = item;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (results != null && results != LoadResult.empty()) {
                                                String title = results.getTitle();
                                                String album = results.getAlbum();
                                                String artist = results.getArtist();
                                                String year = results.getYear();
                                                trackInfoTitle = title != null && title.length() > 0 ? title : nowPlaying.title;
                                                trackInfoArtist = artist != null ? artist : "";
                                                trackInfoAlbum = album != null ? album : "";
                                                trackInfoYear = year != null ? year : "";
                                                trackInfoShoutcast = "";
                                            } else {
                                                trackInfoTitle = nowPlaying.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                            }
                                            trackInfoDescription = nowPlaying.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onError(String source, int code) {
                                final AudioItem nowPlaying = item;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = nowPlaying.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = nowPlaying.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    });
                                }
                            }

                        };
                        // Asset files are opened through the asset manager; an IOException clears
                        // the pending state and shows the dialog with the item's own title and
                        // description.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A playlist folder is prefixed to the asset name: folder "music"
                                // with URI "a.mp3" opens "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are looked up by their URI.
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        // A stream URL that failed before skips the network and shows the dialog
                        // with an empty result, which keeps only the title and description.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Listener httpListener = new MetadataTask.Listener() {
                                @Override
                                public void onResult(LoadResult results) {
                                    showTrackInfoDialog(item, results);
                                }

                                @Override
                                public void onError(String source, int code) {
                                    // As in the other players, only a page that answered without a
                                    // status line (-1) or with an HTTP error (-3) is not asked again.
                                    if (code == StreamMetadataTask.ERROR_BAD_PAGE || code == StreamMetadataTask.ERROR_NO_PAGE) {
                                        lastBadHtml = source;
                                    }
                                    final AudioItem nowPlaying = item;
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = nowPlaying.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = nowPlaying.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                            String url = item.uri;
                            StreamMetadataTask task = new StreamMetadataTask(httpListener);
                            // The stream task is stored so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            pendingTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfoDialog(item, LoadResult.empty());
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup already finished, the
                    // progress dialog is removed in a posted runnable once this preparation has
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
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null URL other than the last one whose page failed; null gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows stream info. A stream result puts the current song two line breaks below the item
     * title, so "Radio" with song "Tune" shows both with a blank line between them, and fills the
     * stream section with online or offline status, current and unique listeners, peak, maximum
     * and bitrate, one per line. Album and year are always cleared and the description comes from
     * the item.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != LoadResult.empty()) {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
                        trackInfoArtist = "";
                        trackInfoShoutcast =
                                getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + line
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + line
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + line
                                        + getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + line
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum ="";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the persisted shuffle and repeat
     * modes are checked; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types used as request codes; pendingRingtoneType supplies the
     * track index. The pending state is cleared after every answer, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists: a status of EXPANDED re-expands, SAVED reloads with a one-day
        // limit, and any other status sends nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1588494064_a810038691_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Called when the activity is being recreated for a configuration change.
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action so the playback service is created if needed; serviceBinding
        // prevents a second bind while the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so a second onStart
        // without an onStop does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the disabled, no-track state; the connection
        // callback refreshes the controls again.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable &&
                !Audioplayer_1588494064_a810038691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when the bind is still pending, since bindService was already called with
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int profileColor) {
        // A colour of -1 means no swatch, so the control bar background stays as it is; the
        // profile colour is passed on with the same -1 convention.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(profileColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The local playlist is shuffled in place and redrawn when shuffle turns on. The service's
     * playlist gets the mode too, and is shuffled separately only when it is not the same as the
     * local one, or when there is no local playlist. Turning shuffle off only changes the mode.
     * The mode is committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.isSameAs(playlist) : true)) {
                playingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and commits it
     * under REPEAT_MODE; toasts appear only for non-empty messages, so menu choices passing null
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. Each
     * failure shows its own toast; on success the item, the playlist folder and the type are sent
     * to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6 the write-settings permission needs no runtime grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as none.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request and explains the need; OK opens the system screen for granting
     * write-settings access to this package with request code 50, which onActivityResult uses to
     * resume the chain. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int which, final int type) {
        pendingPermissionRequest = which;
        pendingRingtoneType = type;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system screen for granting the write settings permission
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                                startActivityForResult(settingsIntent, 50);
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // user hit Cancel
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }

                };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are named; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the title view cannot be found, so it can still be saved
        // and compared.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Primary is the profile colour, or the toolbar theme's text colour when the profile colour is
     * -1. Accent starts equal to primary and becomes the theme's inactive shade of it when the
     * toolbar theme attribute resolves; if that attribute does not resolve, accent stays equal to
     * primary.
     */
    private void applyToolbarColors(int profileColor) {
        if (profileColor == -1) {
            int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultThemeId));
            }
        } else {
            primaryColor = profileColor;
        }
        accentColor = primaryColor;
        int defaultThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, defaultThemeId), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // On uses the primary tint on the current icon; off also sets the shuffle icon and uses
        // the accent tint.
        boolean current = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            if (!current) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }
            button.setColorFilter(current ? primaryColor : accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in
            // primary, and ALL_TRACKS the repeat icon ending in the primary tint.
            switch (repeatMode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(Audioplayer_1588494064_a810038691.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();

    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter, and with the service present
     * hands over the playlist and sends a play action for that index. Without a bound service it
     * binds again using the play intent; otherwise it refreshes the controls. The title view is
     * dropped so the next title update looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    // Keeps the service's current track when it is playing the same playlist
    private void setPlaylistForService(Playlist newPlaylist) {
        // When the service already has a playlist whose content differs from the screen's and it
        // is not the same playlist as the new one, the method returns without changing the
        // service. For the same playlist, the current index follows the playing item: if the
        // service's index does not match its current item, the item is found in the new list,
        // first by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepareComparison();
                if (!playingPlaylist.contentEquals(playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    // Example: the service plays track X at index 4 and the new list holds X at
                    // index 6, so the new list's current index becomes 6.
                    if (index == -1 || !AudioItem.isSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over, with the start position reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts an empty playlist shell with this screen's content id, modes and owner into the
     * manager's static slot, then sends EXPAND with the resource array ids, the file name and
     * SAVE_AFTER_EXPANDING. The slot is filled before the start request; the result returns as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588494064_a810038691_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.contentId = "Audioplayer_1588494064_a810038691/playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1588494064_a810038691_PlaylistManager.setLoadedPlaylist(builder.build());
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588494064_a810038691_track_files);
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588494064_a810038691_track_titles);
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588494064_a810038691_track_descriptions);
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588494064_a810038691_track_types);
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_a810038691_playlist.json");
        service.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * request is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_a810038691.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1588494064_a810038691_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494064_a810038691_playlist.json");
        Audioplayer_1588494064_a810038691_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and repoints it afterwards, then restores the saved scroll
     * position. An explicit autoplay track plays when the service has a track, or is paused on a
     * different playlist, and is cleared either way; without one, the method stops here unless
     * autoplay is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588494064_a810038691);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Start playing the specified track
                if (audioService.hasTrack() || (audioService.isPaused() && isDifferentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                boolean isDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.hasTrack() || (audioService.isPaused() && isDifferentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingContextChange(int index) {
        // True only when the service is on this same playlist and the index is its current track.
        return audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
    }

    private SharedPreferences getPreferences2() {
        // A named preferences file for the modes, separate from the activity-level preferences
        // used for the list position.
        return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF when absent and is converted with valueOf, which throws
        // on an unknown name. The playlist, the service and OFF are used in turn only when no
        // preferences object is returned.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default and final fallback.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top of the list when no position was saved.
            final int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, returned when no row is completely visible, is stored as 0. The playlist's
            // player state and current track are saved alongside, and commit writes synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds a playlist that isSameAs this screen's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears any deferred start, so a spinner requested earlier is not shown later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showTimeView() {
        if (timeBlinker != null) {
            // Acts only once the current-time view has been found.
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the seek bar on every call. While the service plays this playlist the bar is
     * enabled, sized to the duration and set to the current position, the times are filled, and
     * polling starts if playing. Otherwise everything resets to a disabled no-track state and the
     * list redraws.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title has been
                    // set, or it shows no-track, so broadcast text or error messages stay.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeString);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the service seeks only while it plays this
                        // playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }
}
