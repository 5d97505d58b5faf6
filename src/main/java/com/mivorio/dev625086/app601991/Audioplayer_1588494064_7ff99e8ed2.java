/*
 * Shows a fixed audio playlist, built from resource arrays, and mirrors playback in a seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators. onCreate either builds the list
 * at once or, for an expandable list, asks the playlist manager service to load its saved JSON
 * file. The manager answers through local broadcasts, and PlaylistManagerReceiver installs the
 * list and hands it to AudioService. onStart binds AudioService and AudioCacheService and
 * registers three receivers; onStop saves, unbinds and unregisters, so the service and receiver
 * fields are only usable between those two calls. Shuffle and repeat modes persist in a private
 * preferences file and take priority over playlist or service values. Track context-menu entries
 * set a track as ringtone, notification or alarm sound after settings and storage permission
 * checks, show track info through background metadata tasks and two managed dialogs, and drive the
 * audio cache.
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
 * Acts as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so PlaylistAdapter rows call back into onTrackClicked and
 * onCreateTrackContextMenu on this instance.
 */
public class Audioplayer_1588494064_7ff99e8ed2 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Passed to AdStatusHelper.getAppName when share text falls back to the app name; it stays -1
     * in this class.
     */
    int appTitleId = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most the latest
     * sync pass is tracked here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Holds the last usable toolbar swatch and is applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2; they are saved in onSaveInstanceState
     * and read back in onCreate so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. Non-null means a fetch is pending; it is
     * saved under GETTING_TRACK_INFO so a recreated activity knows track info was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isNewHtml against a stream URL; a stream whose URL equals this value skips the
     * network fetch and shows empty stream info. Volatile because it is read while metadata tasks
     * run.
     */
    volatile String lastBadHtml;

    /**
     * Pending ringtone request held across the asynchronous permission and settings dialogs: the
     * type is 1 ringtone, 2 notification or 3 alarm, and the index is the track row. Both are -1
     * when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * manager service; it controls load, save and re-expand in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the list and the service are ready; it is reset
     * after use and set false in onCreate.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the list can't be refreshed.
     * startProgressWhenReady remembers an animation request made while it is null.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it mirrors playlistExpandable on
     * a fresh launch and is restored from the bundle otherwise.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle, kept even when no view exists; several paths compare
     * it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Replaced in onStart from PodcastPreferences; the intents built here still send PLAYER_TYPE
     * 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist currentPlaylist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceConnecting is true between bindService and onServiceConnected; onStart checks both
     * flags so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceConnecting = false;
    /**
     * True while a bind to AudioCacheService is requested or connected, so onStop knows it must
     * unbind.
     */
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting value until applyToolbarColor replaces it. primaryColor tints active icons and
     * text; secondaryColor tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True while dialog 2 should be visible; cleared by its OK button or by cancelling it, and
     * saved so a restored activity can show it again.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the event name for the activity type
     */
    private static String getEventName() {
        // Lower-cases the analytics type and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarNeutralColor) {
        // -1 means no swatch was found, so the controls bar keeps its background; the neutral
        // color is still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A neutral color of -1 makes applyToolbarColor fall back to the toolbar theme's text
        // color.
        applyToolbarColor(toolbarNeutralColor);
    }

    /**
     * Works out both tints, then paints every control in the bar. For example, onCreate passes -1,
     * so primaryColor becomes the text color of the toolbar theme, and secondaryColor becomes
     * ThemeUtils' inactive variant of it. If the toolbar_theme attribute resolves to 0,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColor(int toolbarNeutralColor) {
        if (toolbarNeutralColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = toolbarNeutralColor;
        }

        // Starts equal to primaryColor so the indicators stay visible when no toolbar theme is
        // set; the inactive variant replaces it only when the theme resolves.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // later switch them to primaryColor when their mode is active.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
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
    protected void onUserLeaveHint() {
        // Deliberately does not call through to MivorioActivity.
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant that
     * Settings.System.canWrite reports; on older versions the manifest permission alone is enough,
     * so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats the device as a phone when no TelephonyManager exists; only a device that reports
     * PHONE_TYPE_NONE counts as a non-phone, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The saved preference decides first. Because getSavedRepeatMode returns OFF for a missing
     * key, the playlist and service fallbacks are reached only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode: preference first (SEQUENTIAL when the key is missing),
     * then the shown playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf needs an exact enum name; this class only ever stores RepeatMode.name(),
            // written by saveRepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The key is "PLAYLIST_MODE" although it stores a ShuffleMode; setShuffleMode writes
            // the same key, so both sides must change together.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which saveScroll and restoreScroll use for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev625086.app601991.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to rebuild the list from the four parallel resource arrays
     * and save it to the JSON file afterwards. The reply arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, handled by PlaylistManagerReceiver, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.class);

        Playlist playlist = null;
        // This expander gets no tracks; it carries only the content id, modes and owner class. It
        // is registered as the manager's current playlist before the service call.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.contentId = "Audioplayer_1588494064_7ff99e8ed2/playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1588494064_7ff99e8ed2_track_files);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1588494064_7ff99e8ed2_track_titles);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1588494064_7ff99e8ed2_track_descriptions);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1588494064_7ff99e8ed2_track_types);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588494064_7ff99e8ed2_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list and may start auto-play. The adapter is created the first
     * time and only re-pointed later, so rows keep their adapter across reloads. Needs
     * recyclerView from onCreate; before that it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    currentPlaylist, R.layout.audio_list_row_audioplayer_1588494064_7ff99e8ed2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // The scroll position is restored after the adapter has the new list, so the saved index
        // points into the rows now shown.
        restoreScroll();

        // Auto-play needs both the list and the service; if either is missing the flags are kept
        // for onServiceConnected to use.
        if (currentPlaylist != null && audioService != null) {
            // Example: with autoPlayTrack 2, track 2 plays when the service has a track, or is
            // paused on a different list; either way autoPlayTrack becomes -1, so the request is
            // used up even if nothing plays.
            if (autoPlayTrack >= 0) {
                boolean sameTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.hasTrack()
                        || (audioService.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.hasTrack()
                        || (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, autoPlayFirst is already false, so returning
                // here skips nothing.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads the row index written by saveScroll, 0 when none is saved, and scrolls so that row
     * shows.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager == null) {
            return;
        }

        // Only a fully visible row is stored; NO_POSITION (-1) appears for an empty list or when
        // no row fits entirely, and becomes 0.
        int start = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (start == RecyclerView.NO_POSITION) {
            start = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", start);
                // The player state and current index are saved next to the scroll index in the
                // same preferences file.
                if (currentPlaylist != null) {
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service's list is the same list as the one shown; seek, pause-button,
     * next/previous and broadcast handling all depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu isn't built yet, the
     * request is remembered, and onCreateOptionsMenu replays it once refreshItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a stop that arrives before the menu is built
        // cancels the remembered start.
        startProgressWhenReady = false;
    }

    /**
     * setTrackAs refuses to run unless this reports the external storage state as MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Updates the playback controls from the service state.
     */
    private void updateControls() {
        // Looked up on each call because onStop sets seekBar to null; the lookup also re-caches it
        // for the receiver and progressUpdater.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this activity's list; any other state
            // resets everything to the "no track" look below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status is set, or the
                    // status is the placeholder, so a title or error set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar and label then show
                    // 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Keep updating the progress at regular intervals.
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain; each run schedules the next
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call; user drags seek the player only while
                // this list is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                setPlayButtonState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is dereferenced without a check, so this path expects onCreate to
                // have set it; redrawing the rows clears any playing-state marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setPlayButtonState(boolean playing) {
        // The pause button shows only when playing is requested and the service plays this list;
        // exactly one of the two buttons is visible after this runs.
        boolean isShowingPlayButton = !playing || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view can't be found, so later comparisons still see
        // the latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts blinking
     */
    private void startBlinking() {
        // blinker is a field initializer, so the null check only matters if it is cleared
        // elsewhere.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * stops blinking
     */
    private void stopBlinking() {
        // The time label is made visible again because blinking may have stopped on an INVISIBLE
        // phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the context menu entries for the track at the given index.
     *
     * @param menu  the menu to add the options to
     * @param index the index of the track in the list
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
        // and the item id carries the track index; onContextItemSelected decodes both.
        if (currentPlaylist == null) {
            return;
        }
        if (!currentPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices isPhone accepts; the notification, alarm
        // and share entries depend only on their flags, and share defaults to off.
        if (showRingtoneOption) {
            if (isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationOption) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Here which is a RingtoneManager type. The checks run in order and each failure shows a toast
     * and stops: storage mounted, a playlist, a valid item, not a live stream, and for a ringtone
     * a phone. Then SetRingtoneService gets the item, the playlist folder and the type; its
     * results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int which) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(which)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(which)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // 1 is RingtoneManager.TYPE_RINGTONE, so only the ringtone type is refused on devices
        // without telephony.
        if (!isPhone() && which == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_TYPE", which);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws.
     * The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeName(int which) {
        int category;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                category = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                category = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                category = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(category);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, share is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu entirely.
        if (showShareAction) {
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

        // needRefreshAction follows the isExpandable result. Without it the refresh item is removed
        // and refreshItem stays null, so animation requests are only remembered.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                // An unrecognised repeat mode checks "off", matching updateRepeatIcon's default.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text plus a web URI. Without a service
            // track it uses the shown list's current item, and as a last resort the app name. The
            // service branch is taken whenever the service has a track, even one from another
            // list.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title is skipped, so "no track" is never shared as a song
                    // name.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    text = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AdStatusHelper.getAppName(this, appTitleId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a shown playlist; without one the item falls through to
                // super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding so refreshList, run when
                // PLAYLIST_EXPANDED arrives, scrolls back to the same row.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Refresh",
                        "Audioplayer_1588494064_7ff99e8ed2");
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // -1 means the menu item carries no track index, so it isn't one of the track entries
        // handled here.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    // A ringtone change first needs write-settings access; without it the user is
                    // sent through requestWriteSettings, which continues into
                    // checkPermissionAndSet once access is granted.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    String text;
                    if (currentPlaylist != null) {
                        // getItem is called here without an isValidIndex check; a null item only
                        // produces a toast.
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AdStatusHelper.getAppName(this, appTitleId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Storing the item before showDialog(3) matters: onPrepareDialog for
                        // dialog 3 reads pendingItem to pick and start the metadata task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, a PendingIntent matching an earlier one by request code and
                        // intent would be returned with the earlier extras, so the track index and
                        // playlist id could be stale.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev625086.app601991.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the audio service ask the playlist manager
                        // to reload this activity's JSON playlist when playback starts.
                        Intent loadIntent = Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1588494064_7ff99e8ed2_playlist.json");
                        intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it starts the download directly;
                            // otherwise a DOWNLOAD intent carries the same URI and the play
                            // PendingIntent so the service starts playback once the file is ready.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsHelper.logEvent("Audio", "Play",
                                    "Audioplayer_1588494064_7ff99e8ed2");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same split as case 11 but without auto-play: an intent starts the cache
                        // service when unbound, a direct call is made when bound.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev625086.app601991.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; with no binding the selection is
                // silently ignored.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play or resume
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHelper.logEvent("Audio", "Play",
                        "Audioplayer_1588494064_7ff99e8ed2");
                break;
            case 16: {
                // pause
                boolean playingThisTrack = audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index);
                // Pause and stop act only when the chosen row is the service's current track on
                // this list; otherwise nothing is sent.
                if (playingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop
                boolean playingThisTrack = audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index);
                if (playingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean refreshList = false;
                    // Resets the saved playback position of the chosen row to 0; for the track now
                    // playing it also seeks the player to the start. Rows are redrawn only if
                    // something changed.
                    boolean playingThisTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (playingThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(currentPlaylist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(currentPlaylist.getUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev625086.app601991.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev625086.app601991.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Keys used to preserve state
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * These bundle keys pair onSaveInstanceState with the restore block in onCreate; renaming only
     * one side silently loses that value on recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a metadata fetch is pending; its presence on restore makes
        // onCreate treat track info as showing.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved state is read back in onCreate instead of here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the info is loaded.
     *
     * @param id the id of the dialog to create
     * @return the created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
        // dialog shown while metadata loads. Both OK and cancel on dialog 2 clear showingTrackInfo
        // so it isn't restored again.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and removes dialog 3
                        // entirely, so the next showDialog(3) builds and prepares it again and
                        // starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title falls back to the track_has_no_title string,
                        // so the title line is never blank.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before layout would be clamped to the old content
                                // height.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, a URL equal to lastBadHtml skips the network task and
                    // shows the dialog at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewHtml(url)) {
                            pendingItem = item;
                            Audioplayer_1588494064_7ff99e8ed2$16 listener
                                    = new Audioplayer_1588494064_7ff99e8ed2$16(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(url);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audioplayer_1588494064_7ff99e8ed2$16 listener
                                = new Audioplayer_1588494064_7ff99e8ed2$16(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", and a null
                                // or empty folder opens the uri as given.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afs = getAssets().openFd(uri);
                                assetTask.execute(afs);
                            } catch (IOException e) {
                                // If the asset can't be opened, the dialog still shows the item's
                                // title and description with every other section empty.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted so the dialogs are swapped after onPrepareDialog
                                    // returns instead of while dialog 3 is still being prepared.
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
                            // Items that are neither live streams nor assets are read by
                            // LocalMetadataTask from their uri.
                            LocalMetadataTask fileTask = new LocalMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore whose fetch was lost, the
                    // progress dialog is closed right after it is prepared.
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588494064_7ff99e8ed2_activity_title);
    }

    private void checkPermissionAndSet(final int type, final int index) {
        // The pending type and index are stored first because every asynchronous path (rationale
        // dialog, permission result, settings screen) reads them later. The request code equals
        // the type, 1 to 3, so onRequestPermissionsResult can map it back.
        permissionRequestCode = type;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one should be shown; OK then
            // makes the real request with the stored type as request code, and any other answer
            // clears the pending state.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1588494064_7ff99e8ed2.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the menu type 1, 2 or 3 maps to the RingtoneManager
            // constant and runs at once, then the pending state is cleared.
            switch (type) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Opens the system write-settings screen for this package; the answer comes back in
     * onActivityResult under RC_WRITE_SETTINGS with the type and index still stored.
     */
    private void requestWriteSettings(final int type, final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev625086.app601991"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Access granted: continue with the storage permission check for the request kept
                // while the settings screen was open.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkPermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code matches a menu type; the stored track index is used because the
        // permission callback carries no row.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super, so a
        // stale index can't be reused.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Creates listen... text used for sharing information
     *
     * @param item the item to be listened to
     * @return the formatted text
     */
    private String getListeningText(AudioItem item) {
        // Builds "title (artist, album, year) uri". For example title "Song", artist "A", no
        // album, year "1999" and a web uri gives "Song (A, 1999) " followed by the uri, wrapped in
        // the listening_to string. With no title the uri alone is used, and with nothing at all
        // the empty string is returned so callers can supply the app name.
        String name = "";
        String space = " ";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            } else {
                name = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.hasWebUri()) {
                    if (name.length() > 0) {
                        name += space;
                    }
                    name += item.uri;
                }
            }
        }

        return (name.length() > 0) ? getString(R.string.listening_to, name) : name;
    }

    /**
     * Plays the track at the clicked index.
     *
     * @param index the index of the track to play
     */
    @Override
    public void onTrackClicked(int index) {
        // Negative positions, such as NO_POSITION from a row that is being removed, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsHelper.logEvent("Audio",
                "Play", "Audioplayer_1588494064_7ff99e8ed2");
    }

    /**
     * Re-expands or reloads an expandable playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an expanded list is expanded again, a
        // saved one is reloaded from JSON with the 24-hour maximum age onCreate also uses; other
        // statuses change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the list position.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means the list position survives both rotation and leaving the activity.
        saveScroll();
        retaining = false;
    }

    /**
     * Sets up the views and loads or builds the playlist.
     *
     * @param savedInstanceState the state from a previous launch
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls are inflated and wired, the list view is created, saved
        // state is restored, and only then is the playlist loaded, because refreshList needs
        // recyclerView and the restored flags.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1588494064_7ff99e8ed2_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it instead of
            // overwriting it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was still pending when state was saved counts as showing track info,
            // which selects the zero maximum age below.
            if (pendingItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady
                    = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can name a track to start; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle and isExpandable is true, the list is loaded from its saved JSON
        // file. The maximum age is 86,400,000 ms (24 hours), or 0 while a track info dialog is
        // being restored. Otherwise the list is built from the resource arrays right away.
        if (!Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1588494064_7ff99e8ed2_track_types,
                    R.array.Audioplayer_1588494064_7ff99e8ed2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist playlist = null;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.contentId = "Audioplayer_1588494064_7ff99e8ed2/playlist_24";
                expander = expander.addTracks(
                        this,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_files,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_titles,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_descriptions,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                currentPlaylist = playlist;
                refreshList();
            }
        } else {
            // While the manager is busy its result arrives by broadcast later. Only a fresh launch
            // recomputes expandability, since a restored one already read it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_types,
                        R.array.Audioplayer_1588494064_7ff99e8ed2_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand is still running, the refresh animation resumes so it matches the
            // manager's state.
            if (Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Called last so every control it tints has already been inflated.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist, accepting it only within the given maximum
     * age. The manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void requestPlaylistLoad(long expiryTimeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588494064_7ff99e8ed2_playlist.json");
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryTimeMilliSecs);
        startService(intent);
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3. The show flags decide which context-menu and toolbar entries are offered.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    private int rotation = -1;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Called on destroy.
     */
    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so it can't post dialogs to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Both services are bound only when no bind is connected or pending, so a repeated onStart
        // can't bind twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceConnecting) {
            serviceConnecting = true;
            // The START intent is the one used for binding; BIND_AUTO_CREATE creates the service
            // if it isn't running.
            Intent serviceIntent = new Intent("com.mivorio.dev625086.app601991.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Start listening to state changed broadcasts.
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
        // Start listening to ringtone broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev625086.app601991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev625086.app601991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Start listening to playlist broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Right after binding the service is usually not connected yet, so this shows the reset
        // controls; onServiceConnected updates them again.
        updateControls();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable lists are saved, and not while the manager is already saving or
        // expanding, so a save can't overlap one in progress.
        if (playlistExpandable) {
            if (!Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection is still pending.
        if (serviceConnected || serviceConnecting) {
            unbindService(playlistConnection);
            serviceConnected = false;
            serviceConnecting = false;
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
        // The cached views are dropped so they are looked up again after the next start; a null
        // seekBar also ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Hands the playlist to the audio service once it is connected.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder passes back the service through serviceReference; after this the controls
            // can be drawn from the live service state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;

            updateControls();
            // A paused player on this list is shown by blinking the elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    boolean matches = currentPlaylist.isSameAs(playlist);
                    // When the service already holds this list, the activity adopts the service's
                    // list object so both share one current index and order; a different list is
                    // left alone.
                    if (matches) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no list or an empty list receives the activity's list without
                    // starting playback.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play request is served here, because refreshList couldn't play
                // before the service was connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service uses the shared cache file and merges this activity's own cache
            // file into it; then CacheSyncTask brings the entries in line with the files on disk.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.loadForMerge("Audioplayer_1588494064_7ff99e8ed2_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1588494064_7ff99e8ed2.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Updates the controls, the time and the track title when the audio service reports
     * changes for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored so this screen never shows playback it
            // doesn't own.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev625086.app601991.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.STATE");
                intent.getIntExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause appears
                        // before sound starts; the bar and time restart from zero.
                        setPlayButtonState(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonState(false);
                        stopBlinking();
                        // A stopped player clears the title, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayButtonState(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonState(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show its playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only updated while cached, which is between updateControls and
                // onStop.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev625086.app601991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev625086.app601991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder; a title that arrives while the player is
                // stopped is replaced with an empty string unless the placeholder is already
                // showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev625086.app601991.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.broadcast.ERROR".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev625086.app601991.extra.ERROR_MESSAGE");
                // An error message is shown in the title slot in place of the track name.
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no list
                // or still holds the list shown before this broadcast, so the new list may replace
                // it.
                boolean sameTrack = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                // The modes are read before the new list is installed, so the loaded list takes
                // the saved preferences instead of whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so auto-play in refreshList
                    // sees the service already holding the new list.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The newly loaded list is saved again, so the JSON file holds the modes just
                    // applied.
                    savePlaylist();

                    if (sameTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // After the reload, a paused player on this list blinks again, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list: the list is rebuilt from resources through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameTrack = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no list, so the progress indicator can't
                // stay on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status ends the refresh animation; other error statuses
                // are ignored.
                String stringStatus = intent.getStringExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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
     * Gives the loaded playlist to the audio service, keeping the current track if the
     * service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites currentPlaylist already equals newPlaylist, so contentEquals compares
        // the service's old list with the new one. If the contents differ and the lists aren't the
        // same list, the service keeps its own list and this returns. Otherwise the service's
        // current track is located in the new list. For example, the old list's index is -1 and
        // the service holds item X, which is at position 4 of the new list, so the new list's
        // current index becomes 4. If X isn't found by item or by URI, the index stays -1 and the
        // new list's index is left as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before contentEquals, which the comparison here relies on.
                Playlist.prepareComparison();
                if (!oldPlaylist.contentEquals(currentPlaylist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state so rows and saved state reflect
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent, so the service writes the list
     * shown here; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev625086.app601991.Audioplayer_1588494064_7ff99e8ed2.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev625086.app601991.PlaylistManager.extra.FILENAME",
                "Audioplayer_1588494064_7ff99e8ed2_playlist.json");
        Audioplayer_1588494064_7ff99e8ed2_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // The index is set before the service gets the list, so it receives the list already
            // pointing at the chosen track.
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; with no adapter or no item at that index
        // nothing plays, although the index change above is kept.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next updateControls replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                // If the connection is gone, binding with the play intent reconnects and
                // onServiceConnected redraws the controls; otherwise they are redrawn now.
                if (!serviceConnected) {
                    serviceConnecting = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable with the active tint; every other mode resets the
            // shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain
            // repeat drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode and shows the message, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            // Turning shuffle on reorders the shown list and redraws it; switching back to
            // sequential only changes the mode here.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when the activity has no list or hasSameOrder
            // reports a different order, so a list object shared by both isn't shuffled twice.
            boolean refresh = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            if (refresh) {
                boolean currentListInvalid = currentPlaylist == null
                        || !playlist.hasSameOrder(currentPlaylist);
                if (currentListInvalid) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            // Play hands the service the shown list and the list's current index, 0 when there is
            // no list.
            case R.id.play:
                // play or resume
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev625086.app601991.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsHelper.logEvent("Audio",
                            "Play", "Audioplayer_1588494064_7ff99e8ed2");
                }
                break;
            case R.id.pause:
                // pause
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                // stop
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                playPrevious();
                break;
            case R.id.next:
                playNext();
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; getShuffleMode reads
                // the saved preference first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Updates every copy of the repeat mode: service, shown list, icon and preference.
     */
    private void updateRepeatModeAndSaveAll(Playlist.RepeatMode repeatMode) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        saveRepeatMode(repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        updateRepeatModeAndSaveAll(repeatMode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing a new toast
     * for each tap.
     */
    private Toast toast = null;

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

    private void playNext() {
        // With the service on this list, the service advances. Otherwise only the shown list's
        // position moves, with a MANUAL reason, and the rows are redrawn without starting
        // playback.
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void playPrevious() {
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time label between visible and invisible; blinkVisible starts
     * false, so the first run hides it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the thread that builds the activity, so runnables posted from metadata
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the elapsed time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int currentProgress = audioService.getCurrentPosition();
                if (currentProgress != -1) {
                    seekBar.setProgress(currentProgress);
                    setCurrentTime(TimeFormat.format(currentProgress));
                } else {
                    seekBar.setProgress(currentProgress);
                    setCurrentTime("0:00");
                }
                // Keep updating the progress at regular intervals.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asynchronous task that checks the cache entries of the playlist tracks.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1588494064_7ff99e8ed2 activity;

        @Override
        protected Object doInBackground(Object... objects) {
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean changed = false;
                String uri;
                CacheItem item;
                boolean resynchMenuRequired;
                boolean exists;
                int count;
                // Read once, so every queued entry in this pass follows the same network decision.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentTrack;
                    boolean isSameTrack = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    // For another list, current is AudioItem.empty(), so no row counts as the
                    // current track.
                    AudioItem current = isSameTrack
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        resynchMenuRequired = false;
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        uri = audioItem.uri;
                        currentTrack = audioItem.isSameTrack(current);
                        if (activity.audioCacheService.isCached(uri)) {
                            item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // A pinned entry whose file is missing is unpinned.
                                exists = activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName))
                                        .exists();
                                if (!exists) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    resynchMenuRequired = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is kept if its file exists, otherwise reset.
                                exists = activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName))
                                        .exists();
                                if (exists) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                resynchMenuRequired = true;
                            }
                            // Re-enqueue queued entries when queuing is allowed.
                            CacheItem.CacheState state = item.state;
                            // Queued entries are handed back to the cache service only when
                            // downloading is allowed and the item is cacheable and not a live
                            // stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Entries marked as playing that are not the current track are stopped.
                                if (!isSameTrack || !currentTrack) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    resynchMenuRequired = true;
                                }
                            }
                        }
                        // Runs after the leftover-state check, so the current track ends this pass
                        // with its live state, STREAMING, PLAYING or PAUSED.
                        if (isSameTrack && currentTrack) {
                            // Mirror the player state on the current track's entry.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STREAMING);
                                    resynchMenuRequired = true;
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    resynchMenuRequired = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                resynchMenuRequired = true;
                            }
                        }
                        changed = changed || resynchMenuRequired;
                    }
                } else {
                    // Without an audio service only the file checks run; playback states are left
                    // untouched.
                    count = activity.currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        resynchMenuRequired = false;
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        uri = audioItem.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                // A pinned entry whose file is missing is unpinned.
                                exists = activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName))
                                        .exists();
                                if (!exists) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    resynchMenuRequired = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is kept if its file exists, otherwise reset.
                                exists = activity.audioCacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(item.fileName))
                                        .exists();
                                if (exists) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                resynchMenuRequired = true;
                            }
                        }
                        changed = changed || resynchMenuRequired;
                    }
                }
                return changed;
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The result is redrawn only when the task wasn't cancelled and something changed.
            Boolean changed = (Boolean) object;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheController cacheController;

    /**
     * True for any non-null value different from lastBadHtml; onPrepareDialog passes a stream URL
     * here.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the UI thread. The task
     * and pending item are cleared at once so a state save in between doesn't record a finished
     * fetch as pending.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 opens; the scroll is reset so
                    // the new info starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String dialogText;
        // Both null and LoadResult.empty() mean no stream data. Only the title is set, and the
        // stream section stays empty so onPrepareDialog hides it.
        if (result != null && result != LoadResult.empty()) {
            // The separator comes from the platform. For example, item title "Radio" and song
            // title "Song" give "Radio", a blank line, then "Song"; with an empty song title only
            // "Radio" is used.
            String rn = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + rn + rn + result.getSongTitle() : item.title;
            // A streamStatus of 0 shows the offline text and any other value the online text; the
            // next lines list current and unique listeners, peak, maximum and bitrate.
            dialogText = getString(result.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + rn
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + rn
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + rn
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + rn
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            dialogText = "";
        }
        // The stream text goes into the shoutcast section, and artist, album and year are blanked
        // so onPrepareDialog hides those sections.
        trackInfoShoutcast = dialogText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
