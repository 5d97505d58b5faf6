/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents, while a bound
 * AudioCacheService tracks downloaded copies of tracks. Playback state comes back as local
 * broadcasts handled by AudioServiceReceiver, which updates the seek bar, title, play/pause
 * buttons and blinking time label. PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service has loaded or expanded. Services are bound and receivers registered in onStart
 * and released in onStop, so the service references and cached views they touch are only live
 * between those calls. Per-track context menu actions cover a track info dialog fed by background
 * metadata tasks, ringtone setting behind two permission checks, sharing, and cache downloads.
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
 * Implements the button click, track click and context menu callbacks itself, which is why
 * refreshPlaylistView passes this as the listeners to PlaylistAdapter and onCreate passes it to
 * each control button.
 */
public class Audioplayer_1588494043_365a8909bf
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun =  true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks
     * it, with this activity and a fixed key, whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =  new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * several paths compare it with R.string.no_track to tell a real title from the placeholder.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Passed to AdStatusHelper.getAppName when share text falls back to the app name. It starts at
     * -1 and no method here changes it.
     */
    int sourceId = -1;

    // Used to expand and save playlists
    private boolean playlistExpandable;
    /**
     * When set and no explicit track was requested, the first track (index 0) is played once a
     * playlist and a connected service are both available; onServiceConnected and
     * refreshPlaylistView each clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    // Contents
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition can read the first fully visible row and
     * restoreListPosition can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Options menu items
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before refreshItem existed;
     * onCreateOptionsMenu starts the animation when it finds this set, and the flag survives
     * restarts through the saved instance state.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; onCreate sets it when the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;

    // Data given to track info dialog
    int trackInfoScrollY;
    /**
     * Each of these strings feeds one row of dialog 2: onPrepareDialog shows the heading, divider
     * and text when the value is non-empty and hides all three when it is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 should be showing. Its OK button and cancel listener clear it, and it is
     * saved so that a restart reloads the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    // Variables for handling track info tasks
    MetadataTask pendingTask;
    /**
     * Track whose metadata dialog 3 is fetching. It is saved as a parcelable so a restart can
     * resume the fetch, and it is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Volatile because metadata work runs on background threads. isDifferentFromLastHtml compares
     * a live stream's URI with it, and when they are equal the stream fetch is skipped and an
     * empty result is shown at once.
     */
    volatile String lastBadHtml;

    // Variables for handling pending ringtone settings
    private int pendingRequestCode = -1;
    /**
     * Menu group (1 to 3) and track index waiting on a permission or settings grant; -1 in either
     * means nothing is pending. Every grant outcome, success or not, resets both to -1.
     */
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Process-local broadcast manager; the three receivers below are registered on it in onStart
     * and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only once the connection arrives, bindRequested as soon as bindService
     * is called. onStart checks both so a bind still in flight is not repeated, and onStop unbinds
     * when either is set, since unbindService throws for a connection that was never bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that may already be cleared, so audioService can be
            // null here; every use below checks for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // If the service is already paused on this playlist when the screen reconnects, the
            // time label resumes blinking to show the paused state.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service playlist that exists and has tracks is adopted when it is the same
                // playlist as ours, so the screen shows the live index and state; a missing or
                // empty one is replaced by ours. In both cases autostart is turned off so the
                // handover itself does not start playback.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launch intent takes priority over the pending
                // play-from-start; both are consumed here so a later reconnect does not start
                // playback again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Connection to AudioCacheService. On connect it prepares the cache data and starts a
     * CacheSyncTask that checks every track of the current playlist against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and merges this screen's own cache file into it; this
            // must happen before the sync task starts reading cache entries.
            cacheService.select("audio_cache.dat");
            cacheService.loadForMerge("Audioplayer_1588494043_365a8909bf_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1588494043_365a8909bf.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinderHolder = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private StreamMetadataTask cacheBinderHolder;
    private CacheSyncTask cacheTask;

    /**
     * Flags deciding which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; sharing starts disabled while ringtone, notification and
     * alarm start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Controls whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareVisible = false;

    private PlayerType streamType = PlayerType.STREAM;
    private Playlist playlist;

    private Toast toast = null;

    /**
     * Initial control colours, kept until applyToolbarTheme replaces them with values derived from
     * the toolbar theme.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * Handler used to post track info results.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick of the timer flips the current-time label between visible and invisible, which
     * makes the time blink while playback is paused; stopBlinking forces it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the polling ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();

            // A position of -1 means the service has nothing to report yet, so the label falls
            // back to 0:00 instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles playback broadcasts from the audio service. Every broadcast is ignored unless this
     * screen's playlist is the one the service holds, so playback started from another screen
     * leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name in the extra; valueOf maps it back to the
                // constant and throws if the name matches no constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it already shows the no-track
                        // placeholder, so the placeholder stays visible instead of becoming blank.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // A new track is loading: the title switches to its now-playing text and the
                    // bar and time are reset to zero, since no position or duration is known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Audioplayer_1588494043_365a8909bf.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar rereads duration and position, sets the bar's maximum and
                        // starts progressUpdater while the service is playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // List rows reflect per-track playback state, so every state change redraws the
                // whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder. While the service is stopped a real
                // title is replaced by an empty string unless the placeholder is what currently
                // shows.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position from the extra moves the bar and is formatted into the
                    // current-time label in the same units the bar uses.
                    int seek = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    Audioplayer_1588494043_365a8909bf.this.setCurrentTime(TimeFormat
                            .format(seek));
                }
            }
        }
    }

    /**
     * Looks the view up lazily on first use and keeps it; calls made before the layout holds that
     * view change nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Negative positions are ignored; a valid one starts playback and logs a Play analytics event.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();

            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494043_365a8909bf");
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494043_365a8909bf_activity_title);
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id, which
     * onContextItemSelected reads back. Only a track that resolves to an item gets its title as
     * header and the track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; hasTelephony also returns true when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id with the track position taken from the item id. An item id of -1 and
     * unknown groups go to the superclass; every handled group returns true even when its own
     * guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 double as permission request codes. From Android M on, the system
        // write-settings grant is checked first, then storage permission, and only then does
        // setRingtone run; requestCode 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3
        // TYPE_ALARM.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(1, track);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, track);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(2, track);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, track);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(3, track);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, track);
                    }
                }
                break;
            case 4:
                // Share text comes from buildNowPlayingText; when that returns an empty string the
                // listening_to string with the app name is used instead.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);

                        if (selectedItem != null) {
                            String title = buildNowPlayingText(selectedItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AdStatusHelper
                                        .getAppName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the chosen item and shows progress dialog 3; onPrepareDialog for id 3 then
            // starts the matching metadata task.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            // Downloads the track through the cache service and plays it afterwards. The play
            // intent carries the track index, player type, playlist id, manager action prefix,
            // title and a PendingIntent that reloads the saved playlist file, and is itself
            // wrapped in a PendingIntent handed to the download.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntent matching ignores extras but does compare request codes, so
                        // reused codes could return an older intent.
                        int pendingIntentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev625086.app601991.audio.action.PLAY",
                                null,
                                this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX",
                                track);
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588494043_365a8909bf_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1588494043_365a8909bf_PlaylistManager
                                .createLoadIntent(this, "Audioplayer_1588494043_365a8909bf_playlist.json");
                        playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent playIntentPending = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if (playIntentPending != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request is sent as a DOWNLOAD intent with the autoplay flag
                            // and the play PendingIntent, which also starts the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playIntentPending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494043_365a8909bf");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, without playing; a missing item, one that is not downloadable, or a
            // live stream is skipped.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(track);

                if ((selectedItem == null) || !selectedItem.isDownloadable()
                        || selectedItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.download(selectedItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (playlist == null) {
                    break;
                }

                if (cacheService == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(track);

                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }

                break;
            }

            // Both groups start playback of the chosen track and log a Play event, like a row
            // click.
            case 14:
            case 15:
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();

                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494043_365a8909bf");
                break;

            // Pause here and stop in group 17 act only when the service holds this playlist and
            // the chosen track is its current track; autostart is turned off before the action is
            // sent.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track)) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track)) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Rewinds a track: the service seeks to 0 when the track is the current one of this
            // playlist, and the cache's stored position for the track's URI is set to 0 whenever
            // the cache service is bound. Example: a non-current track with the cache bound only
            // has its stored position reset, and the list redraws.
            case 18:
                boolean updateAdapter = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track)) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                updateAdapter = true;
                            }

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(track), 0);
                                updateAdapter = true;
                            }
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(track), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent that starts it otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Same lazy lookup as setTotalTime; the blinker toggles the visibility of this same view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Loads the content ad into the layout's ad container once the superclass's delayed ad load
     * has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
     * Handles transport controls and mode indicators by view id. Play, pause and stop need a
     * connected service and do nothing without one.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        if (view.getId() == R.id.play) {
            // Play first hands this playlist to the service and then starts it at the playlist's
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
                        : 0);
                intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494043_365a8909bf");
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            // Previous and next go through the service when it holds this playlist; otherwise they
            // only move this playlist's current index and redraw the list without starting
            // playback.
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter<?> adapter = recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter<?> adapter = recyclerView .getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; setShuffleMode applies, persists and
            // announces the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // each new mode.
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the controls and list, restores track-info and refresh state, then either asks the
     * playlist manager for a saved playlist or builds one directly from resource arrays. Which
     * path runs depends on whether the manager is already busy and whether the playlist can be
     * expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588494043_365a8909bf_activity_title);

        // The music controls layout is inflated into the stub; with NO_ID the inflated root keeps
        // the id from its own layout. A null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();

            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip relayout of the whole view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;

        // A saved trackInfoItem means a metadata fetch was in progress, so the local
        // showingTrackInfo is also set and counts as showing track info for the reload decision
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Preserve state of refresh action when activity restarted
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();

        if (launchIntent != null) {
            // AutoPlayTrack names a track to start once a playlist and the service are ready; -1
            // means none.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file with a max
        // age of 0 while track info is showing and 86400000 ms (24 x 60 x 60 x 1000, one day)
        // otherwise. A non-expandable one is built straight from the resource arrays with the
        // stored shuffle and repeat modes and shown at once.
        if (!Audioplayer_1588494043_365a8909bf_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588494043_365a8909bf_track_types,
                    R.array.Audioplayer_1588494043_365a8909bf_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L
                        : 86400000L);
            } else {
                Playlist.PlaylistExpander expander =  new Playlist.PlaylistExpander(
                            this);
                expander.contentId = "Audioplayer_1588494043_365a8909bf/playlist_15";
                Playlist.PlaylistExpander tracksExpander = expander
                        .addTracks(
                                this,
                                R.array.Audioplayer_1588494043_365a8909bf_track_files,
                                R.array.Audioplayer_1588494043_365a8909bf_track_titles,
                                R.array.Audioplayer_1588494043_365a8909bf_track_descriptions,
                                R.array.Audioplayer_1588494043_365a8909bf_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is already loading or expanding, only a fresh start recomputes
            // expandability; an expansion in progress restarts the refresh animation, which the
            // PLAYLIST_EXPANDED or error broadcast later stops.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588494043_365a8909bf_track_types,
                        R.array.Audioplayer_1588494043_365a8909bf_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1588494043_365a8909bf_PlaylistManager
                    .isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume controls will act on the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * If the menu's refresh item exists its action view is expanded now; otherwise
     * progressWhenReady defers the animation to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog 2 shows the fetched track info and clears showingTrackInfo when closed by OK or
     * cancel; dialog 3 is the indeterminate progress dialog shown while metadata is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and removes
                // dialog 3, so the next showDialog(3) creates and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Cancels any metadata fetch, drops the track info item and the service reference, and stops
     * the blink timer before the superclass teardown.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles refresh, repeat and shuffle submenus, stop and share; anything not marked handled
     * falls through to the superclass. Repeat items count as handled only with a playlist, and the
     * shuffle cases leave requestHandled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean requestHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:

                // The scroll position is saved before expanding so restoreListPosition can put it
                // back when the expanded playlist arrives.
                this.saveListPosition();
                this.startPlaylistExpand();
                requestHandled = true;

                getEventName();
                getActivityTitleForAnalytics();

                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494043_365a8909bf");
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                requestHandled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    requestHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    requestHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    requestHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                requestHandled = true;
                break;

            // Share text prefers the service's prepared track: listening_to with its now-playing
            // text, plus its URI when that is a web address. Otherwise it uses the playlist's
            // current item, and when both give nothing, the app name.
            case R.id.share:
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String sTitle = audioService.getNowPlayingText();

                    if ((sTitle != null) && (sTitle.length() > 0)
                            && !sTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, sTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    String sourceTitle = AdStatusHelper.getAppName(this,
                            sourceId);
                    text = getString(R.string.listening_to, sourceTitle);
                }

                requestHandled = true;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            default:
                break;
        }

        if (requestHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * False for null or for a string equal to lastBadHtml; it only compares and records nothing.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog: for id 2 it fills the rows from the trackInfo
     * fields, and for id 3 it starts the metadata task whose result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each row below (artist, album, year, stream info, description) has a heading, a
            // divider line and a text view; all three are made visible with the text when it is
            // non-empty and set GONE otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // showTrackInfo sets artist, album and year to empty strings, so after a completed
                // fetch these three rows are hidden.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);

                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);

                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);

                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out; before layout the view has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog will be shown while getting metadata
            final AudioItem item = trackInfoItem;

            // Live streams use StreamMetadataTask unless their URI equals lastBadHtml, in which
            // case an empty result is shown immediately. Other tracks use the asset task for
            // bundled files and the local task otherwise.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask liveTask =  new StreamMetadataTask(new Audioplayer_1588494043_365a8909bf$16(this, item));
                        this.pendingTask = liveTask;

                        liveTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {

                    trackInfoItem = item;

                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onResult(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Asset paths are relative to the playlist's folder when it has a non-empty
                    // one; for example folder music and uri a.mp3 open music/a.mp3.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask =  new AssetMetadataTask(listener);
                        this.pendingTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) &&
                                    !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            trackInfoItem = null;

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
                        LocalMetadataTask localTask =  new LocalMetadataTask(listener);
                        this.pendingTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, so the progress dialog is removed; posting defers the removal
                // until this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * maximum acceptable age. The answer comes back through PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1588494043_365a8909bf_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494043_365a8909bf_playlist.json");

        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending action, then either sets the ringtone at once when storage permission is
     * already granted, or requests it with requestCode 1 to 3 so onRequestPermissionsResult can
     * finish the job. When a rationale is due, a dialog explains first and only its OK button
     * makes the request.
     */
    private void checkStoragePermissionAndSetRingtone(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        // Storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1588494043_365a8909bf.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                //Callback: onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; the pending
            // pair is cleared once the ringtone has been handed off.
            switch (requestCode) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the pending action from there. Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev625086.app601991"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M there is no runtime grant for system settings, so this returns true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =  new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Finishes a ringtone request once storage permission is granted. The result carries only the
     * code, so the track comes from pendingTrackIndex. Other codes go to the superclass, and the
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, the manager's saved status decides: EXPANDED runs
     * the expansion again, SAVED reloads the file with a one-day max age, and any other status
     * leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1588494043_365a8909bf_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads back. The info dialog's scroll offset is captured only
     * while that dialog is showing and its view exists; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve state of refresh action when activity restarted
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Share is kept and forced into the toolbar only when shareVisible; refresh is kept only when
     * needRefreshAction, and a deferred refresh animation starts here now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);

        if (mi != null) {
            SubMenu sub = mi.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                mi = sub.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            SubMenu sub = mi.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                mi = sub.findItem(itemId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds title plus any album, artist and year in parentheses, followed by the URI when it is
     * a web address; with no title the URI alone is used. Example: title Song, album A, no artist,
     * year 1999 gives Song (A, 1999); no title and an empty URI give an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in R.string.listening_to only when the text is not empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant now holds and an action is
     * pending it moves on to the storage permission check; if the grant is still missing the
     * pending action is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode == -1) || (pendingTrackIndex == -1)) {
                        break;
                    }

                    checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services once, registers the three receivers once and refreshes the seek bar; the
     * flag and null checks keep repeated starts from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with BIND_AUTO_CREATE creates the audio service when it is not
            // running; onServiceConnected then reconciles playlists.
            Intent svcIntent = new Intent(
                    "com.mivorio.dev625086.app601991.audio.action.START", null,
                    this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev625086.app601991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1588494043_365a8909bf_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;

        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from the activity's own
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity",
                MODE_PRIVATE);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time label visible after stopping so it is not left hidden mid-blink; nothing
     * happens until the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the bar and the current-time label to the start, looking the bar up first if no
     * reference is held.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A value of -1 means the highlight is taken from the toolbar theme's text colour; any other
     * value is used as given. The dim colour is the theme's inactive variant of the highlight and
     * tints the shuffle and repeat indicators, while transport buttons, title and times get the
     * highlight.
     */
    private void applyToolbarTheme(int toolbarColor) {
        int color = toolbarColor;

        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                highlightColor = color;
            }
        } else {
            highlightColor = toolbarColor;
        }

        dimColor = highlightColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), highlightColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

    }

    /**
     * An app bar colour of -1 leaves the controls background unchanged; the control colour is
     * passed on, so -1 there also falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int appBarColor,
                                        int controlColor) {
        if (appBarColor != -1) {
            toolbarColor = appBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(controlColor);
    }

    /**
     * Creates the adapter on first use with this activity as click and menu listener, otherwise
     * swaps in the current playlist; it then restores the scroll position and handles pending
     * autoplay when the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1588494043_365a8909bf));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so playback already running is not interrupted; the request is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists and the index
     * resolves, that the item is not a live stream, and that a ringtone is not requested on a
     * device without telephony. Each failed check shows a toast; otherwise the item, folder and
     * type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the connected service has no
                // playlist or holds the old one, in which case the service is moved to the new
                // playlist below.
                boolean isPlayingCurrentPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The incoming playlist's own modes are overwritten with the ones this screen
                // currently reports, so a reload does not change shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588494043_365a8909bf_PlaylistManager
                        .getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only this branch saves; the expansion request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingCurrentPlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audioplayer_1588494043_365a8909bf_PlaylistManager
                        .getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws if the status name is unknown; only ERROR_EXPANDING needs
                // handling here, to end the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    /**
     * Collapses the refresh action view when the item exists and clears any deferred start, so a
     * later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state for every
     * track, in the background, and returns whether anything changed so onPostExecute can redraw
     * the list. The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1588494043_365a8909bf activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Verify that cache contents are available
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the service connected, each item is compared with the service's current
                // item; AudioItem.empty() is used when the service plays another playlist, so no
                // row counts as current.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;
                            boolean currentTrack = ai.isSameTrack(currentAudioItem);

                            // Example: a record flagged downloaded whose file is gone is
                            // unflagged; one in state DOWNLOADED but not yet flagged is flagged
                            // when its file exists and reset to NONE when it does not.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);

                                // Clear the cached flag when the cached file is gone
                                if (ci.downloaded) {
                                    // A cached flag survives only while the cached file still
                                    // exists. Otherwise the flag is cleared.
                                    if (!activity.cacheFileExists(ci.fileName)) {
                                        activity.cacheService.setComplete(uri, false);
                                        updateAdapter = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(ci.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateAdapter = true;
                                }

                                // Update cache state values
                                CacheItem.CacheState state = ci.state;

                                // Queued items are downloaded now when the network allows it;
                                // records left in PLAYING or STREAMING that are not the current
                                // track of this playlist are marked STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.download(ai.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingCurrentPlaylist || !currentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                    updateAdapter = true;
                                }
                            }

                            // Update audio service state in item cache
                            if (isPlayingCurrentPlaylist && currentTrack) {
                                // The current track's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; in any other state
                                // the record is left as it is.
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setState(uri, newState);
                                updateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Audio service not connected
                    int count = activity.playlist.size();

                    // Without the service only the file checks run; the continue statements skip
                    // records that already match the disk, so updateAdapter is set only when
                    // something was changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);

                                // Clear the cached flag when the cached file is gone
                                if (ci.downloaded) {
                                    if (activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.cacheFileExists(ci.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updateAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is discarded once the task has been cancelled, as onStop does, or when the
         * list view is gone.
         */
        @Override
        protected final void onPostExecute(Object updateAdapterBoolean) {
            Boolean updateAdapter = (Boolean) updateAdapterBoolean;

            if (!isCancelled() && updateAdapter && (activity.recyclerView != null)) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the file exists at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service while keeping its place. When the service's playlist
     * differs in content but is the same playlist, the current index is carried over and, if it no
     * longer points at the playing item, found again in the new playlist. The new playlist also
     * takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before contentEquals() below, so the comparison runs with whatever state
                // prepareComparison sets up.
                Playlist.prepareComparison();

                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service's index 3 no longer holds the item it is playing, so
                    // the item is looked up in the new playlist, first by item and then by URI; a
                    // result of -1 fails isValidIndex and leaves the index unchanged.
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Clears the fetch state, then posts the dialog work to handler so it runs on the handler's
     * thread: dialog 3 is removed, the trackInfo fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A non-empty result adds the stream's song title two line breaks below the
                    // track title, plus a stream block: online or offline depending on whether
                    // streamStatus is non-zero, then listeners, peak, maximum and bitrate, one per
                    // line.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String newline = System
                                .getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (item.title + newline + newline + result
                                        .getSongTitle()) : item.title;

                        int status = result.streamStatus;
                        String liveInfo = getString(status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newline;
                        liveInfo = liveInfo + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + newline;
                        liveInfo = liveInfo + getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)) + newline;
                        liveInfo = liveInfo + getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners))
                                + newline;
                        liveInfo = liveInfo + getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                        trackInfoShoutcast = liveInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is saved and
     * can be shown after a restart.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists it under
     * REPEAT_MODE with a synchronous commit, and toasts the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ALL_TRACKS
     * and ONE_TRACK end tinted with the highlight colour, OFF and unknown modes with the dim
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int indicatorColor;

            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = highlightColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = dimColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and shuffles it when shuffle is switched on. The service's
     * playlist gets the same mode but is shuffled only when there is no local playlist or its
     * order differs from ours, so a service list already in our new order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the highlight colour; other modes
     * reset the icon and tint it dim.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int indicatorColor;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = dimColor;
                    break;
                case SHUFFLE:
                    indicatorColor = highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. loadShuffleMode returns null only when no preferences object is
     * available, and only then do the playlist, the service or SEQUENTIAL supply the mode, in that
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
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
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored name matches no
     * constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Refreshes the bar, times, title and buttons from the service when it holds this playlist,
     * and resets them all to the no-track state otherwise. A prepared service sets the bar's
     * maximum to the duration, so progress values share the units of getCurrentPosition.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces ours only when no title is showing
                    // yet or the placeholder is.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    this
                            .setTotalTime(total != -1 ?
                                    TimeFormat.format(total) :
                                    "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it holds this playlist; progress set by
                // code arrives with fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                Audioplayer_1588494043_365a8909bf.this
                                        .setCurrentTime(TimeFormat.format(progress));
                            }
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
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a connected service and a playlist that is the same as the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager takes the playlist from its static current slot, so the slot is set before the
     * SAVE request starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.action.SAVE",
                null, this,
                Audioplayer_1588494043_365a8909bf_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494043_365a8909bf_playlist.json");
        Audioplayer_1588494043_365a8909bf_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playingCurrentPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrentPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Seeds the manager with a playlist built from an expander that carries this screen's content
     * id, modes and owner, then asks it to expand the resource arrays and save the result to the
     * playlist file. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494043_365a8909bf.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1588494043_365a8909bf_PlaylistManager.class);

        Playlist.PlaylistExpander expander =  new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494043_365a8909bf/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = (getShuffleMode());
        expander.repeatMode = (getRepeatMode());
        expander.ownerClassName = (this.getClass().getName());
        Audioplayer_1588494043_365a8909bf_PlaylistManager
                .setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588494043_365a8909bf_track_files);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588494043_365a8909bf_track_titles);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588494043_365a8909bf_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588494043_365a8909bf_track_types);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME", "Audioplayer_1588494043_365a8909bf_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 because none is, plus the playlist's player state and current index, in the activity's
     * own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int id = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (id == -1) {
                id = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", id);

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
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Moves the playlist to the track and, when the adapter has an item there and the service is
     * connected, hands over the playlist and starts the play action for that index. While
     * audioService is null only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ?
                playlistAdapter.getItem(trackIndex) :
                null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoStart(false);

                Intent svcIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                svcIntent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX",
                        trackIndex);
                this.startService(svcIntent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                this.titleView = null;

                // Binding again with the play intent covers a connection that is not established;
                // when it is, the seek bar is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    this.bindService(svcIntent, this.audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queuing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
