/*
 * Runs an audio player screen: a scrolling track list with play, pause, skip, shuffle and repeat
 * controls that drive a separate playback service through intents, while reading that service's
 * state over a bound connection. The playlist is either built in onCreate from resource arrays or
 * obtained from a playlist manager service, whose load, expand and save results come back as local
 * broadcasts to PlaylistManagerReceiver. The resulting Playlist object is handed to the playback
 * service, and may be swapped for the service's own instance so both see one current index.
 * onStart binds the playback and cache services and registers three receivers, and onStop undoes
 * all of it, so every callback has to allow for the services being absent. Long-pressing a row
 * leads to cache actions, sharing, a metadata dialog filled by background tasks, or a chain of two
 * permission checks that ends in SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons, and the list adapter's
 * listener for track clicks and context menus, so row taps arrive at onTrackClicked and long
 * presses at onCreateTrackContextMenu and then onContextItemSelected here.
 */
public class Audioplayer_1588494064_3d100d96b2 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // Message Filters

    private static final String STATE_CHANGED_BROADCAST =
            "com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED";
    /**
     * onStart adds this action and its four neighbours to the filter of AudioServiceReceiver,
     * whose onReceive picks its branch by comparing the incoming action with these exact strings.
     */
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST =
            "com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST =
            "com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST =
            "com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST =
            "com.mivorio.dev625086.app601991.broadcast.ERROR";

    /**
     * Extra keys read from the service's broadcasts or put into intents sent to it;
     * EXTRA_TRACK_INDEX carries a playlist position, and EXTRA_STATE carries an
     * AudioService.PlaybackState name.
     */
    private static final String EXTRA_STATE =
            "com.mivorio.dev625086.app601991.extra.STATE";
    private static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev625086.app601991.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev625086.app601991.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev625086.app601991.extra.TRACK_INDEX";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT";

    /**
     * Outcome actions of SetRingtoneService, registered for SetRingtoneReceiver in onStart.
     */
    private static final String SET_RINGTONE_ACTION =
            "com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR =
            "com.mivorio.dev625086.app601991.SetRingtoneService.ERROR";

    /**
     * Result actions of the playlist manager: a LOAD request answers with loaded or not loaded, an
     * EXPAND with expanded, a SAVE with saved, and a failure with the error action plus a
     * PlaylistStatus name under EXTRA_PLAYLIST_STATUS.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION =
            "com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS";

    /**
     * The one stored playlist name used by loadPlaylist, savePlaylist, expandPlaylist and the
     * reload PendingIntent of the play-and-cache option, so all of them read and write the same
     * file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1588494064_3d100d96b2_playlist.json";

    // Request Codes

    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Marks both pending ringtone fields as empty; onActivityResult continues the ringtone chain
     * only when neither field holds this value.
     */
    private static final int NO_REQUEST = -1;
    /**
     * Values 1 to 3 serve three roles at once: context menu group ids, runtime permission request
     * codes, and the kind of sound to set. checkPermissionAndSetRingtone and
     * onRequestPermissionsResult both map them to the matching RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Context Menu Groups

    private static final int CONTEXT_MENU_OPTION_SHARE = 4;
    /**
     * The other context menu group ids; together with 1 to 3 they have to stay distinct, because
     * onContextItemSelected picks its action from the group id alone and reads the track index
     * from the item id.
     */
    private static final int CONTEXT_MENU_OPTION_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_OPTION_PLAY_NOW_AND_CACHE = 11;
    private static final int CONTEXT_MENU_OPTION_ADD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_OPTION_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_OPTION_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_OPTION_PLAY = 15;
    private static final int CONTEXT_MENU_OPTION_PAUSE = 16;
    private static final int CONTEXT_MENU_OPTION_STOP = 17;
    private static final int CONTEXT_MENU_OPTION_REWIND = 18;
    private static final int CONTEXT_MENU_OPTION_DELETE_FROM_CACHE = 19;

    // Dialogs

    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Managed dialog ids: the GET dialog shows a spinner while metadata loads, and
     * prepareTrackInfo then removes it and shows the track info dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed as the maximum age of the stored
     * playlist when loading it.
     */
    private static final long AGE_DAY = 86400000L;

    // List Preferences

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in getAudioPreferences; both values are stored as enum names and parsed back with
     * valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Instance State Keys

    protected static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    protected static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    protected static final String KEY_LIST_INDEX = "listIndex";
    protected static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";
    protected static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Extras read from the launching intent; AutoPlayTrack is a track index, with -1 when the
     * extra is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Instance Fields

    private int mToolbarColor;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether the shown title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first connection, which is why nearly every method checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService in onStart, so it is already true while the connection
     * is pending; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records with the playlist, started whenever the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the inflated track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields and saved in the bundle so a recreated
     * dialog shows the same values and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched; it is non-null only between the start of a fetch
     * and prepareTrackInfo, and being saved tells onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Stream URI for which onPrepareDialog skips the network metadata lookup; volatile so every
     * thread reads the latest write.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service and PLAYLIST_FILE_NAME, false when
     * onCreate builds it directly from the resource arrays; decided by Playlist.isExpandable and
     * saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; both places clear it
     * after use.
     */
    private boolean restorePending;
    // Set while the activity is being retained across a configuration change.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * show the progress once the refresh item is available.
     */
    private boolean startProgressOnReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It may be replaced by the service's own instance in
     * onServiceConnected or by a newly loaded list in PlaylistManagerReceiver, and the adapter is
     * pointed at each replacement.
     */
    private Playlist playlist;
    private StreamMetadataTask metadataRequest;
    /**
     * View references found lazily by findViewById; onStop and playTrack drop some of them so the
     * next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AdStatusHelper.getAppName when share text falls back to the app name.
     */
    int colorIndex = -1;
    /**
     * Request kind (1 to 3) and track index of a ringtone action that waits on a permission; both
     * are reset to NO_REQUEST when the wait ends, whatever the answer.
     */
    private int pendingRequestCode = NO_REQUEST;
    private int pendingRingtoneType = NO_REQUEST;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Full and dimmed tints recomputed by applyColors. The indicators draw a mode that is on with
     * defaultTint and a mode that is off with activeTint, which applyColors sets to the toolbar
     * theme's inactive shade.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives, so onStart does not bind twice while a connection is pending, and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates that control both which context menu entries are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInToolbar = false;
    /**
     * Current phase of the blinking time label; flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation on the main thread, so posted runnables run there after
     * the current callback returns; used to change dialogs outside onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index to play once both the playlist and the service are ready; -1 means none, and
     * whichever of onServiceConnected or refreshList uses it resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the request kind in pendingRequestCode and the track index in pendingRingtoneType,
     * then asks the user to open the system write-settings screen. onActivityResult picks the
     * stored pair up when the user returns. Cancel, any button other than OK, or dismissing the
     * dialog clears both fields, so a later return does nothing.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int audioItemIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the write-settings page of this app; the
                                // answer returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = NO_REQUEST;
                                pendingRingtoneType = NO_REQUEST;
                                break;
                            default:
                                pendingRequestCode = NO_REQUEST;
                                pendingRingtoneType = NO_REQUEST;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_REQUEST;
                        pendingRingtoneType = NO_REQUEST;
                    }
                });
    }

    /**
     * Second step of the ringtone chain, run once writing system settings is allowed, which needs
     * storage write permission. When the permission is granted, the sound is set at once.
     * Otherwise the method either explains first and then requests, when Android reports that a
     * rationale should be shown, or requests directly, using the kind (1 to 3) as request code so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int audioItemIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = audioItemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored kind as the request code, the same value
                                        // the direct request below passes.
                                        ActivityCompat.requestPermissions(Audioplayer_1588494064_3d100d96b2.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = NO_REQUEST;
                                        pendingRingtoneType = NO_REQUEST;
                                        break;
                                    default:
                                        pendingRequestCode = NO_REQUEST;
                                        pendingRingtoneType = NO_REQUEST;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = NO_REQUEST;
                                pendingRingtoneType = NO_REQUEST;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // For example, kind NOTIFICATION_PERMISSION_REQUEST (2) with track 5 sets track 5 as
            // TYPE_NOTIFICATION; any kind outside 1 to 3 sets nothing.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits on a permission now, so the pending pair is cleared.
            pendingRequestCode = NO_REQUEST;
            pendingRingtoneType = NO_REQUEST;
        }
    }

    /**
     * Receives the playback service once bound. It reconciles the screen's playlist with the one
     * the service already holds, runs any pending auto-play, and recolours the indicators. A
     * disconnect only clears serviceBound; audioService keeps its last value until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the later steps null-check the result
            // instead of assuming it is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws at once so that position, title and buttons reflect whatever the service is
            // already playing, for example after a rotation.
            refreshPlaybackUi();
            // A paused session on this playlist starts blinking again, since a recreated activity
            // starts with the label steady.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (indicatorBlinker != null) {
                    indicatorBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty list that isSameAs ours, so the
                // screen adopts the service's instance; the service holds nothing or an empty
                // list, so it is given ours; the service holds a different list, so neither side
                // changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing one object keeps the current index, the shuffle order and the
                        // player state identical on both sides.
                        playlist = servicePlaylist;
                        // Whenever the service takes this screen's playlist, startPosition is reset
                        // and auto-start is turned off, as before every play request.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An auto-play index from the launching intent takes precedence over a pending
                // restore; both are consumed here, so refreshList does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }
            // The indicators follow the saved modes, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It selects the shared cache file, merges this screen's own cache
     * file into it, and only then starts CacheSyncTask, which reads the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.loadForMerge("Audioplayer_1588494064_3d100d96b2_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread through this
            // reference.
            cacheTask.activity = Audioplayer_1588494064_3d100d96b2.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Unbinding leaves the task and cacheService as they are; cacheService is cleared in
            // onStop.
            metadataRequest = null;
        }
    };

    /**
     * Tap on a row: plays that track and logs a play event.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        // A negative index does not name a row, so it is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_3d100d96b2");
    }

    /**
     * Each entry is added with its action as the group id and the track index as the item id,
     * which is how onContextItemSelected recovers both. An invalid index or a missing playlist
     * adds nothing, and the header falls back to a generic title when the row has no item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_OPTION_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio; notification and
            // alarm sounds do not need one.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(RINGTONE_PERMISSION_REQUEST, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_PERMISSION_REQUEST, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_PERMISSION_REQUEST, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_OPTION_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and asks it to play that index.
     * Without a service or adapter only the index changes and nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is looked up through the adapter, so an index the adapter does not know plays
        // nothing, although the playlist's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The play request goes out as a started-service intent rather than a direct call, so
            // the service keeps running on its own after this screen unbinds.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            // Force the track title to be looked up again.
            trackTitleView = null;
            // If the connection was dropped, rebind with the same intent; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Example: with lastBadHtml equal to "x", passing "x" gives false, "y" gives true and null
     * gives false.
     */
    private boolean differsFromLastHtml(String theHtml) {
        return (theHtml != null && !theHtml.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows the given shuffle mode on the shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // SEQUENTIAL and any other value draw the shuffle icon dimmed; SHUFFLE keeps
                    // the current icon and only gives it the full tint.
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * An absent key yields SEQUENTIAL, so null comes back only when the preferences are
     * unavailable; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the saved
     * preference, then shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Only switching to SHUFFLE reorders the local list and redraws the rows; SEQUENTIAL
            // just records the mode here.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service's list is reshuffled only when its order differs from the local one, so
            // a list that already matches, such as the shared instance adopted in
            // onServiceConnected, is not shuffled a second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // commit writes before returning, so getShuffleMode reads the new value on its next call.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, newMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as readSavedShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(
                        PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Shows the given repeat mode: OFF draws the repeat icon dimmed, ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS draws the repeat icon in full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // set image for one song repeat
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the saved preference,
     * in that order. The service is told even when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, newMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file holds shuffle and repeat modes, while list position and current
     * track go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved mode always wins; for example a stored "ONE_TRACK" is returned even if the playlist
     * holds ALL_TRACKS. The fallbacks apply only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        // If no saved mode, fall back to mode associated with playlist or service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // First use saved mode, if any.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        // If no saved mode, fall back to mode associated with playlist or service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential mode.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One Toast is created and reused, so quick repeated taps on the indicators replace the
     * message instead of queueing several.
     */
    private void showToast(String s) {

        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; Back or a touch
     * outside the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A tint of -1 means the toolbar theme's text colour is used; when there is no toolbar theme,
     * defaultTint keeps its previous value. activeTint is then derived from defaultTint, and both
     * are applied to the control views.
     */
    private void applyColors(int newTint) {

        if (newTint == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultTint = newTint;
            }
        } else {
            defaultTint = newTint;
        }
        activeTint = defaultTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
        }

        // Transport buttons and time labels get the full tint. The two indicators get activeTint
        // until updateShuffleIndicator or updateRepeatIndicator recolours them for the current
        // mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopView = (ImageView) findViewById(R.id.pause);
        if (stopView != null) {
            stopView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Called with colours taken from the toolbar; -1 means a colour is missing. The controls then
     * keep their background, and applyColors falls back to the theme colour for the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int bgndColor, int titleColor) {

        if (bgndColor != -1) {
            mToolbarColor = bgndColor;
            LinearLayout controlsBgnd = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBgnd != null) {
                controlsBgnd.setBackgroundColor(mToolbarColor);
            }
        }
        applyColors(titleColor);
    }

    /**
     * Checks in order: mounted storage, a loaded playlist, a valid row, not a live stream, and
     * phone service when the type is TYPE_RINGTONE. Each failed check shows its own toast. For
     * example, a tablet without phone radio asking for a ringtone gets the Wi-Fi message, while a
     * notification sound still proceeds.
     */
    private void setRingtone(int audioItemIndex, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Copying and registering the sound happen in SetRingtoneService, which is
                    // given the item, the playlist folder and the type.
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneService.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneService);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int resourceId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Run repeatedly by BlinkTimer while paused; each run sets visibility from blinkVisible and
     * then flips it, so the label shows on every second run.
     */
    private BlinkTimer indicatorBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Alternate visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label from the service's position, then reposts itself
     * after one second while the service keeps playing; it stops on its own once playback stops or
     * the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the label then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Running, so schedule another update in 1 second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops blinking and forces the label visible, since the blinker may have left it invisible
     * mid-cycle.
     */
    private void resetIndicatorBlink() {
        if (indicatorBlinker != null && timeCurrentView != null) {
            indicatorBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the label on first use and caches it; a missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {

        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Lowercases "Audio", returning "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareInToolbar and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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
        // refreshMenuItem is cached here for showRefreshAction and hideRefreshAction; a progress
        // request made before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display of the menu, so the checked entries always follow the saved modes
     * rather than the state when the menu was created.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkItem;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        checkItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // Check the current repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the "off" entry, so any unlisted repeat mode checks off.
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = subMenu.findItem(resourceId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            // This entry always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, since the expanded list replaces the adapter's
                // data.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Refresh", "Audioplayer_1588494064_3d100d96b2");
                handled = true;
                break;
            // Repeat entries need a loaded playlist; without one handled stays false and the base
            // class receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, then the playlist's current item,
            // then the app name. For example, now-playing "Song" with a web URI u gives the
            // listening_to text for "Song", followed by a space and u.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamTrack = audioService.getCurrentItem();
                    if (streamTrack != null && streamTrack.hasWebUri()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += streamTrack.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AdStatusHelper.getAppName(this, colorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the return value comes from the base
            // class.
            case R.id.shuffle_mode_off:
                // Turn shuffle off.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id selects the action, as set up in
     * onCreateTrackContextMenu; an id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        int optionId;
        optionId = item.getItemId();
        if (optionId != -1) {

            switch (item.getGroupId()) {
                case RINGTONE_PERMISSION_REQUEST:
                    // Each sound kind first needs permission to write system settings (checked by
                    // canWriteSettings) and then storage permission (in
                    // checkPermissionAndSetRingtone); requestWriteSettingsPermission resumes the
                    // chain through onActivityResult.
                    if (ringtoneAllowed) {
                        boolean resultCanWrite = canWriteSettings();
                        if (resultCanWrite) {
                            checkPermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST,
                                    optionId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
                                    optionId);
                        }
                    }
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    if (notificationAllowed) {
                        boolean resultCanWrite = canWriteSettings();
                        if (resultCanWrite) {
                            checkPermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST,
                                    optionId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
                                    optionId);
                        }
                    }
                    break;
                case ALARM_PERMISSION_REQUEST:
                    if (alarmAllowed) {
                        boolean resultCanWrite = canWriteSettings();
                        if (resultCanWrite) {
                            checkPermissionAndSetRingtone(ALARM_PERMISSION_REQUEST,
                                    optionId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST,
                                    optionId);
                        }
                    }
                    break;
                case CONTEXT_MENU_OPTION_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The share text comes from the chosen row, not from the track that is
                            // playing.
                            AudioItem audioItem = playlist.getItem(optionId);
                            if (audioItem != null) {
                                String subject = buildNowPlayingText(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AdStatusHelper.getAppName(this, colorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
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
                // Remembers the row and shows the spinner dialog; onPrepareDialog starts the
                // metadata fetch for trackInfoItem.
                case CONTEXT_MENU_OPTION_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Downloads the track and plays it when the download finishes. The play request is
                // packed into a PendingIntent for AudioService, handed to the cache service either
                // directly or through a DOWNLOAD intent.
                case CONTEXT_MENU_OPTION_PLAY_NOW_AND_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps them separate,
                            // because Android reuses an existing PendingIntent whose intent and
                            // request code match, regardless of extras.
                            int requestCode = IdGenerator.next();
                            Playlist playlist1 = playlist;
                            String currentTrackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, optionId);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1588494064_3d100d96b2_PlaylistManager.getActionPrefix());
                            if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", currentTrackTitle);
                            }
                            // A second PendingIntent, for a LOAD of PLAYLIST_FILE_NAME with its
                            // own request code, travels inside the play intent.
                            Intent loadIntent = Audioplayer_1588494064_3d100d96b2_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILE_NAME);
                            playIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent to a fresh start of the cache service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_3d100d96b2");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Like the option above but without playback: AUTOPLAY false and no play intent.
                case CONTEXT_MENU_OPTION_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound service; otherwise nothing happens.
                case CONTEXT_MENU_OPTION_REMOVE_FROM_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_OPTION_PLAY_NOW:
                case CONTEXT_MENU_OPTION_PLAY:
                    playTrack(optionId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_3d100d96b2");
                    break;
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing; other rows are ignored.
                case CONTEXT_MENU_OPTION_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_OPTION_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // The current track of the service's list is sought to 0 and its cached position
                // cleared; any other row only has its cached position cleared, which needs the
                // cache service. The rows are redrawn when anything changed.
                case CONTEXT_MENU_OPTION_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(optionId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(optionId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(optionId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy, either through the bound service or through a DELETE
                // intent that starts it.
                case CONTEXT_MENU_OPTION_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(optionId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev625086.app601991.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancels a running metadata fetch and stops the blinker, so neither calls back into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        indicatorBlinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the list position on every pause so restoreListPosition returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only when the activity is recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. A non-null trackInfoItem means
     * a fetch was in progress, so onCreate treats the dialog as showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preserve not-yet-loaded track info dialog state.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        // Preserve track info dialog state.
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // stored field value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Preserve refresh action state.
        outState.putBoolean(KEY_START_PROGRESS, startProgressOnReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the stopped state: for an expandable playlist, the manager's status decides
     * what happens. EXPANDED expands again, SAVED reloads the stored list if it is at most one day
     * old, and any other status keeps the current list.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1588494064_3d100d96b2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AGE_DAY);
            }
        }
    }

    /**
     * Reads the player type, binds both services if needed, registers the three local receivers
     * and redraws the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The START action binds without a track; playback begins only on later play intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev625086.app601991.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the request was accepted, so cacheBound is true before
            // onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while the activity is started, and each is nulled in
        // onStop so the next onStart registers it again. Local broadcasts sent while none is
        // registered are not delivered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_BROADCAST);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            filter.addAction(POSITION_CHANGED_BROADCAST);
            filter.addAction(TRACK_CHANGED_BROADCAST);
            filter.addAction(ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_ACTION);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_MANAGER_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever service reference is held now; a new connection triggers another refresh
        // in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Persists an expandable playlist, then cancels the cache task, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes to the
        // same file don't overlap.
        if (playlistExpandable &&
                !Audioplayer_1588494064_3d100d96b2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding covers a connection that is still pending as well as an established one.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // Unregister local broadcast receiver for messages from AudioService.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister local broadcast receiver for messages from SetRingtoneService.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister local broadcast receiver for messages from PlaylistManager.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next start, since the layout may be replaced
        // meanwhile.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494064_3d100d96b2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body replaces the base class version, so nothing runs when the user leaves through
     * Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as having phone service; a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // If device has no phone service, don't try to set ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Answers the storage permission request made in checkPermissionAndSetRingtone: the request
     * code is the sound kind, and pendingRingtoneType holds the track index. The pending pair is
     * cleared afterwards on every path, including a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared also for unrelated request codes, so a ringtone waiting on the write-settings
        // screen loses its pending pair if another permission answer arrives first.
        pendingRequestCode = NO_REQUEST;
        pendingRingtoneType = NO_REQUEST;
    }

    /**
     * Back from the write-settings screen: the permission is checked again rather than trusting
     * resultCode, and a still-pending ringtone continues to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // Make sure settings permission is granted.
                boolean isGranted = canWriteSettings();
                if (isGranted) {
                    if (pendingRequestCode != NO_REQUEST &&
                            pendingRingtoneType != NO_REQUEST) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = NO_REQUEST;
                    pendingRingtoneType = NO_REQUEST;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies playback service broadcasts to the controls, but only while the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Ignore update if playlist is not active.
            if (!isPlaylistActive()) {
                return;
            } else if (STATE_CHANGED_BROADCAST.equals(action)) {
                String s = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state name is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // A new track is loading: show its title, switch to the pause button, stop
                    // blinking and reset the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetIndicatorBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Full redraw, which also starts the progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetIndicatorBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (indicatorBlinker != null) {
                            indicatorBlinker.start();
                        }
                        break;
                    }
                    // The seek bar may not be cached here, since onStop clears it; the status is
                    // blanked unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetIndicatorBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows show per-track state, so they are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // blanks the title unless it already reads no_track.
                String s = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            } else if (TRACK_CHANGED_BROADCAST.equals(action)) {
                // Nothing to update.
            } else if (ERROR_BROADCAST.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!SET_RINGTONE_ACTION.equals(action)) {
                SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the screen's
     * playlist and is shared with the service, a failed load falls back to expanding, and an
     * expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the field is replaced, so it asks whether the service held the
                // old list or none at all.
                boolean connectPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The saved modes override whatever modes the loaded list carries.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588494064_3d100d96b2_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (connectPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (indicatorBlinker != null) {
                            indicatorBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No usable stored list, for example one older than the requested age, so the list
                // is rebuilt from the resources.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same as the loaded branch, except that nothing is saved here, because the expand
                // request already asked the manager to save after expanding.
                boolean connectPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588494064_3d100d96b2_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (connectPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends whether or not a list came back.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // Nothing to update.
            } else if (PLAYLIST_MANAGER_ERROR_ACTION.equals(action)) {
                String extraPlaylistStatus = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (extraPlaylistStatus != null) {
                    // valueOf throws if the status name is unknown.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraPlaylistStatus);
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
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with what the player is doing. It returns whether any row's state changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588494064_3d100d96b2 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Fields are read once at the start; the loop then runs on a worker thread while the
            // main thread may change them.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changedView = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the playback service, the pass also queues downloads and updates play
                // states; without it, see the else branch, only records and files are reconciled.
                if (activity.audioService != null) {
                    boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item is compared
                    // instead, so no row counts as current.
                    AudioItem currentTrack = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked each step, so onStop's cancel stops the pass between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUri = trackItem.uri;
                        boolean isCurrentTrack = trackItem.isSameTrack(currentTrack);
                        if (cacheService.contains(trackUri)) {
                            CacheItem cacheItem = cacheService.getItem(trackUri);
                            // Fix any inconsistency between the cache records and the cached files.
                            if (cacheItem.downloaded) {
                                // A record stays marked cached only while its file exists.
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setComplete(trackUri, false);
                                    changedView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setComplete(trackUri, true);
                                } else {
                                    cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                changedView = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks begin downloading only when the network allows it and
                            // the track is a downloadable, non-live item.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    cacheService.download(trackItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playerActive || !isCurrentTrack)) {
                                cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                changedView = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (playerActive && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                cacheService.setState(trackUri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changedView = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                changedView = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUri = trackItem.uri;
                        if (cacheService.contains(trackUri)) {
                            CacheItem cacheItem = cacheService.getItem(trackUri);
                            // Without the service the same reconciliation runs, using continue to
                            // skip records that already match their files.
                            if (cacheItem.downloaded) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setComplete(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cacheService.setComplete(trackUri, true);
                                } else {
                                    cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedView = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService unusedCacheService = activity.cacheService;
            }
            return changedView;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changedView = (Boolean) result;
            if (!isCancelled() && changedView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track the service is
     * on selected. When the service holds a different list whose contents differ, it returns early
     * and the service keeps its own.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Compares against the field, which at both call sites already refers to
                // newPlaylist.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually on; otherwise the item is sought in the new list, first as an
                    // item and then by URI. For example, a track moved from index 3 to 5 is found
                    // at 5.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player's state so its rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service when it is
     * playing this screen's list, and resets them otherwise.
     */
    private void refreshPlaybackUi() {
        // Have to retrieve the seekBar each time because the view is not retained.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only use the track position from the service while it is playing this playlist.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set to the duration, so seek bar progress and the service
                    // position share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // If track is playing, make sure the latest track name is displayed
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTimeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start update timer.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. A drag seeks only while this list is
                // still active when the drag happens, but the label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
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
                resetIndicatorBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service's playlist isSameAs this screen's, the condition most playback
     * updates here are gated on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the transport and indicator buttons by sending intents to the service or by changing
     * modes.
     */
    @Override
    public void onClick(View view) {

        if (view == null) { return; }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when no playlist is loaded.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play", "Audioplayer_1588494064_3d100d96b2");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go through it; otherwise only
            // the local selection moves, and nothing plays.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode newMode;
            switch (repeatMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The pause button shows only when the flag is true and this screen's list is active; the play
     * button shows in every other case, so exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playerIsActive) {

        playerIsActive = playerIsActive && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text from a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a web URI is then appended after a space, and the result goes into
     * the listening_to string. Without a title the URI, or an empty string, is used instead.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String currentTrackTitle;
        if (audioItem == null || audioItem.title == null ||
                audioItem.title.length() == 0) {
            if (audioItem != null && audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                currentTrackTitle = audioItem.uri;
            } else {
                currentTrackTitle = "";
            }
        } else {
            currentTrackTitle = audioItem.title;
            boolean hasArtist = audioItem.artist
                    != null && audioItem.artist.length() > 0;
            boolean hasAlbum = audioItem.album
                    != null && audioItem.album.length() > 0;
            boolean hasYear = audioItem.year
                    != null && audioItem.year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                currentTrackTitle += " (";
                if (hasArtist) {
                    currentTrackTitle += audioItem.artist;
                    if (hasAlbum) {
                        currentTrackTitle += ", " + audioItem.album;
                        if (hasYear) {
                            currentTrackTitle += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        currentTrackTitle += ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    currentTrackTitle += audioItem.album;
                    if (hasYear) {
                        currentTrackTitle += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    currentTrackTitle += audioItem.year;
                }
                currentTrackTitle += ")";
            }
            if (audioItem.hasWebUri()) {
                if (currentTrackTitle.length() > 0) {
                    currentTrackTitle += " ";
                }
                currentTrackTitle += audioItem.uri;
            }
        }
        String nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
        return nowPlayingText;
    }

    /**
     * Records the text as statusText even when the view is missing, so later checks see what was
     * meant to be shown.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent; the manager reads it from there.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.SAVE", null,
                Audioplayer_1588494064_3d100d96b2.this,
                Audioplayer_1588494064_3d100d96b2_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Audioplayer_1588494064_3d100d96b2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then either builds
     * the playlist directly or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588494064_3d100d96b2_activity_title);

        // The stub is replaced by the controls layout; with NO_ID the inflated view keeps the id
        // from its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicStub.inflate();
            if (musicControlsView == null) {
                musicStub.setVisibility(View.GONE);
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
        ImageButton prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // The list needs a layout manager before any adapter is set in refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if the track info dialog was showing or being prepared when the state was saved.
        boolean isTrackInfoShowing;
        if (savedInstanceState != null) {
            // The dialog counts as showing when it was up or when a fetch was in progress at save
            // time.
            isTrackInfoShowing = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = isTrackInfoShowing;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is shown at once, before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            isTrackInfoShowing = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to auto-play once the list and the service are ready.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        restorePending = false;

        // While the manager is busy loading or expanding, a new request is not sent, and the
        // pending answer arrives in PlaylistManagerReceiver.
        if (!Audioplayer_1588494064_3d100d96b2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588494064_3d100d96b2_track_types,
                    R.array.Audioplayer_1588494064_3d100d96b2_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist of any age when restoring the track info dialog.
                loadPlaylist(!showingTrackInfo && !isTrackInfoShowing ? AGE_DAY : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.contentId = "Audioplayer_1588494064_3d100d96b2/playlist_30";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_files,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_titles,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_descriptions,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After a restart the saved flags stay; a fresh start while the manager is busy works
            // them out again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_types,
                        R.array.Audioplayer_1588494064_3d100d96b2_track_files);
            }
            // showRefreshAction defers through startProgressOnReady if the menu does not exist
            // yet.
            if (Audioplayer_1588494064_3d100d96b2_PlaylistManager.isExpanding(this)) {
                // Playlist is being expanded. Start showing progress.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation at creation is stored in lastRotation.
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyColors(-1);
    }

    /**
     * Creates the two managed dialogs; Android caches each until removeDialog, and calls
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because it becomes the dialog's content; kept in a field
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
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
     * For the info dialog, fills each section from the stored fields. For the spinner dialog,
     * starts the metadata fetch that suits the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo ||
                    trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each section's heading, line and text are hidden together when its value is empty,
            // and shown together otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is restored after layout, because scrollTo before the content is
                    // measured would be clamped.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            // Without a track, the spinner is removed on the next main loop pass rather than from
            // inside this callback.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network lookup and shows only
                    // the basic info.
                    if (!differsFromLastHtml(audioItem.uri)) {
                        prepareTrackInfo(audioItem, LoadResult.empty());
                        return;
                    }
                    trackInfoItem = audioItem;
                    // Stream results go through PrepareTrackInfoListener; file and asset results
                    // go through the listener below, which calls prepareTrackInfo directly.
                    MetadataTask.Listener listener = new PrepareTrackInfoListener(this, audioItem);
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                } else {
                    trackInfoItem = audioItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onResult(LoadResult result) {
                            prepareTrackInfo(audioItem, result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String filePath = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // dialog shows the title alone.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                        // Show just the title.
                                        prepareTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        metadataTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Turns a fetch result into dialog text on the main thread. The fetch fields are cleared
     * immediately, so a state save from now on no longer records a fetch in progress.
     */
    void prepareTrackInfo(final AudioItem audioItem, final LoadResult result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO_ID);
                // An empty or missing result gives just the title and a blank stream section.
                if (result != null && result != LoadResult.empty()) {
                    String newline = System.getProperty("line.separator");
                    // Example: title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune".
                    trackInfoTitle = result.getSongTitle().length() > 0 ?
                            audioItem.title + newline + newline +
                                    result.getSongTitle() : audioItem.title;
                    // Stream status shows online when streamStatus is non-zero, followed by
                    // listener counts and bitrate, one per line.
                    trackInfoShoutcast = getString(result.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always cleared here, so their sections stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Reset scroll for the new track info.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                differsFromLastHtml(audioItem.uri);
            }
        });
    }

    /**
     * Points the adapter at the current playlist, restores the scroll position, then runs a
     * pending auto-play or restore.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // List view is not available yet.
            return;
        }

        // The adapter is created once with this activity as both listeners; later refreshes only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588494064_3d100d96b2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so playback
                // already under way is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed even when nothing played.
                autoPlayTrack = -1;
            } else if (restorePending) {
                boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylistActive)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, restorePending is left as it is.
                return;
            }
            restorePending = false;
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays, save it after expanding and
     * report through PLAYLIST_EXPANDED_ACTION. Progress shows until the answer arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audioplayer_1588494064_3d100d96b2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494064_3d100d96b2/playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // A base playlist carrying id, source, modes and owner is published first; the manager
        // reads it from there.
        Audioplayer_1588494064_3d100d96b2_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588494064_3d100d96b2_track_files);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588494064_3d100d96b2_track_titles);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588494064_3d100d96b2_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588494064_3d100d96b2_track_types);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row and, when a playlist is loaded, its player state and
     * current track index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, such as an empty list, so 0 is stored.
        if (position == -1) {
            position = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    editor.putInt(KEY_CURRENT_TRACK_INDEX, currentTrackIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Asks the manager for the stored list, no older than the given age; the answer arrives as
     * PLAYLIST_LOADED_ACTION or PLAYLIST_NOT_LOADED_ACTION.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent playlistIntent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_3d100d96b2.PlaylistManager.action.LOAD", null,
                Audioplayer_1588494064_3d100d96b2.this,
                Audioplayer_1588494064_3d100d96b2_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        playlistIntent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Expands the refresh item into its progress view; without a menu yet, sets
     * startProgressOnReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists, and in all cases cancels a deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
